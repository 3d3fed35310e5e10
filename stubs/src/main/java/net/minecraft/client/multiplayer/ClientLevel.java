// Stand-in for Minecraft's `ClientLevel` (host): only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The level as the client sees it. In this one-process host the client sees the server's level
 * as it is: blocks, block entities, entities, times and weather are read from that level. The
 * client side has no server of its own.
 */
public class ClientLevel extends Level {
    private final Level source;
    private final ClientChunkCache chunks = new ClientChunkCache(this);

    public ClientLevel(Level source) {
        super(source.m_46472_(), source.m_6042_(), true);
        this.source = source;
    }

    /** The level this client level shows. */
    public Level source() {
        return source;
    }

    public ClientChunkCache m_7726_() { // getChunkSource
        return chunks;
    }

    @Override
    public MinecraftServer m_7654_() { // getServer: none on the client
        return null;
    }

    @Override
    public RecipeManager m_7465_() { // getRecipeManager (as synced to the client)
        return source.m_7465_();
    }

    @Override
    public List<? extends Player> m_6907_() { // players
        return source.m_6907_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        return source.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        return source.m_7702_(pos);
    }

    @Override
    public boolean m_46749_(BlockPos pos) { // isLoaded
        return source.m_46749_(pos);
    }

    @Override
    public long m_46467_() { // getGameTime
        return source.m_46467_();
    }

    @Override
    public long m_46468_() { // getDayTime
        return source.m_46468_();
    }

    @Override
    public boolean m_46470_() { // isRaining
        return source.m_46470_();
    }

    @Override
    public boolean m_46471_() { // isThundering
        return source.m_46471_();
    }

    @Override
    public LevelChunk m_6325_(int chunkX, int chunkZ) { // getChunk
        return source.m_6325_(chunkX, chunkZ);
    }

    @Override
    public List<Entity> entities() {
        return source.entities();
    }
}
