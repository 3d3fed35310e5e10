/*
 * Checks sound registration and client-side sound handling in one booted game. It covers registry
 * counts, which machines share a hum, the cap on how many hums play at once, the machine-volume
 * setting scaling only the mod's own block sounds, and mod music discs playing without distance
 * falloff. The sound manager exposes played() and playing() lists, and last() reads the newest
 * entry, so each assertion depends on the play call just before it.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.config.SuitLookConfig;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class SoundsTest {
    static Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    static SoundManager sounds() {
        return game.minecraft().m_91106_();
    }

    static SoundInstance last() {
        // Throws IndexOutOfBoundsException if nothing has been played yet.
        return sounds().played().get(sounds().played().size() - 1);
    }

    @Test
    void soundEventsRegistered() {
        long ours = ForgeRegistries.SOUND_EVENTS.getKeys().stream()
                .filter(id -> id.m_135827_().equals("teldavo_black_tech")).count();
        // Exactly 64 sound events use the mod's namespace, so adding or removing one changes this
        // count.
        assertEquals(64, ours);
        ResourceLocation full = new ResourceLocation("teldavo_black_tech", "machine_full");
        assertEquals(full, ForgeRegistries.SOUND_EVENTS.getValue(full).m_11660_());
    }

    static long hums() {
        // Matches on the simple class name, so renaming the hum class makes this count zero.
        return sounds().playing().stream().filter(s -> s.getClass().getSimpleName().equals("MachineHumSound")).count();
    }

    @Test
    void nearestTwelveWorkingMachinesHum() {
        // qi_battery and energy_cube return the same hum instance, while line_machine has none.
        assertSame(BlackTechSounds.hum("qi_battery"), BlackTechSounds.hum("energy_cube"));
        assertNull(BlackTechSounds.hum("line_machine"));
        BlockPos around = game.localPlayer().m_20183_();
        // Places thirteen unwinders in a row three blocks from the player, at x offsets -6 to +6:
        // one more than the twelve allowed to hum.
        for (int i = 0; i < 13; i++) {
            BlockPos pos = around.m_7918_(i - 6, 0, 3);
            game.level().m_46597_(pos, BlackTechBlocks.UNWINDER.get().m_49966_());
            BlockState state = game.level().m_8055_(pos);
            // Sets WORKING when the state has that property and LIT otherwise, so either machine
            // block type reads as running.
            state = state.m_61138_(MachineBlock.WORKING) ? state.m_61124_(MachineBlock.WORKING, true)
                    : state.m_61124_(FacingMachineBlock.LIT, true);
            game.level().m_46597_(pos, state);
        }
        long before = hums();
        // Four client end-of-tick events let the hums start. The count is taken as a difference,
        // so sounds already playing do not matter.
        for (int i = 0; i < 4; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
        assertEquals(12, hums() - before);
    }

    @Test
    void machineVolumeScalesModBlockSounds() {
        // At 50 percent, a mod block sound at 0.8 plays at 0.4 while a vanilla block sound stays
        // at 0.8. The finally block restores 100 for later tests.
        SuitLookConfig.MACHINE_VOLUME.set(50);
        try {
            BlockPos pos = new BlockPos(0, 100, 0);
            sounds().m_120367_(new SimpleSoundInstance(BlackTechSounds.MACHINE_FULL.get(), SoundSource.BLOCKS, 0.8F, 1.0F,
                    SoundInstance.m_235150_(), pos));
            assertEquals(0.4F, last().m_7769_(), 1e-6);
            sounds().m_120367_(new SimpleSoundInstance(new ResourceLocation("minecraft", "block.stone.break"), SoundSource.BLOCKS,
                    0.8F, 1.0F, SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.LINEAR, 0.5, 100.5, 0.5, false));
            assertEquals(0.8F, last().m_7769_(), 1e-6);
        } finally {
            SuitLookConfig.MACHINE_VOLUME.set(100);
        }
    }

    @Test
    void modRecordLosesVanillaFalloff() {
        assertSame(BlackTechSounds.BLACK_SUN.get(),
                BlackTechSounds.record(new ResourceLocation("teldavo_black_tech", "music_disc_black_sun")));
        assertNull(BlackTechSounds.record(new ResourceLocation("teldavo_black_tech", "machine_full")));
        sounds().m_120367_(new SimpleSoundInstance(BlackTechSounds.BLACK_SUN.get(), SoundSource.RECORDS, 4.0F, 1.0F,
                SoundInstance.m_235150_(), new BlockPos(2, 64, 2)));
        // Even though the disc is played at volume 4 from a block position, its sound has no
        // attenuation.
        assertEquals(SoundInstance.Attenuation.NONE, last().m_7438_());
        assertTrue(last().m_7904_().m_135815_().equals("music_disc_black_sun"));
    }
}
