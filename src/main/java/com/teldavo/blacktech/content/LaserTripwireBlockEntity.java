/*
 * Runs a laser tripwire on the server. serverTick remeasures the beam's clear length every 20
 * ticks with measure, scans the box from beam for living entities with broken, and hands each
 * result to SensorRules, which yields the trip count, the hold counter and the powered state.
 * length is shared: measure writes it, while beam, show, use and the readouts read it, so a
 * changed path takes effect only at the next measurement. Only trips and shown are saved; length,
 * hold, wasBroken and both clocks start again after a load.
 */
package com.teldavo.blacktech.content;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A laser tripwire. All the beam work happens server-side, here:
 * <ul>
 *   <li>every <b>20 ticks</b> the block measures how far the beam carries, out
 *       the block's facing: it walks forward until it meets a block with a
 *       collision shape, an unloaded chunk, or the end of its range;</li>
 *   <li>it casts the beam body over that measured length and watches for any
 *       living, non-spectator entity inside it. While the beam is broken the
 *       block is powered, and each new break counts as a trip;</li>
 *   <li>it draws itself as red dust along the measured length every 10 ticks,
 *       while the dust stream is switched on.</li>
 * </ul>
 *
 * <p>Right-click toggles the dust stream and reports the beam length and trip
 * count; shift-right-click clears {@link #trips}. The beam is shown by default.
 */
public class LaserTripwireBlockEntity extends BlockEntity implements SensorReading {
    private static final String TAG_TRIPS = "Trips";
    private static final String TAG_SHOWN = "Shown";

    /** Red dust drawn along the beam. */
    private static final DustParticleOptions MOTE =
            new DustParticleOptions(new Vector3f(1.0F, 0.1F, 0.1F), 0.6F);

    /** Half-thickness of the beam's collision box, so it is more than a line. */
    private static final double BEAM_HALF = 0.1D;

    /** How far the beam currently reaches, in clear blocks. */
    private int length;
    private boolean measured; // the very first measurement wants no delay
    private int hold;         // anti-chatter, see SensorRules
    private boolean wasBroken;
    private long trips;
    /** Whether the dust stream is drawn. */
    private boolean shown = true;
    private int beamClock;
    private int showClock;

    public LaserTripwireBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.TRIPWIRE_TYPE.get(), pos, state);
    }

    // --- server tick ---------------------------------------------------------

    void serverTick() {
        // Only a server level has the entity lookup and particle broadcast used below, so ticks in
        // any other level do nothing.
        if (!(f_58857_ instanceof ServerLevel server)) return;
        BlockState state = m_58900_();
        if (!state.m_61138_(LaserTripwireBlock.FACING)) return; // not our state any more
        Direction facing = state.m_61143_(LaserTripwireBlock.FACING);

        // On the first tick the short-circuit skips the increment and measures at once. After
        // that, beamClock counts from its reset of 0 up to 20, so the beam is remeasured every
        // 20th tick.
        if (!measured || ++beamClock >= 20) {
            beamClock = 0;
            length = measure(server, facing);
            measured = true;
        }

        // A length of 0 means the very next block stops the beam, so the entity scan is skipped
        // and the beam counts as unbroken.
        boolean broken = length > 0 && broken(server, facing);
        long nextTrips = SensorRules.tripsAfter(wasBroken, broken, trips);
        if (nextTrips != trips) {
            trips = nextTrips;
            m_6596_();
        }
        wasBroken = broken;
        // Power follows the hold counter rather than this tick's raw result, so SensorRules
        // decides how long the block stays powered after a break.
        hold = SensorRules.holdAfter(broken, hold);
        boolean tripped = SensorRules.tripped(hold);
        // The state is rewritten only when power actually changes; flag 3 updates neighbours and
        // sends the change to clients.
        if (state.m_61143_(LaserTripwireBlock.POWERED) != tripped) {
            server.m_7731_(f_58858_, state.m_61124_(LaserTripwireBlock.POWERED, tripped), 3);
        }

        // While the dust is hidden, showClock keeps its value, so the count resumes from there
        // once the dust is switched back on.
        if (shown && ++showClock >= 10) {
            showClock = 0;
            show(server, facing);
        }
    }

    /**
     * Walks the beam forward and returns how many clear blocks it travels before
     * being blocked, over at most 20 blocks.
     */
    private int measure(ServerLevel server, Direction facing) {
        // Slots after the first blocking or unloaded position are never written and stay false. A
        // blocking block is also written as false, so the array is a run of trues from the front
        // followed only by falses.
        boolean[] air = new boolean[20];
        for (int i = 0; i < air.length; i++) {
            BlockPos at = f_58858_.m_5484_(facing, i + 1);
            if (!server.m_46749_(at)) break; // unloaded space: the beam stops where we can't see
            // A block counts as clear when its collision shape is empty, so any block with a
            // collision shape stops the beam.
            air[i] = server.m_8055_(at).m_60812_(server, at).m_83281_();
            if (!air[i]) break; // this block stops it, so it contributes no air
        }
        return SensorRules.beamLength(air);
    }

    /**
     * The beam's collision box: from the centre of this block out to
     * {@code length + 0.5} blocks along the facing, widened by {@link #BEAM_HALF}.
     */
    private AABB beam(Direction facing) {
        // Example, facing east with length 3: the origin is the block centre at x+0.5 and the tip
        // is 3.5 further at x+4.0, the near face of the block that stopped the beam. The box is
        // then grown by 0.1 on every side.
        Vec3 origin = Vec3.m_82512_(f_58858_);
        Vec3 tip = origin.m_82520_(
                facing.m_122429_() * (length + 0.5D),
                facing.m_122430_() * (length + 0.5D),
                facing.m_122431_() * (length + 0.5D));
        return new AABB(origin, tip).m_82400_(BEAM_HALF);
    }

    /** Whether anything broke the beam: any living, non-spectator entity inside it. */
    private boolean broken(ServerLevel server, Direction facing) {
        return !server.m_6443_(LivingEntity.class, beam(facing),
                one -> one.m_6084_() && !one.m_5833_()).isEmpty();
    }

    /** Draws the beam as red dust, one mote every half block. */
    private void show(ServerLevel server, Direction facing) {
        Vec3 origin = Vec3.m_82512_(f_58858_);
        // Draws length * 2 + 1 motes at half-block steps. With length 3 they sit at 0.5 through
        // 3.5, ending at the tip; with length 0 a single mote marks this block's own face.
        for (int i = 1; i <= length * 2 + 1; i++) {
            double distance = i * 0.5D;
            server.m_8767_(MOTE,
                    origin.f_82479_ + facing.m_122429_() * distance,
                    origin.f_82480_ + facing.m_122430_() * distance,
                    origin.f_82481_ + facing.m_122431_() * distance,
                    1, 0, 0, 0, 0);
        }
    }

    // --- player interaction --------------------------------------------------

    /**
     * Right-click toggles the beam's dust stream; shift-right-click clears
     * {@link #trips}.
     */
    void use(Player player, boolean sneaking) {
        String ns = "teldavo_black_tech";
        // Clearing shows its message above the hotbar. The toggle message below goes to chat and
        // carries the current length and trip count.
        if (sneaking) {
            trips = 0L;
            m_6596_();
            player.m_5661_(Component.m_237115_("message." + ns + ".tripwire.cleared"), true);
            return;
        }
        shown = !shown;
        m_6596_();
        player.m_5661_(
                Component.m_237110_("message." + ns + (shown ? ".tripwire.shown" : ".tripwire.hidden"),
                        new Object[]{MachineMenu.figure(length), MachineMenu.figure(trips)})
                        .m_130940_(ChatFormatting.AQUA),
                false);
    }

    // --- readouts ------------------------------------------------------------

    @Override public boolean offersReading(String key) {
        return "tripped".equals(key) || "trips".equals(key);
    }

    @Override public ScreenSources.Reading sensorReading(String key) {
        // tripped uses the same hold test that drives the block's power, so this readout agrees
        // with the redstone output.
        if ("tripped".equals(key)) return ScreenSources.Reading.yes(SensorRules.tripped(hold));
        if ("trips".equals(key)) return ScreenSources.Reading.of(trips, 0L);
        return ScreenSources.Reading.none(2);
    }

    // --- persistence ---------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_TRIPS, trips);
        tag.m_128379_(TAG_SHOWN, shown);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        trips = Math.max(0L, tag.m_128454_(TAG_TRIPS));
        // Default visible: a tripwire loaded without the flag stays shown.
        shown = !tag.m_128441_(TAG_SHOWN) || tag.m_128471_(TAG_SHOWN);
    }
}
