/*
 * Drains the queue of spoken lines held by HelperNetwork.Heard, starting at most one line per
 * client tick end. The sound now playing and a quiet countdown are static fields shared across
 * ticks. While a line plays nothing else starts; when it stops, a ten-tick pause begins, and only
 * after that is the next line polled. The queue is polled and cleared under a lock on the queue
 * itself.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.HelperNetwork;
import com.teldavo.blacktech.content.HelperRules;
import com.teldavo.blacktech.content.HoloHelper;
import com.teldavo.blacktech.content.HoloProjectorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the helper's spoken lines one at a time, at the projector that said
 * them.
 *
 * <p>The line's sound is picked by the client's selected language. Lines that
 * arrive while one is playing wait their turn, and the waiting lines are
 * dropped when there is no world.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HelperVoice {
    /**
     * The sound started last, kept so the sound manager can be asked whether it is still active.
     * It is null before any line has started and after the last one was seen to end.
     */
    private static SoundInstance playing;

    /** Ticks of quiet left before the next line, so they do not run together. */
    private static int pause;

    private static final int PAUSE_TICKS = 10;

    private HelperVoice() {
    }

    @SubscribeEvent
    public static void onHelperVoiceTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so the work happens once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // With no world loaded, the queued lines and the playing reference are dropped, so no
        // stale line plays once a world is loaded again.
        if (minecraft.f_91073_ == null) {
            synchronized (HelperNetwork.Heard.WAITING) {
                HelperNetwork.Heard.WAITING.clear();
            }
            playing = null;
            return;
        }

        if (playing != null && minecraft.m_91106_().m_120403_(playing)) {
            return;
        }
        // On the first tick after a line ends, the pause starts. This same tick already counts
        // down one, so the next line is polled on the tenth tick.
        if (playing != null) {
            playing = null;
            pause = PAUSE_TICKS;
        }
        if (pause > 0) {
            pause--;
            return;
        }

        HelperNetwork.Speak next;
        synchronized (HelperNetwork.Heard.WAITING) {
            next = HelperNetwork.Heard.WAITING.poll();
        }
        if (next == null) {
            return;
        }

        // The client's selected language picks the voice language through HelperRules. The sound
        // id is built in the mod's namespace from the voice, the line and that language.
        String tongue = HelperRules.spokenFor(minecraft.m_91102_().m_264236_());
        SoundEvent line = SoundEvent.m_262824_(new ResourceLocation("teldavo_black_tech",
                HelperRules.soundName(next.voice, next.line, tongue)));

        /* Spoken from where the helper stands, or from the block's centre if no projector is there. */
        Vec3 from = minecraft.f_91073_.m_7702_(next.at) instanceof HoloProjectorBlockEntity projector
                ? HoloHelper.standsAt(projector) : Vec3.m_82512_(next.at);
        // Height above the helper's standing point or block centre that the sound is placed at.
        double up = 0.75;

        // Pitch 1, loudness from HelperRules and a fresh random source. The instance is stored in
        // playing so later ticks can tell when it ends.
        playing = new SimpleSoundInstance(line, SoundSource.VOICE,
                HelperRules.loudness(next.loudness), 1F, RandomSource.m_216327_(),
                from.f_82479_, from.f_82480_ + up, from.f_82481_);
        minecraft.m_91106_().m_120367_(playing);
    }
}
