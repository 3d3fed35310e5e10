// Stand-in for Minecraft's `ItemEntity` (host): only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack lying in the level; it despawns after five minutes unless made lasting. */
public class ItemEntity extends Entity {
    /** The entity type all dropped items share (registered as "minecraft:item"). */
    public static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC)
            .m_20699_(0.25F, 0.25F).m_20712_("item");
    private static final int LIFETIME = 6000;

    private ItemStack stack = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        // Starts with no motion in this stub, unlike Minecraft, where this constructor gives the
        // drop a small random sideways and upward push.
        this(level, x, y, z, stack, 0.0, 0.0, 0.0);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(TYPE, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        m_32045_(stack);
    }

    public ItemStack m_32055_() { return stack; } // getItem

    public void m_32045_(ItemStack stack) { this.stack = stack == null ? ItemStack.f_41583_ : stack; } // setItem

    public void m_32010_(int ticks) { this.pickupDelay = ticks; } // setPickUpDelay

    public void m_32060_() { this.pickupDelay = 0; } // setNoPickUpDelay

    /**
     * Sets 40 ticks in this stub; Minecraft's default pickup delay is 10 ticks.
     */
    public void m_32061_() { this.pickupDelay = 40; } // setDefaultPickUpDelay

    public boolean m_32063_() { return pickupDelay > 0; } // hasPickUpDelay

    public void m_149678_() { this.age = -32768; } // setUnlimitedLifetime

    public int m_32059_() { return age; } // getAge

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        if (stack.m_41619_()) {
            m_146870_();
            return;
        }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        // This stub only halves the motion each tick, unlike Minecraft, which also pulls items
        // down by gravity and slows them by friction.
        Vec3 motion = m_20184_();
        if (motion.m_82556_() > 1.0E-7) {
            m_6034_(m_20185_() + motion.f_82479_, m_20186_() + motion.f_82480_, m_20189_() + motion.f_82481_);
            m_20256_(motion.m_82490_(0.5));
        }
        if (age >= LIFETIME) m_146870_();
    }

    @Override
    protected void m_7378_(CompoundTag tag) { // readAdditionalSaveData
        if (tag.m_128441_("Item")) stack = ItemStack.m_41712_(tag.m_128469_("Item"));
        age = tag.m_128451_("Age");
        pickupDelay = tag.m_128451_("PickupDelay");
    }

    @Override
    protected void m_7380_(CompoundTag tag) { // addAdditionalSaveData
        tag.m_128365_("Item", stack.m_41739_(new CompoundTag()));
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
    }
}
