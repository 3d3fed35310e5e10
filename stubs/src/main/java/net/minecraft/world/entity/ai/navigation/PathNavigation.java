// Stand-in for Minecraft's `PathNavigation` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Leads a mob to a target spot (straight line here: no path finding around blocks). */
public abstract class PathNavigation {
    protected final Mob f_26494_; // mob
    protected final Level f_26495_; // level
    private boolean active;
    private double tx, ty, tz, speed;

    protected PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) { // moveTo
        this.tx = x;
        this.ty = y;
        this.tz = z;
        this.speed = speed;
        this.active = true;
        return true;
    }

    public boolean m_5624_(Entity target, double speed) { // moveTo(entity)
        return m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
    }

    public boolean m_26571_() { return !active; } // isDone

    public boolean m_26572_() { return active; } // isInProgress

    public void m_26573_() { active = false; } // stop

    public void m_7638_() { // tick
        if (!active) return;
        double dx = tx - f_26494_.m_20185_(), dy = ty - f_26494_.m_20186_(), dz = tz - f_26494_.m_20189_();
        if (dx * dx + dy * dy + dz * dz < 1.0) {
            active = false;
            return;
        }
        f_26494_.m_21566_().m_6849_(tx, ty, tz, speed);
    }
}
