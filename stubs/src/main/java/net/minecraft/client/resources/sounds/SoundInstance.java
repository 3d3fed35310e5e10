// Stand-in for Minecraft's `SoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** One sound to play: what, where, how loud. */
public interface SoundInstance {
    ResourceLocation m_7904_(); // getLocation

    WeighedSoundEvents m_6775_(SoundManager manager); // resolve

    Sound m_5891_(); // getSound

    SoundSource m_8070_(); // getSource

    boolean m_7775_(); // isLooping

    boolean m_7796_(); // isRelative

    int m_7766_(); // getDelay

    float m_7769_(); // getVolume

    float m_7783_(); // getPitch

    double m_7772_(); // getX

    double m_7780_(); // getY

    double m_7778_(); // getZ

    Attenuation m_7438_(); // getAttenuation

    default boolean m_7784_() { // canStartSilent
        return false;
    }

    default boolean m_7767_() { // canPlaySound
        return true;
    }

    /** Forge: the audio stream for this sound (nothing is played, so an empty stream). */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary library, Sound sound, boolean looping) {
        return library.m_120204_(sound.m_119790_(), looping);
    }

    static RandomSource m_235150_() { // createUnseededRandom
        return RandomSource.m_216327_();
    }

    /** How a sound fades with distance. */
    enum Attenuation {
        NONE, LINEAR
    }
}
