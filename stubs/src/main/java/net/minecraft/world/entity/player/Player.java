// Stand-in for Minecraft's `Player` (host): only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A player: profile, inventory (hands and armour live there), abilities, food, cooldowns, the open
 * menu, and every message sent to it (kept in order so it can be read back).
 */
public abstract class Player extends LivingEntity {
    /** The entity type players share (the registry names it "minecraft:player"). */
    public static final EntityType<Player> TYPE = new EntityType<>((type, level) -> null,
            net.minecraft.world.entity.MobCategory.MISC, 0.6F, 1.8F, false, false, 32, 2, "player");

    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<Component> messages = new ArrayList<>();
    private Pose forcedPose;
    private int attackStrengthTicker;

    public final InventoryMenu f_36095_; // inventoryMenu
    public AbstractContainerMenu f_36096_; // containerMenu

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        m_20084_(profile.getId());
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory, !(level == null) && level.m_5776_(), this);
        this.f_36096_ = f_36095_;
    }

    /** A player's attributes (with Forge's reach attributes once Forge's attributes are registered). */
    public static AttributeSupplier.Builder m_36340_() { // createAttributes
        AttributeSupplier.Builder out = LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
        if (net.minecraftforge.common.ForgeMod.BLOCK_REACH.isPresent()) out.m_22266_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get());
        if (net.minecraftforge.common.ForgeMod.ENTITY_REACH.isPresent()) out.m_22266_(net.minecraftforge.common.ForgeMod.ENTITY_REACH.get());
        return out;
    }

    public GameProfile m_36316_() { return profile; } // getGameProfile

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); } // getName

    @Override
    public String m_6302_() { return profile.getName(); } // getScoreboardName

    public Inventory m_150109_() { return inventory; } // getInventory

    public Abilities m_150110_() { return abilities; } // getAbilities

    public FoodData m_36324_() { return foodData; } // getFoodData

    public ItemCooldowns m_36335_() { return cooldowns; } // getCooldowns

    private boolean creative;
    private boolean spectator;

    /** Host side: sets the game mode flags (creative, spectator) the player reports. */
    public void gameModeFlags(boolean creative, boolean spectator) {
        this.creative = creative;
        this.spectator = spectator;
        abilities.f_35937_ = creative;
        abilities.f_35936_ = creative || spectator;
        abilities.f_35934_ = creative || spectator;
    }

    public boolean m_7500_() { return creative; } // isCreative

    @Override
    public boolean m_5833_() { return spectator; } // isSpectator

    public boolean m_36341_() { return m_6144_(); } // isSecondaryUseActive

    public boolean m_143387_() { return false; } // isTextFilteringEnabled

    // ---- messages ----

    /** Every message this player was sent (chat and action bar), oldest first. */
    public List<Component> messages() { return messages; }

    @Override
    public void m_213846_(Component message) { messages.add(message); } // sendSystemMessage

    public void m_5661_(Component message, boolean actionBar) { messages.add(message); } // displayClientMessage

    // ---- items ----

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) { // getItemBySlot
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { // setItemSlot
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, s);
            case OFFHAND -> inventory.f_35976_.set(0, s);
            default -> inventory.f_35975_.set(slot.m_20749_(), s);
        }
    }

    /** Forge name of getItemInHand. */
    public ItemStack getItemInHand(InteractionHand hand) { return m_21120_(hand); }

    /** Puts the stack into the inventory; what does not fit stays in the stack. */
    public boolean m_36356_(ItemStack stack) { return inventory.m_36054_(stack); } // addItem

    /** Drops a stack in front of the player as an item entity (added to the level). */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) { // drop
        if (stack.m_41619_() || m_9236_() == null) return null;
        ItemEntity drop = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        drop.m_32010_(40);
        m_9236_().m_7967_(drop);
        return drop;
    }

    // ---- food, attack, flight ----

    public void m_36399_(float exhaustion) { // causeFoodExhaustion
        if (!abilities.f_35934_) foodData.m_38703_(exhaustion);
    }

    public float m_36403_(float partialTick) { // getAttackStrengthScale
        float delay = (float) (20.0 / m_21133_(Attributes.f_22283_));
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / delay));
    }

    public void m_36334_() { attackStrengthTicker = 0; } // resetAttackStrengthTicker

    public void m_36321_() { setFallFlying(false); } // stopFallFlying

    public void m_6885_() {} // onUpdateAbilities (sends the abilities to the client)

    public void m_6915_() { // closeContainer
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    @Override
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) { // isInvulnerableTo
        return abilities.f_35934_ || super.m_6673_(source);
    }

    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();

    public void m_36246_(net.minecraft.stats.Stat<?> stat) { stats.merge(stat, 1, Integer::sum); } // awardStat

    /** How often the statistic was awarded to this player. */
    public int statCount(net.minecraft.stats.Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    /** Opens a menu; only a server player really opens one. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); } // openMenu

    // ---- Forge ----

    public Pose getForcedPose() { return forcedPose; }

    public void setForcedPose(Pose pose) { this.forcedPose = pose; }

    public double getBlockReach() {
        double base = net.minecraftforge.common.ForgeMod.BLOCK_REACH.isPresent() && m_21051_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()) != null
                ? m_21133_(net.minecraftforge.common.ForgeMod.BLOCK_REACH.get()) : 4.5;
        return m_7500_() ? base + 0.5 : base;
    }

    /** Forge: mining speed with the held item; a PlayerEvent.BreakSpeed listener may change it (-1 when cancelled). */
    public float getDigSpeed(BlockState state, BlockPos pos) {
        float speed = m_21205_().m_41720_().m_8102_(m_21205_(), state);
        net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed event =
                new net.minecraftforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, speed, pos);
        return net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) ? -1.0F : event.getNewSpeed();
    }

    /** A tick: Forge's PlayerTickEvent START, the living tick, cooldowns and the open menu, then PlayerTickEvent END. */
    @Override
    public void m_8119_() { // tick
        net.minecraftforge.fml.LogicalSide side = m_9236_() != null && m_9236_().m_5776_()
                ? net.minecraftforge.fml.LogicalSide.CLIENT : net.minecraftforge.fml.LogicalSide.SERVER;
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(
                net.minecraftforge.event.TickEvent.Phase.START, this, side));
        super.m_8119_();
        attackStrengthTicker++;
        cooldowns.m_41518_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
        f_36096_.m_38946_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(
                net.minecraftforge.event.TickEvent.Phase.END, this, side));
    }
}
