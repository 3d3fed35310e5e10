/*
 * A thrown projectile that, on the server, hands the living non-player entity it hits to
 * TrackedBeasts.track, then removes itself on landing, dropping one dart item back only when it
 * marked nothing.
 */
package com.teldavo.blacktech.content;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** The thrown tracker dart: marks the living beast it strikes, or drops back as an item. */
public class TrackerDart extends ThrowableItemProjectile {
    /**
     * Set when an entity hit marked a beast, so the landing handler drops no item.
     */
    private boolean struck;

    public TrackerDart(EntityType<? extends TrackerDart> type, Level level) {
        super(type, level);
    }

    public TrackerDart(Level level, LivingEntity thrower) {
        super(BlackTechSensors.DART_TYPE.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return BlackTechSensors.TRACKER_DART.get();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Tracking writes saved data, so only the server side acts.
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Only living entities that are not players are marked.
        if (hit.m_82443_() instanceof LivingEntity beast && !(beast instanceof Player)
                && beast.m_6084_()) {
            struck = true;
            TrackedBeasts.track(server, beast, m_19749_());
        }
    }

    /**
     * super.m_6532_ dispatches to the entity-hit handler first, so struck is already set when it
     * is checked below.
     */
    @Override
    protected void m_6532_(HitResult hit) {
        super.m_6532_(hit);
        if (m_9236_().m_5776_()) {
            return;
        }
        if (!struck) {
            // Drops a single dart, whatever the count of the held stack.
            m_19983_(m_7846_().m_255036_(1));
        }
        m_146870_();
    }
}
