// Stand-in for Minecraft's `ThrowableItemProjectile` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown projectile that shows (and carries) an item. */
public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item = ItemStack.f_41583_;

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) {
        super(type, x, y, z, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    protected abstract Item m_7881_(); // getDefaultItem

    /**
     * This stub keeps the item in a plain field; Minecraft stores it in synced entity data so
     * clients can draw it.
     */
    public void m_37446_(ItemStack stack) { this.item = stack.m_255036_(1); } // setItem

    public ItemStack m_7846_() { // getItem
        return item.m_41619_() ? new ItemStack(m_7881_()) : item;
    }
}
