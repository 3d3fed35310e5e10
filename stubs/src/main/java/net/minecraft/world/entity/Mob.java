// Stand-in for Minecraft's `Mob` (host): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A living entity with goals, a target, navigation and move/look controls. */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(); // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector(); // targetSelector
    protected MoveControl f_21342_; // moveControl
    protected LookControl f_21365_; // lookControl
    protected PathNavigation f_21344_; // navigation
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21365_ = new LookControl(this);
        this.f_21344_ = m_6037_(level);
        m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() { // createMobAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0);
    }

    protected void m_8099_() {} // registerGoals

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); } // createNavigation

    public PathNavigation m_21573_() { return f_21344_; } // getNavigation

    public MoveControl m_21566_() { return f_21342_; } // getMoveControl

    public LookControl m_21563_() { return f_21365_; } // getLookControl

    public LivingEntity m_5448_() { return target; } // getTarget

    public void m_6710_(LivingEntity target) { this.target = target; } // setTarget

    public void m_21530_() { persistenceRequired = true; } // setPersistenceRequired

    public boolean m_21532_() { return persistenceRequired; } // isPersistenceRequired

    public boolean m_6785_(double distanceSqr) { return !persistenceRequired; } // removeWhenFarAway

    public int m_21529_() { return 4; } // getMaxSpawnClusterSize

    public int m_8085_() { return 40; } // getMaxHeadXRot

    public int m_8132_() { return 75; } // getMaxHeadYRot

    public boolean m_21525_() { return false; } // isNoAi

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // mobInteract

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) { // interact
        return m_6084_() ? m_6071_(player, hand) : InteractionResult.PASS;
    }

    /**
     * Runs the goals (choosing on even ticks, as the game does; in between only the goals that
     * need every tick), then navigation and the move/look controls, then moves.
     */
    @Override
    public void m_8107_() { // aiStep
        if (m_9236_() != null && !m_9236_().m_5776_() && !m_21525_()) {
            if (f_19797_ % 2 != 0 && f_19797_ > 1) {
                f_21346_.m_186081_(false);
                f_21345_.m_186081_(false);
            } else {
                f_21346_.m_25373_();
                f_21345_.m_25373_();
            }
            f_21344_.m_7638_();
            f_21342_.m_8126_();
            f_21365_.m_8128_();
        }
        super.m_8107_();
    }
}
