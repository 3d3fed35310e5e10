/*
 * A server-side geophone that remembers nearby sounds and reports them. Block breaks arrive
 * through a static per-level registry that onLoad joins and that removal or chunk unload leaves.
 * Once every twenty ticks, serverTick adds footsteps from living entities in the listening box,
 * forgets sounds SensorRules no longer remembers, and sets the POWERED block state to whether
 * anything is left. hear keeps the latest twenty sounds in arrival order. tell and sensorReading
 * both work from the newest remembered sound, measured as offsets from this block.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.BlockEvent;

public class GeophoneBlockEntity extends BlockEntity implements SensorReading {
    /**
     * The loaded server-side geophones of each level, so a block break reaches all of them directly.
     * WeakHashMap: a level going away keeps nothing.
     */
    private static final Map<Level, Set<GeophoneBlockEntity>> LISTENING = new WeakHashMap<>();

    /** A sound heard: its kind, where it was, and the game time it was heard. */
    record Sound(int kind, BlockPos at, long heard) { }

    private final Deque<Sound> sounds = new ArrayDeque<>();
    /** Ticks since the last once-a-second check. */
    private int clock;

    public GeophoneBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSensors.GEOPHONE_TYPE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            LISTENING.computeIfAbsent(this.f_58857_, level -> new HashSet<>()).add(this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        unlisten();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        unlisten();
    }

    private void unlisten() {
        if (this.f_58857_ == null) {
            return;
        }
        // If this level has no set, the geophone never registered, so there is nothing to remove.
        var listening = LISTENING.get(this.f_58857_);
        if (listening != null) {
            listening.remove(this);
        }
    }

    /** Tell every geophone of this level that something was dug. */
    public static void onGeophonesHearDigging(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var listening = LISTENING.get(level);
        if (listening == null || listening.isEmpty()) {
            return;
        }
        BlockPos at = event.getPos().m_7949_();
        long now = level.m_46467_();
        // Loops over a copy, so a geophone joining or leaving the set while sounds are delivered
        // cannot disturb the iteration.
        for (GeophoneBlockEntity geophone : List.copyOf(listening)) {
            if (!geophone.m_58901_()) {
                // Kind 0: digging.
                geophone.hear(0, at, now);
            }
        }
    }

    void hear(int kind, BlockPos at, long now) {
        // Range is decided by SensorRules.hears on the offset from this block, so out-of-range
        // sounds are never stored.
        if (!SensorRules.hears(at.m_123341_() - f_58858_.m_123341_(),
                at.m_123342_() - f_58858_.m_123342_(),
                at.m_123343_() - f_58858_.m_123343_())) {
            return;
        }
        sounds.addLast(new Sound(kind, at, now));
        // Keep only the latest twenty sounds.
        while (sounds.size() > 20) {
            sounds.removeFirst();
        }
    }

    void serverTick() {
        if (!(this.f_58857_ instanceof ServerLevel server)) {
            return;
        }
        // With the pre-increment, the body runs on every twentieth call, and then the clock
        // restarts at zero.
        if (++clock < 20) {
            return;
        }
        clock = 0;
        long now = server.m_46467_();

        // Anything walking in the box counts as a footstep (kind 1).
        for (LivingEntity one : below(server)) {
            if (one.f_19787_ <= one.f_19867_) {
                continue;
            }
            hear(1, one.m_20183_(), now);
        }
        // Pruning after the footsteps means fresh ones survive this pass and the power state below
        // reflects them.
        sounds.removeIf(sound -> !SensorRules.remembered(sound.heard(), now));

        // The block is powered while anything is remembered.
        boolean hearing = !sounds.isEmpty();
        BlockState state = m_58900_();
        // Writes only when the state has the property and its value would change, so an unchanged
        // block is not rewritten every second.
        if (state.m_61138_(GeophoneBlock.POWERED)
                && state.m_61143_(GeophoneBlock.POWERED) != hearing) {
            server.m_7731_(f_58858_, state.m_61124_(GeophoneBlock.POWERED, hearing), 3);
        }
    }

    /** Every living, non-spectator entity in the geophone's listening box. */
    private List<LivingEntity> below(ServerLevel server) {
        // The six bounds go straight into the AABB constructor in order: the three minimum
        // coordinates, then the three maximum.
        double[] bounds = SensorRules.geoBox(f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_());
        AABB box = new AABB(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
        return server.m_6443_(LivingEntity.class, box,
                one -> one.m_6084_() && !one.m_5833_());
    }

    /**
     * Filters by age again rather than trusting the deque, since sounds can expire between the
     * once-a-second prunes. The result keeps the oldest-first order.
     */
    private List<Sound> remembered() {
        List<Sound> out = new ArrayList<>();
        if (this.f_58857_ == null) {
            return out;
        }
        long now = this.f_58857_.m_46467_();
        for (Sound sound : sounds) {
            if (SensorRules.remembered(sound.heard(), now)) {
                out.add(sound);
            }
        }
        return out;
    }

    /** The activation answer: what this geophone heard, in a sentence. */
    void tell(Player player) {
        String ns = "sample_black_tech";
        List<Sound> heard = remembered();
        if (heard.isEmpty()) {
            player.m_5661_(Component.m_237110_("message." + ns + ".geophone.silence",
                    MachineMenu.figure(20L),
                    MachineMenu.figure(30L))
                    .m_130940_(ChatFormatting.GRAY), false);
            return;
        }
        // The one the player should attend to is the one heard last.
        Sound newest = heard.get(heard.size() - 1);
        int dx = newest.at().m_123341_() - f_58858_.m_123341_();
        int dy = newest.at().m_123342_() - f_58858_.m_123342_();
        int dz = newest.at().m_123343_() - f_58858_.m_123343_();
        // The kind indexes SensorRules.SOUNDS directly: 0 for digging and 1 for footsteps.
        Component kind = Component.m_237115_("sensor." + ns + ".sound."
                + SensorRules.SOUNDS[newest.kind()]);
        Component point = Component.m_237115_("sensor." + ns + ".compass."
                + SensorRules.COMPASS[SensorRules.compass(dx, dz)]);
        player.m_5661_(Component.m_237110_("message." + ns + ".geophone.heard",
                MachineMenu.figure(heard.size()),
                MachineMenu.figure(10L),
                kind,
                // The straight-line distance, then the depth below the geophone.
                MachineMenu.figure(SensorRules.blocksAway(dx, dy, dz)),
                point,
                MachineMenu.figure(-dy))
                .m_130940_(ChatFormatting.AQUA), false);
    }

    // ------------------------------------------------------------------
    // THE SENSOR CONTRACT
    // ------------------------------------------------------------------

    @Override
    public boolean offersReading(String reading) {
        return "sounds".equals(reading)
                || "sound_distance".equals(reading)
                || "sound_bearing".equals(reading);
    }

    @Override
    public ScreenSources.Reading sensorReading(String reading) {
        // An unknown reading and an empty memory answer different none codes. The sound count
        // still answers when nothing is remembered, as 0.
        if (!offersReading(reading)) {
            return ScreenSources.Reading.none(2);
        }
        List<Sound> heard = remembered();
        if ("sounds".equals(reading)) {
            return ScreenSources.Reading.of(heard.size(), 0L);
        }
        if (heard.isEmpty()) {
            return ScreenSources.Reading.none(5);
        }
        Sound newest = heard.get(heard.size() - 1);
        int dx = newest.at().m_123341_() - f_58858_.m_123341_();
        int dy = newest.at().m_123342_() - f_58858_.m_123342_();
        int dz = newest.at().m_123343_() - f_58858_.m_123343_();
        // The bearing uses only the horizontal offsets, while the distance below also counts the
        // height difference.
        if ("sound_bearing".equals(reading)) {
            return ScreenSources.Reading.of(SensorRules.bearing(dx, dz), 0L);
        }
        // The straight-line distance to the newest sound.
        return ScreenSources.Reading.of(SensorRules.blocksAway(dx, dy, dz), 0L);
    }
}
