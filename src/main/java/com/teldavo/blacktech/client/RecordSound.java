/*
 * A looping-free jukebox record sound whose position is copied from the vanilla instance it
 * replaces and whose volume is recomputed every tick from the listener's distance. Each tick it
 * stops itself when the level or player is gone, or when the jukebox's chunk is loaded and the
 * block there is no longer a jukebox holding a record. The jukebox() accessor and end() let
 * outside code find and stop the sound for a given jukebox.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.content.SoundRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A jukebox record played without vanilla attenuation: its volume is set every tick from the
 * listener's distance by SoundRules. It stops itself once the jukebox no longer holds a record,
 * or when there is no level or player.
 */
final class RecordSound extends AbstractTickableSoundInstance {

    private final BlockPos jukebox;

    RecordSound(SoundEvent record, SoundInstance played) {
        super(record, SoundSource.RECORDS, SoundInstance.m_235150_());
        // The block position is kept apart from the exact coordinates, for the jukebox checks each
        // tick.
        this.jukebox = BlockPos.m_274561_(played.m_7772_(), played.m_7780_(), played.m_7778_());
        this.f_119575_ = played.m_7772_();
        this.f_119576_ = played.m_7780_();
        this.f_119577_ = played.m_7778_();
        this.f_119578_ = false;
        this.f_119579_ = 0;
        // Vanilla attenuation is off; distance falloff comes only from volumeHere(), so the two
        // never stack.
        this.f_119580_ = Attenuation.NONE;
        this.f_119582_ = false;
        this.f_119574_ = 1f;
        // Set before the first tick, so the sound does not start at a wrong level.
        this.f_119573_ = volumeHere();
    }

    @Override public boolean m_7784_() { return true; }

    @Override public void m_7788_() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) { m_119609_(); return; }
        // An unloaded jukebox does not stop the record
        if (level.m_46749_(jukebox)) {
            BlockState state = level.m_8055_(jukebox);
            // Stops when the block is no longer the jukebox or its JukeboxBlock.f_54254_ property
            // is false.
            if (!state.m_60713_(Blocks.f_50131_) || !state.m_61143_(JukeboxBlock.f_54254_)) { m_119609_(); return; }
        }
        f_119573_ = volumeHere();
    }

    private float volumeHere() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return 0f;
        // Passes the straight-line distance from the player to the sound plus 64.0 to
        // SoundRules.recordVolume; with no player the volume is 0.
        return SoundRules.recordVolume(
                Math.sqrt(player.m_20275_(f_119575_, f_119576_, f_119577_)), 64.0);
    }

    BlockPos jukebox() { return jukebox; }
    /**
     * Stops the sound from outside, on the same path the tick uses.
     */
    void end() { m_119609_(); }
}
