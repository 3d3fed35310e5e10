/*
 * Walking variant of DroneEntity with fixed turret reach and speed, whose step height, footstep
 * pitch and footstep dust depend on its kind.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class WalkerDroneEntity extends DroneEntity {
    private static final int TURRET_REACH = 170;
    private static final int TURRET_SPEED = 20;
    /**
     * Values are tenths, indexed by kind: kind 3 gets 1.0, kind 4 gets 2.0, and kinds 0 to 2 get
     * 0.
     */
    private static final int[] STEP_TENTHS = {0, 0, 0, 10, 20};
    private static final int STEP_VOLUME = 60;
    private static final int[] STEP_PITCH = {100, 100, 100, 120, 70};

    public WalkerDroneEntity(EntityType<? extends WalkerDroneEntity> type, Level level, int kind) {
        super(type, level, kind);
        this.m_274367_(STEP_TENTHS[DroneRules.clamp(kind)] / 10.0F);
    }

    @Override
    public int m_8085_() {
        return TURRET_REACH;
    }

    @Override
    public int m_21529_() {
        return TURRET_SPEED;
    }

    @Override
    protected void m_7355_(BlockPos at, BlockState state) {
        // Volume and pitch are stored in hundredths, so every kind steps at volume 0.6 and kind 4
        // sounds at pitch 0.7.
        this.m_5496_(SoundEvents.f_12010_, STEP_VOLUME / 100.0F, STEP_PITCH[this.kind()] / 100.0F);
        // Block dust is spawned only on the server, only for kinds that FleetRules.canPilot
        // allows, and only when the block fails the m_60795_ check; its horizontal spread is half
        // the entity's width.
        if (FleetRules.canPilot(this.kind()) && !state.m_60795_() && this.m_9236_() instanceof ServerLevel server) {
            double spread = this.m_20205_() / 2.0;
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state), this.m_20185_(), this.m_20186_(), this.m_20189_(), 20, spread, 0.0D, spread, 0.0D);
        }
    }
}
