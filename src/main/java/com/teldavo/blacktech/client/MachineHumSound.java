/*
 * Looping block sound that stays centred on one block and fades in and out. Each tick it asks
 * SoundRules.keepsHumming whether the block is still there, working and within range, moves level
 * one fade step, and sets the volume from it. It stops itself once it is off and fully faded;
 * pos() exposes the block it follows.
 */
package com.teldavo.blacktech.client;

import com.teldavo.blacktech.config.SuitLookConfig;
import com.teldavo.blacktech.content.SoundRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 机器运转时的循环轰鸣：跟随方块位置，按 SoundRules 淡入淡出，淡出到零后停止。
 */
final class MachineHumSound extends AbstractTickableSoundInstance {
    private final BlockPos pos;
    private final Block block;
    private float level;

    MachineHumSound(SoundEvent loop, BlockPos pos, Block block) {
        super(loop, SoundSource.BLOCKS, SoundInstance.m_235150_());
        this.pos = pos.m_7949_();
        this.block = block;
        this.f_119578_ = true;
        this.f_119579_ = 0;
        // Centres the sound in the block.
        this.f_119575_ = pos.m_123341_() + 0.5;
        this.f_119576_ = pos.m_123342_() + 0.5;
        this.f_119577_ = pos.m_123343_() + 0.5;
        this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        this.f_119582_ = false;
        // Starts silent; m_7788_ raises the volume as level fades in.
        this.f_119573_ = 0.0F;
        this.f_119574_ = 1.0F;
    }

    @Override
    public boolean m_7784_() {
        return true; // 从零音量淡入，静音时也要能开始播放
    }

    @Override
    public void m_7788_() {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel world = client.f_91073_;
        LocalPlayer player = client.f_91074_;
        boolean goesOn = false;
        if (world != null && player != null) {
            BlockState state = world.m_8055_(pos);
            boolean working = com.teldavo.blacktech.content.MachineBlock.working(state);
            // The call passes whether the block is still the same one, whether it is working, the
            // player's m_20275_ value to the block centre, and 16.0 as the limit.
            goesOn = SoundRules.keepsHumming(state.m_60713_(block), working,
                    player.m_20275_(f_119575_, f_119576_, f_119577_), 16.0);
        }
        level = SoundRules.fade(level, goesOn);
        // At full level and a share of 1 the volume is 0.55.
        f_119573_ = level * 0.55F * SoundRules.machineShare(SuitLookConfig.machineVolume());
        // Stops only once the fade has reached zero, so a machine that switches off fades out
        // rather than cutting off.
        if (!goesOn && level <= 0.0F) {
            m_119609_();
        }
    }

    BlockPos pos() {
        return pos;
    }
}
