/*
 * Each client tick in the end phase drops finished hums, and every fourth unpaused tick scans the
 * block entities in a five-by-five square of chunks around the player. The scan records each heard
 * machine's working state in seen. It plays a start or stop sound when that state flipped since
 * the previous scan, and it queues working machines that have no hum yet. Queued machines are
 * sorted nearest first and given looping hums until twelve are playing. HUMMING and seen are both
 * reset whenever the level changes or there is no level or player, so nothing carries over between
 * worlds.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;
import com.teldavo.blacktech.content.Heard;
import com.teldavo.blacktech.content.MachineBlock;
import com.teldavo.blacktech.content.SoundRules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the hums of working machines around the player.
 *
 * <p>Every few ticks the chunks near the player are searched for heard
 * machines; a machine that starts or stops plays a short edge sound, and the
 * nearest working machines get a looping hum, up to a fixed number of voices.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "teldavo_black_tech",
        bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MachineHums {

    private MachineHums() {
    }

    /** How often we look, in ticks, and how loud a start or stop sound is. */
    private static final int LOOK_EVERY = 4;
    private static final float EDGE_VOLUME = 0.7F;

    /**
     * Live looping hums keyed by machine position; there is at most one per position, and the
     * map's size is the voice count that look caps at twelve.
     */
    private static final Map<BlockPos, MachineHumSound> HUMMING = new HashMap<>();
    /** Whether we heard the machine working when last we looked. */
    private static Map<BlockPos, Boolean> seen = new HashMap<>();
    private static ClientLevel lastLevel;
    private static int clock;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;

        // A new level object, such as after changing dimension, also triggers the reset; lastLevel
        // is updated before the null return, so a missing level keeps clearing the maps every
        // tick.
        if (level != lastLevel || level == null || player == null) {
            HUMMING.clear();
            seen = new HashMap<>();
            lastLevel = level;
            if (level == null || player == null) {
                return;
            }
        }

        // Runs every tick, before the pause and clock checks, so an entry whose m_7801_ reports
        // true frees its position for a new hum at the next scan.
        HUMMING.values().removeIf(AbstractTickableSoundInstance::m_7801_);

        if (minecraft.m_91104_()) {
            return;
        }
        // The clock advances only on unpaused ticks, so scans fall on every fourth of those.
        if (++clock % LOOK_EVERY != 0) {
            return;
        }

        look(minecraft, level, player);
    }

    /**
     * Listen for every machine in the chunks around the player, play the start
     * and stop sounds of those that changed, and start hums for the nearest
     * working ones.
     */
    private static void look(Minecraft minecraft, ClientLevel level, LocalPlayer player) {
        // a hearing range of 16 blocks, in chunks, plus one
        int reach = (int) Math.ceil(16.0 / 16.0) + 1;
        // reach is 2, so the loops cover chunks from centre-2 to centre+2 on each axis, 25 chunks
        // in all; the shift by 4 floors block coordinates to chunk coordinates, so block x -1
        // gives chunk -1 and block x 17 gives chunk 1.
        int centreX = player.m_20183_().m_123341_() >> 4;
        int centreZ = player.m_20183_().m_123343_() >> 4;

        Map<BlockPos, Boolean> now = new HashMap<>();
        List<Heard> waiting = new ArrayList<>();

        for (int cx = centreX - reach; cx <= centreX + reach; cx++) {
            for (int cz = centreZ - reach; cz <= centreZ + reach; cz++) {
                LevelChunk chunk = level.m_7726_()
                        .m_7587_(cx, cz, ChunkStatus.f_62326_, false);
                // A chunk the client does not have comes back null and is skipped.
                if (chunk == null) {
                    continue;
                }

                for (BlockEntity entity : chunk.m_62954_().values()) {
                    if (!(entity instanceof Heard machine)
                            || machine.m_58901_() || !machine.heard()) {
                        continue;
                    }

                    BlockPos pos = machine.m_58899_();
                    boolean working = working(machine.m_58900_());
                    // before is null for a machine that was absent from the previous scan, and
                    // null matches neither Boolean.TRUE nor Boolean.FALSE below, so a freshly
                    // loaded or newly placed machine plays no start or stop sound.
                    Boolean before = seen.get(pos);
                    // Recorded before the hum and range checks, so a machine that comes into range
                    // keeps its history and does not fire a false edge.
                    now.put(pos, working);

                    BlackTechSounds.Hum hum = BlackTechSounds.hum(machine.name());
                    if (hum == null || !SoundRules.inRange(
                            distanceSquared(player, pos), 16.0)) {
                        continue;
                    }

                    // a machine that changed state since the last look plays
                    // its start or stop sound once
                    if (working && Boolean.FALSE.equals(before)) {
                        edge(minecraft, hum.start().get(), pos);
                    }
                    if (!working && Boolean.TRUE.equals(before)) {
                        edge(minecraft, hum.stop().get(), pos);
                    }

                    // containsKey keeps a second hum from starting at a position that already has
                    // one.
                    if (working && !HUMMING.containsKey(pos)) {
                        waiting.add(machine);
                    }
                }
            }
        }

        seen = now;

        // the machines closest to us claim the voices that are left
        waiting.sort(Comparator.comparingDouble(machine
                -> distanceSquared(player, machine.m_58899_())));

        // Hums that are still playing count toward the cap, so only the remaining slots go to the
        // nearest waiting machines; a machine whose hum has no loop sound is skipped without
        // taking a slot.
        for (Heard machine : waiting) {
            if (HUMMING.size() >= 12) {
                break;
            }

            BlackTechSounds.Hum hum = BlackTechSounds.hum(machine.name());
            if (hum == null || !hum.loop().isPresent()) {
                continue;
            }

            MachineHumSound sound = new MachineHumSound(hum.loop().get(),
                    machine.m_58899_(), machine.m_58900_().m_60734_());
            HUMMING.put(sound.pos(), sound);
            minecraft.m_91106_().m_120367_(sound);
        }
    }

    private static boolean working(BlockState state) {
        return MachineBlock.working(state);
    }

    private static double distanceSquared(LocalPlayer player, BlockPos pos) {
        // Measures to the centre of the block by adding 0.5 on each axis.
        return player.m_20275_(pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
    }

    /**
     * Plays a machine's one-shot start or stop sound at its position.
     */
    private static void edge(Minecraft minecraft, SoundEvent sound, BlockPos pos) {
        // A non-tickable BLOCKS sound, so MachineVolume's onPlaySound applies its checks to it and
        // can scale EDGE_VOLUME down further.
        minecraft.m_91106_().m_120367_(new SimpleSoundInstance(sound,
                SoundSource.BLOCKS, EDGE_VOLUME, 1.0F,
                SoundInstance.m_235150_(), pos));
    }
}
