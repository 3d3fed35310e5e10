// Stand-in for Minecraft's `Explosion` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An explosion that happened (it breaks nothing in the stand-in). */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 centre;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.centre = new Vec3(x, y, z);
        this.radius = radius;
    }

    /** Forge: where it went off. */
    public Vec3 getPosition() { return centre; }

    /** getIndirectSourceEntity: the living entity behind the explosion, if any. */
    public net.minecraft.world.entity.LivingEntity m_252906_() {
        return source instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
    }

}
