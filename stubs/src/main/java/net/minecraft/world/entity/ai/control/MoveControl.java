// Stand-in for Minecraft's `MoveControl` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Steers a mob toward a wanted position at a speed. */
public class MoveControl {
    protected final Mob f_24974_; // mob
    protected double f_24975_, f_24976_, f_24977_; // wantedX, wantedY, wantedZ
    protected double f_24978_; // speedModifier
    protected boolean wanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public boolean m_24995_() { return wanted; } // hasWanted

    public double m_24999_() { return f_24978_; } // getSpeedModifier

    public double m_25000_() { return f_24975_; } // getWantedX

    public double m_25001_() { return f_24976_; } // getWantedY

    public double m_25002_() { return f_24977_; } // getWantedZ

    public void m_6849_(double x, double y, double z, double speed) { // setWantedPosition
        f_24975_ = x;
        f_24976_ = y;
        f_24977_ = z;
        f_24978_ = speed;
        wanted = true;
    }

    /** Sets the mob's motion toward the wanted spot; stops wanting once there. */
    public void m_8126_() { // tick
        if (!wanted) return;
        double dx = f_24975_ - f_24974_.m_20185_();
        double dy = f_24976_ - f_24974_.m_20186_();
        double dz = f_24977_ - f_24974_.m_20189_();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.05) {
            wanted = false;
            f_24974_.m_20334_(0, 0, 0);
            return;
        }
        double base = f_24974_.m_21204_().m_22171_(Attributes.f_22279_) ? f_24974_.m_21133_(Attributes.f_22279_) : 0.25;
        double step = Math.min(dist, base * f_24978_);
        f_24974_.m_146922_((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        f_24974_.m_20334_(dx / dist * step, flies() ? dy / dist * step : Math.max(dy / dist * step, f_24974_.m_20184_().f_82480_), dz / dist * step);
    }

    protected boolean flies() { return false; }
}
