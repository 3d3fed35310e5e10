// Stand-in for Minecraft's `LevelAccessor` (host): only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** A world that can be changed. */
public interface LevelAccessor extends LevelReader {
    /** setBlock: flags 1 = tell neighbours, 2 = send to clients, 16 = keep neighbour shapes; true when changed. */
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_7471_(BlockPos pos, boolean moving); // removeBlock

    boolean m_46953_(BlockPos pos, boolean drop, net.minecraft.world.entity.Entity breaker); // destroyBlock

    default boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); } // destroyBlock

    void m_186460_(BlockPos pos, Block block, int delay); // scheduleTick(block)

    void m_186469_(BlockPos pos, Fluid fluid, int delay); // scheduleTick(fluid)

    long m_46467_(); // getGameTime (LevelAccessor has it via the level data)

    RandomSource m_213780_(); // getRandom

    MinecraftServer m_7654_(); // getServer: null on the client

    void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch); // playSound

    void m_5898_(Player except, int type, BlockPos pos, int data); // levelEvent

    default void m_46796_(int type, BlockPos pos, int data) { m_5898_(null, type, pos, data); } // levelEvent
}
