/*
 * Measures qi at the gauge's own position on the server every 200 ticks and keeps only the latest
 * QiSurvey result. A right-click report and the qi_ground sensor reading are both served from that
 * cached result, so they may lag behind by up to one survey interval.
 */
package com.teldavo.blacktech.content;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** the block form of the qi density meter: surveys its own position now and then. */
public class QiDensityGaugeBlockEntity extends BlockEntity implements SensorReading {

    /** ticks between surveys. */
    private static final int READ_SPREAD = 200;

    /** the last survey result; NOTHING until the first one. */
    private QiSurvey.Found last = QiSurvey.NOTHING;

    /** starts at an offset taken from the position, so gauges don't all survey in the same tick. */
    private int clock = -1;

    public QiDensityGaugeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.QI_GAUGE_TYPE.get(), pos, state);
    }

    /**
     * surveys run only on a ServerLevel, so client copies keep NOTHING.
     */
    void serverTick() {
        if (!(this.f_58857_ instanceof ServerLevel level)) {
            return;
        }
        if (clock < 0) {
            // floorMod keeps the offset in 0 to 199 even for negative hash codes.
            clock = Math.floorMod(f_58858_.hashCode(), READ_SPREAD);
        }
        // with an offset of 150 the clock counts up to 200 in 50 ticks and surveys, then restarts
        // from 0 and surveys every 200 ticks after that.
        if (++clock < READ_SPREAD) {
            return;
        }
        clock = 0;
        last = QiSurvey.at(level, f_58858_);
    }

    /** a right-click gives the same report as the handheld meter. */
    void tell(Player player) {
        // until a survey has produced a reading, the player gets a gray "none" message instead of
        // the meter report.
        if (!last.read()) {
            player.m_5661_(
                    Component.m_237110_("message.teldavo_black_tech.qi_gauge.none",
                                    MachineMenu.figure(10L))
                            .m_130940_(ChatFormatting.GRAY),
                    false);
            return;
        }
        QiDensityMeterItem.tell(player, last);
    }

    @Override
    public boolean offersReading(String reading) {
        return "qi_ground".equals(reading);
    }

    @Override
    public ScreenSources.Reading sensorReading(String reading) {
        // an unknown reading name and missing survey data return different none codes, so a screen
        // can tell them apart.
        if (!offersReading(reading)) {
            return ScreenSources.Reading.none(2);
        }
        if (!last.read()) {
            return ScreenSources.Reading.none(5);
        }
        return ScreenSources.Reading.of(last.held(), last.most());
    }
}
