// Stand-in for Minecraft's `LivingEntity` (host): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** An entity with health, attributes, effects, held and worn items. */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final RandomSource random = RandomSource.m_216327_();
    private float health;
    private boolean fallFlying;
    private LivingEntity lastHurtByMob;
    private Entity lastHurtMob;
    private boolean dead;

    public float f_20883_; // yBodyRot
    public float f_20885_; // yHeadRot
    public float f_20900_; // xxa (sideways input)
    public float f_20901_; // yya (vertical input)
    public float f_20902_; // zza (forward input)
    public int f_20916_; // hurtTime
    public int f_20919_; // deathTime
    private float speed;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
    }

    /** The attributes every living entity has (with Forge's step height once Forge's attributes are registered). */
    public static AttributeSupplier.Builder m_21183_() { // createLivingAttributes
        // Forge also adds attributes such as swim speed and entity gravity to this set, but this
        // stub adds only step height.
        AttributeSupplier.Builder out = AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_)
                .m_22266_(Attributes.f_22285_);
        if (net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.isPresent())
            out.m_22266_(net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.get());
        return out;
    }

    public RandomSource m_217043_() { return random; } // getRandom

    // ---- attributes ----

    public AttributeMap m_21204_() { return attributes; } // getAttributes

    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); } // getAttribute

    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); } // getAttributeValue

    public double m_21172_(Attribute attribute) { return attributes.m_22185_(attribute); } // getAttributeBaseValue

    public float m_6113_() { return speed; } // getSpeed

    public void m_7910_(float speed) { this.speed = speed; } // setSpeed

    // ---- health ----

    public float m_21223_() { return health; } // getHealth

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); } // setHealth

    public float m_21233_() { // getMaxHealth
        // Falls back to 20 when the entity has no max-health attribute, where the game reads the
        // attribute directly.
        return attributes.m_22171_(Attributes.f_22276_) ? (float) m_21133_(Attributes.f_22276_) : 20.0F;
    }

    public void m_5634_(float amount) { // heal
        // No LivingHealEvent is posted, unlike Forge, so listeners cannot change or cancel
        // healing.
        if (health > 0.0F) m_21153_(health + amount);
    }

    public boolean m_21224_() { return health <= 0.0F; } // isDeadOrDying

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; } // isAlive

    /**
     * Takes damage: Forge's LivingHurtEvent and then LivingDamageEvent may change or cancel the
     * amount; health drops by what is left and the entity dies at 0.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        // Unlike the game, no LivingAttackEvent is posted, and armor, absorption, knockback and
        // invulnerability frames play no part.
        if (m_6673_(source) || m_21224_() || amount <= 0.0F) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            attacker.lastHurtMob = this;
        }
        f_20916_ = 10;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return true;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return true;
        amount = damage.getAmount();
        if (amount <= 0.0F) return true;
        m_21153_(health - amount);
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** Dies unless a LivingDeathEvent listener cancels it. */
    public void m_6667_(DamageSource source) { // die
        // Unlike the game, dying drops no loot, credits no kill and leaves the pose unchanged.
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        m_5907_();
    }

    /** Fall damage: LivingFallEvent may change or cancel it; 3 blocks fall free. */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { // causeFallDamage
        LivingFallEvent fall = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(fall)) return false;
        // The game also subtracts the jump boost amplifier plus one, which this stub ignores: 5
        // blocks at multiplier 1 give ceil(2 * 1) = 2 damage.
        int harm = (int) Math.ceil((fall.getDistance() - 3.0F) * fall.getDamageMultiplier());
        if (harm <= 0) return false;
        m_6469_(source, harm);
        return true;
    }

    protected void m_5907_() {} // dropEquipment

    public LivingEntity m_21188_() { return lastHurtByMob; } // getLastHurtByMob

    public void m_6703_(LivingEntity mob) { this.lastHurtByMob = mob; } // setLastHurtByMob

    public LivingEntity m_21214_() { return lastHurtMob instanceof LivingEntity l ? l : null; } // getLastHurtMob

    public boolean m_142582_(Entity other) { // hasLineOfSight (no block occlusion in this stand-in)
        return other.m_9236_() == m_9236_() && m_20280_(other) < 128.0 * 128.0;
    }

    /**
     * This stub returns null here, where the game returns the generic hurt sound.
     */
    protected SoundEvent m_7975_(DamageSource source) { return null; } // getHurtSound

    protected SoundEvent m_5592_() { return null; } // getDeathSound

    protected void m_7355_(BlockPos at, BlockState state) {} // playStepSound

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance effect) { // addEffect
        // Unlike the game, this replaces the whole instance instead of merging it, posts no effect
        // events and applies no attribute modifiers.
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old == null || effect.m_19557_() > old.m_19557_() || effect.m_19564_() > old.m_19564_()) {
            effects.put(effect.m_19544_(), effect);
            return true;
        }
        return false;
    }

    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); } // hasEffect

    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); } // getEffect

    public boolean m_21195_(MobEffect effect) { return effects.remove(effect) != null; } // removeEffect

    public java.util.Collection<MobEffectInstance> m_21220_() { return effects.values(); } // getActiveEffects

    public boolean m_21219_() { // removeAllEffects
        boolean any = !effects.isEmpty();
        effects.clear();
        return any;
    }

    // ---- items ----

    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21120_(InteractionHand hand) { // getItemInHand
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) { // setItemInHand
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); } // getMainHandItem

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); } // getOffhandItem

    public Iterable<ItemStack> m_6168_() { // getArmorSlots
        return java.util.List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    public void m_6674_(InteractionHand hand) {} // swing (an animation only)

    public void m_267651_(boolean flutter) {} // calculateEntityAnimation (walk animation only)

    // ---- flight and movement ----

    public boolean m_21255_() { return fallFlying; } // isFallFlying

    /** Host side: starts or ends elytra gliding. */
    public void setFallFlying(boolean on) { this.fallFlying = on; }

    @Override
    public void m_5616_(float rot) { this.f_20885_ = rot; } // setYHeadRot

    @Override
    public float m_6080_() { return f_20885_; } // getYHeadRot

    @Override
    public void m_5618_(float rot) { this.f_20883_ = rot; } // setYBodyRot

    @Override
    public boolean m_6094_() { return m_6084_(); } // isPushable

    @Override
    public boolean m_6087_() { return !m_213877_(); } // isPickable

    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    /** Swaps the attribute modifiers of worn/held stacks that changed since the last tick. */
    private void applyEquipmentChanges() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack was = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = m_6844_(slot);
            if (ItemStack.m_41728_(was, now)) continue;
            if (!was.m_41619_()) was.getAttributeModifiers(slot).forEach((attribute, modifier) -> {
                AttributeInstance in = attributes.m_22146_(attribute);
                if (in != null) in.m_22130_(modifier);
            });
            if (!now.m_41619_()) now.getAttributeModifiers(slot).forEach((attribute, modifier) -> {
                AttributeInstance in = attributes.m_22146_(attribute);
                if (in != null && !in.m_22109_(modifier)) in.m_22125_(modifier);
            });
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    @Override
    public void m_8119_() { // tick
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        applyEquipmentChanges();
        super.m_8119_();
        m_8107_();
        if (f_20916_ > 0) f_20916_--;
        if (dead && ++f_20919_ >= 20 && !(this instanceof Player)) m_142687_(RemovalReason.KILLED);
        effects.values().removeIf(e -> !e.tickDown());
    }

    /**
     * Moves by the inputs and the current motion; a living vehicle a player controls takes the
     * rider's input, turns for the rider and moves at the rider's speed instead.
     */
    public void m_8107_() { // aiStep
        Vec3 input = new Vec3(f_20900_, f_20901_, f_20902_);
        if (m_6688_() instanceof Player rider && m_6084_()) {
            Vec3 ridden = m_274312_(rider, input);
            m_274498_(rider, ridden);
            if (!m_6109_()) {
                m_20256_(Vec3.f_82478_);
                return;
            }
            m_7910_(m_245547_(rider));
            input = ridden;
        }
        m_7023_(input);
    }

    public void m_7023_(Vec3 input) { // travel
        if (input.m_82556_() > 1.0E-7) m_19920_(m_6113_() > 0.0F ? m_6113_() : 0.1F, input);
        Vec3 motion = m_20184_();
        if (motion.m_82556_() > 1.0E-7) m_6478_(MoverType.SELF, motion);
        // Unlike the game, no gravity is added and the drag is fixed rather than taken from the
        // block's friction.
        m_20256_(motion.m_82490_(m_20068_() ? 0.91 : 0.6));
    }

    protected void m_274498_(Player rider, Vec3 input) {} // tickRidden

    protected float m_245547_(Player rider) { return m_6113_(); } // getRiddenSpeed

    protected Vec3 m_274312_(Player rider, Vec3 input) { return input; } // getRiddenInput
}
