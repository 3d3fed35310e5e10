/*
 * Intercepts every sound the client is about to play and, when the configured machine volume is
 * under 100, swaps matching sounds for a wrapper that scales their volume. A sound matches when it
 * is a non-tickable BLOCKS sound for which m_7796_ is false, and either its own id or the block at
 * its position is in the teldavo_black_tech namespace. The share comes from
 * SoundRules.machineShare for the configured percent and is fixed in the wrapper when the wrapper
 * is built.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.SoundRules;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scales the volume of this mod's machine sounds by the machine volume set in
 * the client config, when it is below 100 percent.
 */
@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "teldavo_black_tech",
        bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MachineVolume {

    private MachineVolume() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();

        // ticking sounds manage their own volume every tick, so they are left alone
        if (sound == null || sound instanceof TickableSoundInstance) {
            return;
        }

        // The percent check runs before fromMachine, so at 100 or more no level or registry lookup
        // happens.
        int percent = SuitLookConfig.machineVolume();
        if (percent >= 100 || !fromMachine(sound)) {
            return;
        }

        // setSound replaces the instance that is played, so the original sound is reached only
        // through the wrapper from then on.
        event.setSound(new Quieter(sound, SoundRules.machineShare(percent)));
    }

    /**
     * Whether a non-relative block sound comes from this mod: either the sound
     * itself is in the mod's namespace, or the block at its position is.
     */
    private static boolean fromMachine(SoundInstance sound) {
        if (sound.m_8070_() != SoundSource.BLOCKS || sound.m_7796_()) {
            return false;
        }

        ResourceLocation id = sound.m_7904_();
        // The sound's own namespace is checked first, which skips the block lookup for the mod's
        // own sounds.
        if (id != null && "teldavo_black_tech".equals(id.m_135827_())) {
            // our own sounds always count
            return true;
        }

        // otherwise judge by the block the sound plays at
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return false;
        }

        // The sound's x, y and z are turned into a BlockPos so that the block at that spot can be
        // read.
        BlockPos at = BlockPos.m_274561_(sound.m_7772_(), sound.m_7780_(), sound.m_7778_());
        // When m_46749_ is false the block state is not read and the sound keeps its full volume.
        if (!level.m_46749_(at)) {
            return false;
        }

        // This also catches sounds from other namespaces that play at a block of this mod; a block
        // with no registry key never counts.
        ResourceLocation block = ForgeRegistries.BLOCKS.getKey(level.m_8055_(at).m_60734_());
        return block != null && "teldavo_black_tech".equals(block.m_135827_());
    }

    /**
     * Wraps a sound and hands everything through to it, except that its volume
     * is scaled by the share.
     */
    private static final class Quieter implements SoundInstance {
        /**
         * The wrapped sound; every call except the volume passes to it unchanged.
         */
        private final SoundInstance sound;
        private final float share;

        Quieter(SoundInstance sound, float share) {
            this.sound = sound;
            this.share = share;
        }

        @Override
        public ResourceLocation m_7904_() {
            return sound.m_7904_();
        }

        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            return sound.m_6775_(manager);
        }

        @Override
        public Sound m_5891_() {
            return sound.m_5891_();
        }

        @Override
        public SoundSource m_8070_() {
            return sound.m_8070_();
        }

        @Override
        public boolean m_7775_() {
            return sound.m_7775_();
        }

        @Override
        public boolean m_7796_() {
            return sound.m_7796_();
        }

        @Override
        public int m_7766_() {
            return sound.m_7766_();
        }

        @Override
        public float m_7769_() {
            // The only changed value is the wrapped volume times the share, read fresh on each
            // call: a wrapped volume of 0.8 with a share of 0.5 gives 0.4.
            return sound.m_7769_() * share;
        }

        @Override
        public float m_7783_() {
            return sound.m_7783_();
        }

        @Override
        public double m_7772_() {
            return sound.m_7772_();
        }

        @Override
        public double m_7780_() {
            return sound.m_7780_();
        }

        @Override
        public double m_7778_() {
            return sound.m_7778_();
        }

        @Override
        public SoundInstance.Attenuation m_7438_() {
            return sound.m_7438_();
        }

        @Override
        public boolean m_7784_() {
            return sound.m_7784_();
        }

        @Override
        public boolean m_7767_() {
            return sound.m_7767_();
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary library,
                Sound played, boolean looping) {
            // The stream request is passed through, so a sound that supplies its own audio stream
            // still works when wrapped.
            return sound.getStream(library, played, looping);
        }
    }
}
