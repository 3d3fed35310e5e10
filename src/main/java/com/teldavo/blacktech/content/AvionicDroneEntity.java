/*
 * A flying drone. It swaps in a flying move control and a flying navigation, and keeps gravity off
 * while awake or freshly built. While it is awake and locally controlled, it replaces the normal
 * travel step with a thrust-and-glide step. It never takes fall damage.
 */
package com.teldavo.blacktech.content;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 航电式无人机（飞行单位）：醒着时不受重力、按飞行方式移动，不受摔落伤害。
 */
public class AvionicDroneEntity extends DroneEntity {
    /** 每刻最多转几度。 */
    private static final int TURN_DEGREES = 20;

    /** 推力：移动速度的百分比。 */
    private static final int THRUST_PERCENT = 10;

    /** 每刻保留的速度百分比。 */
    private static final int GLIDE_PERCENT = 90;

    public AvionicDroneEntity(EntityType<? extends AvionicDroneEntity> type, Level level, int kind) {
        super(type, level, kind);
        this.f_21342_ = new FlyingMoveControl(this, TURN_DEGREES, true);
        // Gravity starts off in the constructor; aiStep re-evaluates it on the server every tick
        // afterwards.
        this.m_20242_(true);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_26440_(false);
        nav.m_26443_(true);
        return nav;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // 醒着或刚造好的 60 刻内不受重力，否则落下。
        if (!this.m_9236_().m_5776_()) {
            // For example, with builtTicks at 30 it keeps floating even while asleep. At 60 or
            // more, a sleeping drone falls.
            this.m_20242_(this.awake() || this.builtTicks() < 60);
        }
    }

    @Override
    public void m_7023_(Vec3 input) {
        if (this.awake() && this.m_6109_()) {
            // Thrust is 10% of movement speed: speed 0.5 pushes 0.05 along the input each tick.
            // The velocity is then applied and scaled by 0.9, so with no input it falls to about
            // 35% after 10 ticks.
            this.m_19920_(this.m_6113_() * THRUST_PERCENT / 100.0F, input);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(this.m_20184_().m_82490_(GLIDE_PERCENT / 100.0));
            this.m_267651_(false);
            return;
        }
        super.m_7023_(input);
    }

    /** 不受摔落伤害。 */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }
}
