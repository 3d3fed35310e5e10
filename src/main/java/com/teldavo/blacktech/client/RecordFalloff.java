package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.BlackTechSounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces a positioned, linearly attenuated record sound that has one of this mod's records with a
 * {@link RecordSound}, whose volume follows the player's distance from the jukebox every tick.
 */
@Mod.EventBusSubscriber(modid = "teldavo_black_tech", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class RecordFalloff {

    private RecordFalloff() {
    }

    /**
     * One playing record per jukebox: a new one ends the previous instance, and stopped ones are dropped before
     * each new entry.
     */
    private static final Map<BlockPos, RecordSound> PLAYING = new HashMap<>();

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null || sound instanceof RecordSound || sound.m_7796_()
                || sound.m_7438_() != SoundInstance.Attenuation.LINEAR) {
            return;
        }
        SoundEvent record = BlackTechSounds.record(sound.m_7904_());
        if (record == null) {
            return;
        }
        PLAYING.values().removeIf(AbstractTickableSoundInstance::m_7801_);
        RecordSound heard = new RecordSound(record, sound);
        RecordSound before = PLAYING.put(heard.jukebox(), heard);
        if (before != null) {
            before.end();
        }
        event.setSound(heard);
    }
}
