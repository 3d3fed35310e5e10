// Stand-in for Minecraft's `Projectile` (host): only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A thrown or shot entity with an owner; hits are passed to onHit. */
public abstract class Projectile extends Entity {
    private Entity owner;
    private UUID ownerId;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) { // setOwner
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.m_20148_();
    }

    public Entity m_19749_() { return owner; } // getOwner

    /** Sets the motion toward (x, y, z) at the given speed. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) { // shoot
        // The inaccuracy argument is ignored in this stub, so the flight line is exact; Minecraft
        // adds a random spread scaled by it.
        Vec3 dir = new Vec3(x, y, z).m_82541_().m_82490_(velocity);
        m_20256_(dir);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(dir.f_82479_, dir.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(dir.f_82480_, horizontal)));
    }

    public void m_37251_(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) { // shootFromRotation
        double rx = Math.toRadians(xRot), ry = Math.toRadians(yRot);
        double x = -Math.sin(ry) * Math.cos(rx);
        double y = -Math.sin(Math.toRadians(xRot + roll));
        double z = Math.cos(ry) * Math.cos(rx);
        m_6686_(x, y, z, velocity, inaccuracy);
        Vec3 carried = shooter.m_20184_();
        m_20256_(m_20184_().m_82520_(carried.f_82479_, shooter.m_20096_() ? 0.0 : carried.f_82480_, carried.f_82481_));
    }

    protected void m_6532_(HitResult hit) { // onHit
        if (hit instanceof EntityHitResult e) m_5790_(e);
        else if (hit instanceof BlockHitResult b) m_8060_(b);
    }

    protected void m_5790_(EntityHitResult hit) {} // onHitEntity

    protected void m_8060_(BlockHitResult hit) {} // onHitBlock

    protected boolean m_5603_(Entity target) { // canHitEntity
        // This stub never lets the projectile hit its owner; in Minecraft, the owner becomes
        // hittable once the projectile has left them.
        return !target.m_5833_() && target.m_6084_() && target.m_6087_() && target != owner;
    }
}
