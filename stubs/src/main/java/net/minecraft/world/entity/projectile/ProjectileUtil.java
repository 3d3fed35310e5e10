// Stand-in for Minecraft's `ProjectileUtil` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity in the box, passing the filter, whose (slightly grown) box the segment from-to crosses. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) { // getEntityHitResult
        double best = maxDistSqr;
        Entity found = null;
        Vec3 at = null;
        for (Entity one : shooter.m_9236_().m_6249_(shooter, box, filter)) {
            AABB hitBox = one.m_20191_().m_82400_(0.3);
            Optional<Vec3> clip = hitBox.m_82371_(from, to);
            if (hitBox.m_82390_(from)) {
                if (best >= 0.0) {
                    found = one;
                    at = clip.orElse(from);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best || best == 0.0 && found == null) {
                    found = one;
                    at = clip.get();
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }
}
