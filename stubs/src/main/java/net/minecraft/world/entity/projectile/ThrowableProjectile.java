// Stand-in for Minecraft's `ThrowableProjectile` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A projectile that flies straight, falls by its gravity and stops at the first entity or block it meets. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    protected float m_7139_() { return 0.03F; } // getGravity

    @Override
    public void m_8119_() { // tick
        super.m_8119_();
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        if (m_9236_() != null) {
            // A block in the way ends the flight there, unless an entity is met first.
            BlockHitResult wall = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            Vec3 end = wall.m_6662_() == HitResult.Type.MISS ? to : wall.m_82450_();
            EntityHitResult hit = ProjectileUtil.m_37287_(this, from, end,
                    m_20191_().m_82369_(motion).m_82400_(1.0), this::m_5603_, from.m_82557_(end) + 1.0);
            if (hit != null) {
                m_6532_(hit);
                if (m_213877_()) return;
            } else if (wall.m_6662_() != HitResult.Type.MISS) {
                m_6532_(wall);
                if (m_213877_()) return;
            }
        }
        m_146884_(to);
        m_20256_(motion.m_82490_(0.99).m_82520_(0.0, m_20068_() ? 0.0 : -m_7139_(), 0.0));
    }
}
