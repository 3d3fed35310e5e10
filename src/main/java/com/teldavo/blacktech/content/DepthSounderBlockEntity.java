/*
 * Scans the fluid column below the block on the server, once on the first tick and then every
 * twentieth. Each scan records whether fluid was found, the depth, the block under the fluid, and
 * the non-player swimmers in a 21-wide box around the shaft, with the name of the largest. tell
 * reports that last scan to a player, and the SensorReading methods offer water_depth and swimmers
 * from the same fields. Every field is overwritten by each ping, so readings always reflect the
 * latest scan.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The depth sounder's brain. Once a second it sounds the fluid column below the block, keeps
 * the depth, the floor block and the swimmers around the shaft, and tells them to players and
 * offers them as sensor readings.
 */
public class DepthSounderBlockEntity extends BlockEntity implements SensorReading {

    /**
     * Counts ticks since the last ping and is reset to 0 on each one.
     */
    private int clock;
    /** Whether a sounding has been taken yet. */
    private boolean pinged;

    /* The last sounding. */
    private int depth;
    /**
     * Set by each ping; when false, floor, swimmers and largest are left cleared.
     */
    private boolean found;
    private Block floor;
    private int swimmers;
    private Component largest;

    public DepthSounderBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.SOUNDER_TYPE.get(), pos, state);
    }

    void serverTick() {
        if (!(f_58857_ instanceof ServerLevel server)) return;
        // Before the first sounding this check is skipped, so the sounder pings on its first
        // server tick and after that on every twentieth.
        if (pinged && ++clock < 20) return;
        clock = 0;
        ping(server);
        pinged = true;
    }

    private void ping(ServerLevel server) {
        /* Read the column ourselves and hand it to the pure rule. */
        boolean[] fluid = new boolean[110];
        // Set once fluid has been met, so the first dry cell after it ends the scan.
        boolean wet = false;
        // Cell i stands for the block i+1 down the shaft, and at most 110 cells are read.
        for (int i = 0; i < fluid.length; i++) {
            BlockPos at = f_58858_.m_6625_(i + 1);
            // The scan stops at the first position that is out of the world or not loaded, leaving
            // the remaining cells false.
            if (at.m_123342_() < server.m_141937_() || !server.m_46749_(at)) break;
            fluid[i] = !server.m_6425_(at).m_76178_();
            if (fluid[i]) wet = true;
            else if (wet || i >= 10) break; // the bottom, or no fluid close below
        }
        // The code reads sounding[0] as the offset of the first fluid cell, negative when there is
        // none, and sounding[1] as the depth.
        int[] sounding = SensorRules.sounding(fluid);
        found = sounding[0] >= 0;
        depth = sounding[1];
        // These are cleared before the dry return, so a failed sounding never shows the previous
        // floor or swimmers.
        floor = null;
        swimmers = 0;
        largest = null;
        if (!found) return;

        // The bottom: the block under the last fluid cell, when it is in the world and loaded.
        BlockPos bottom = f_58858_.m_6625_(sounding[0] + sounding[1] + 1);
        // When that block is out of the world or unloaded, floor stays null, and tell reports the
        // deeper message.
        if (bottom.m_123342_() >= server.m_141937_() && server.m_46749_(bottom)
                && server.m_6425_(bottom).m_76178_()) {
            floor = server.m_8055_(bottom).m_60734_();
        }

        /* The swimmers: the fluid's height, a square ten blocks out around the shaft. */
        int top = f_58858_.m_123342_() - sounding[0];
        // The box runs from x-10 to x+11 and from z-10 to z+11, 21 blocks on a side centred on the
        // shaft, and from one above the floor up to top.
        AABB water = new AABB(f_58858_.m_123341_() - 10, bottom.m_123342_() + 1, f_58858_.m_123343_() - 10,
                f_58858_.m_123341_() + 10 + 1, top, f_58858_.m_123343_() + 10 + 1);
        // Players are left out, and isInFluidType is required, so entities in the box but out of
        // the fluid are not counted.
        List<LivingEntity> below = server.m_6443_(LivingEntity.class, water,
                e -> e.m_6084_() && !e.m_5833_() && !(e instanceof Player) && e.isInFluidType());
        swimmers = below.size();
        float most = 0;
        for (LivingEntity e : below) {
            // Size is width squared times height; the first entity is always taken, and a tie
            // keeps the earlier one because the comparison is strict.
            float size = e.m_20205_() * e.m_20205_() * e.m_20206_();
            if (largest == null || size > most) {
                largest = e.m_5446_();
                most = size;
            }
        }
    }

    /** Tell a player the last sounding. */
    void tell(Player player) {
        String ns = "teldavo_black_tech";
        // Both "no sounding yet" and "no fluid found" give the same dry message.
        if (!pinged || !found) {
            player.m_5661_(Component.m_237110_(
                            "message." + ns + ".depth_sounder.dry", MachineMenu.figure(10L))
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // A null floor means the bottom could not be read, so a deeper message takes the floor
        // name's place.
        Component floorName = floor == null
                ? Component.m_237110_("message." + ns + ".depth_sounder.deeper", MachineMenu.figure(100L))
                : floor.m_49954_();
        player.m_5661_(Component.m_237110_(
                        "message." + ns + ".depth_sounder.reading", MachineMenu.figure(depth), floorName)
                .m_130940_(ChatFormatting.AQUA), false);
        // largest is null exactly when no swimmers were found, so the empty message replaces the
        // count.
        player.m_5661_((largest == null
                        ? Component.m_237110_("message." + ns + ".depth_sounder.empty", MachineMenu.figure(10L))
                        : Component.m_237110_("message." + ns + ".depth_sounder.swimmers", MachineMenu.figure(swimmers), largest))
                .m_130940_(ChatFormatting.GRAY), false);
    }

    // ── As a sensor ─────────────────────────────────────────────────────────────────────────

    /** The sounder offers the water depth and the swimmer count. */
    @Override
    public boolean offersReading(String key) {
        // Only these two keys are offered; sensorReading answers every other key with none.
        return "water_depth".equals(key) || "swimmers".equals(key);
    }

    @Override
    public ScreenSources.Reading sensorReading(String key) {
        /* None when the reading is not offered, or when no sounding found fluid. */
        if (!offersReading(key)) return ScreenSources.Reading.none(2);
        // A key that is not offered and a missing sounding return none with different codes, 2 and
        // 5, so the two cases stay apart.
        if (!pinged || !found) return ScreenSources.Reading.none(5);
        // Both readings pass 0 as the second argument, the same for both keys.
        return "swimmers".equals(key)
                ? ScreenSources.Reading.of(swimmers, 0)
                : ScreenSources.Reading.of(depth, 0);
    }
}
