// Stand-in for Minecraft's `EntityHitResult` (host): only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray ending on an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public Entity m_82443_() { return entity; } // getEntity

    @Override
    public Type m_6662_() { return Type.ENTITY; } // getType
}
