// Stand-in for Minecraft's `AbstractArrow` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public double m_36789_() { return baseDamage; } // getBaseDamage

    public void m_36781_(double damage) { this.baseDamage = damage; } // setBaseDamage
}
