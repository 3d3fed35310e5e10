// Stand-in for Minecraft's `LookControl` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Turns a mob's head toward a point. */
public class LookControl {
    protected final Mob f_24937_; // mob
    protected double f_24941_, f_24942_, f_24943_; // wantedX, wantedY, wantedZ
    protected boolean looking;

    public LookControl(Mob mob) {
        this.f_24937_ = mob;
    }

    public void m_24964_(Entity target) { // setLookAt(entity)
        m_24946_(target.m_20185_(), target.m_20188_(), target.m_20189_());
    }

    public void m_24960_(Entity target, float yMax, float xMax) { // setLookAt(entity, yMax, xMax)
        m_24964_(target);
    }

    public void m_24946_(double x, double y, double z) { // setLookAt(x, y, z)
        f_24941_ = x;
        f_24942_ = y;
        f_24943_ = z;
        looking = true;
    }

    public boolean m_186069_() { return looking; } // isLookingAtTarget

    public void m_8128_() { // tick
        if (!looking) return;
        double dx = f_24941_ - f_24937_.m_20185_();
        double dy = f_24942_ - f_24937_.m_20188_();
        double dz = f_24943_ - f_24937_.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        f_24937_.m_5616_(yaw);
        f_24937_.m_146926_(pitch);
        looking = false;
    }
}
