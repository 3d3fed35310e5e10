// Stand-in for Minecraft's `ServerLevel` (host): only the members this mod calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server level. {@link #m_8793_} is one game tick: time advances, due scheduled block ticks run,
 * every entity ticks, then every block entity's ticker runs (the host's order).
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureManager structures = new StructureManager();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<ScheduledTick> scheduled = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Path dataFolder) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override public MinecraftServer m_7654_() { return server; } // getServer
    @Override public RecipeManager m_7465_() { return server.m_129894_(); } // getRecipeManager
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage
    public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource
    public StructureManager m_215010_() { return structures; } // structureManager
    public StructureTemplateManager m_215082_() { return server.m_236738_(); } // getStructureManager (templates)
    public ServerScoreboard m_6188_() { return server.m_129896_(); } // getScoreboard

    @Override public List<ServerPlayer> m_6907_() { return players; } // players

    /** Host side: a player enters this level. */
    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        m_7967_(player);
    }

    /** Host side: a player leaves this level. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        removeEntity(player);
    }

    /** getEntity(id): an entity of this level by its id. */
    public Entity m_8791_(UUID id) {
        for (Entity entity : entities()) if (entity.m_20148_().equals(id)) return entity;
        return null;
    }

    /** sendParticles: nothing is drawn; answers how many players would see them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        return players.size();
    }

    @Override
    public void m_186460_(BlockPos pos, Block block, int delay) { // scheduleTick
        scheduled.add(new ScheduledTick(pos.m_7949_(), block, gameTime + Math.max(1, delay), scheduled.size()));
    }

    /** Host side: whether a tick for that block is waiting at the position. */
    public boolean hasScheduledTick(BlockPos pos, Block block) {
        for (ScheduledTick t : scheduled) if (t.pos.equals(pos) && t.block == block) return true;
        return false;
    }

    /** tick: one game tick of this level. */
    public void m_8793_(BooleanSupplier hasTime) {
        gameTime++;
        if (!m_6042_().m_63967_()) dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduled.removeIf(t -> {
            if (t.due > gameTime) return false;
            due.add(t);
            return true;
        });
        due.sort((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.order, b.order));
        for (ScheduledTick t : due) {
            BlockState state = m_8055_(t.pos);
            if (state.m_60713_(t.block)) t.block.m_213897_(state, this, t.pos, f_46441_);
        }
        for (Entity entity : entities()) {
            if (!entity.m_213877_()) entity.m_8119_();
        }
        players.removeIf(Entity::m_213877_);
        tickBlockEntities();
    }

    private record ScheduledTick(BlockPos pos, Block block, long due, int order) {
    }
}
