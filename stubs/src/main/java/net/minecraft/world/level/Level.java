// Stand-in for Minecraft's `Level` (host): only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A world held in memory: block states, block entities and entities by position, game and day time.
 * setBlock runs the blocks' remove/place hooks, makes and drops block entities, updates neighbour
 * shapes and tells neighbours. The server level adds ticking (block entity tickers, scheduled ticks).
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld")); // OVERWORLD

    private static final int MAX_SHAPE_UPDATES = 512;

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    private boolean raining;
    private boolean thundering;
    private int shapeUpdateDepth;

    protected Level(ResourceKey<Level> dimension, DimensionType type, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = type;
        this.f_46443_ = clientSide;
    }

    /** The overworld's traits: sky light, no ceiling, day cycle. */
    public static DimensionType overworldType() {
        return new DimensionType(OptionalLong.empty(), true, false, null);
    }

    // ---- identity and time

    @Override public boolean m_5776_() { return f_46443_; } // isClientSide
    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    @Override public DimensionType m_6042_() { return dimensionType; } // dimensionType
    @Override public long m_46467_() { return gameTime; } // getGameTime
    public long m_46468_() { return dayTime; } // getDayTime
    public void m_8615_(long time) { this.dayTime = time; } // setDayTime
    @Override public RandomSource m_213780_() { return f_46441_; } // getRandom

    public float m_46942_(float partial) { return dimensionType.m_63904_(dayTime); } // getTimeOfDay
    public float m_46490_(float partial) { return m_46942_(partial) * (float) (Math.PI * 2); } // getSunAngle

    /** getSkyDarken: 0 at full day up to 11 at deep night. */
    public int m_7445_() {
        double sun = Math.cos(m_46490_(1.0F));
        double bright = Math.max(0.0, Math.min(1.0, sun * 2.0 + 0.5));
        return (int) Math.round((1.0 - bright) * 11.0);
    }

    public boolean m_46471_() { return raining; } // isRaining
    public boolean m_46470_() { return thundering; } // isThundering
    public void setWeather(boolean raining, boolean thundering) { this.raining = raining; this.thundering = thundering; }

    @Override public abstract MinecraftServer m_7654_(); // getServer
    @Override public RegistryAccess m_9598_() { return m_7654_() != null ? m_7654_().m_206579_() : RegistryAccess.f_243945_; } // registryAccess
    public abstract RecipeManager m_7465_(); // getRecipeManager
    public DamageSources m_269111_() { return DamageSources.of(this); } // damageSources

    /** getBiome: one plains-like biome everywhere. */
    public Holder<Biome> m_204166_(BlockPos pos) { return Biome.PLAINS; }

    // ---- blocks

    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos); } // isLoaded

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        BlockState state = blocks.get(pos.m_121878_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        long key = pos.m_121878_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) blocks.remove(key); else blocks.put(key, state);
        boolean moving = (flags & 64) != 0;
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, moving);
        // As in the host: the place hook runs before a new block entity is made.
        if (!f_46443_) state.m_60734_().m_6807_(state, this, pos, old, moving);
        if (m_8055_(pos) != state) return true; // a hook already changed the block again
        if (state.m_155947_()) {
            BlockEntity held = blockEntities.get(key);
            if (held == null || held.m_58901_()) {
                BlockEntity made = ((EntityBlock) state.m_60734_()).m_142194_(pos, state);
                if (made != null) m_151523_(made);
            } else {
                held.m_155250_(state);
            }
        } else if (blockEntities.containsKey(key) && !old.m_60713_(state.m_60734_())) {
            m_46747_(pos);
        }
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
        if ((flags & 16) == 0 && shapeUpdateDepth < MAX_SHAPE_UPDATES) {
            shapeUpdateDepth++;
            try {
                for (Direction side : Direction.values()) {
                    BlockPos near = pos.m_121945_(side);
                    BlockState there = m_8055_(near);
                    BlockState shaped = there.m_60734_().m_7417_(there, side.m_122424_(), state, this, near, pos);
                    if (shaped != there) m_7731_(near, shaped, flags & ~(1 | 32));
                }
            } finally {
                shapeUpdateDepth--;
            }
        }
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean moving) { // removeBlock
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3 | (moving ? 64 : 0));
    }

    @Override
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) { // destroyBlock
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop) Block.m_49892_(state, this, pos, m_7702_(pos), breaker, net.minecraft.world.item.ItemStack.f_41583_);
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    /** updateNeighborsAt: tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block from) {
        // Forge: the server posts the neighbour notify event first; cancelling it keeps the neighbours untold.
        if (!f_46443_ && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.BlockEvent.NeighborNotifyEvent(this, pos, m_8055_(pos), false))) return;
        for (Direction side : Direction.values()) m_46586_(pos.m_121945_(side), from, pos);
    }

    /** neighborChanged: tells one block that a neighbour changed. */
    public void m_46586_(BlockPos pos, Block from, BlockPos fromPos) {
        if (f_46443_) return;
        BlockState state = m_8055_(pos);
        state.m_60734_().m_6861_(state, this, pos, from, fromPos, false);
    }

    /** updateNeighbourForOutputSignal: tells the neighbours a comparator reading changed. */
    public void m_46717_(BlockPos pos, Block from) { m_46672_(pos, from); }

    public void m_7260_(BlockPos pos, BlockState old, BlockState now, int flags) {} // sendBlockUpdated: no clients here

    public void m_6801_(int breaker, BlockPos pos, int progress) {} // destroyBlockProgress: drawn only

    public void m_151543_(BlockPos pos) {} // blockEntityChanged: the world is kept in memory, nothing to mark

    /** getHeight(heightmap, x, z): one above the highest non-air block of the column (min height if none). */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = m_151558_() - 1; y >= m_141937_(); y--) {
            if (!m_8055_(new BlockPos(x, y, z)).m_60795_()) return y + 1;
        }
        return m_141937_();
    }

    public BlockPos m_220360_() { return new BlockPos(0, m_6924_(Heightmap.Types.WORLD_SURFACE, 0, 0), 0); } // getSharedSpawnPos

    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); } // getChunk
    public LevelChunk m_46745_(BlockPos pos) { return m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); } // getChunkAt
    public LevelChunk m_46865_(BlockPos pos) { return m_46745_(pos); } // getChunk(pos)

    // ---- block entities

    @Override
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        BlockEntity entity = blockEntities.get(pos.m_121878_());
        return entity == null || entity.m_58901_() ? null : entity;
    }

    /** setBlockEntity: puts a block entity at its position (replacing any there) and loads it. */
    public void m_151523_(BlockEntity entity) {
        BlockPos pos = entity.m_58899_();
        if (!m_8055_(pos).m_155947_()) return;
        BlockEntity old = blockEntities.put(pos.m_121878_(), entity);
        if (old != null && old != entity) old.m_7651_();
        entity.m_142339_(this);
        entity.m_6339_();
        entity.onLoad();
    }

    /** removeBlockEntity. */
    public void m_46747_(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos.m_121878_());
        if (old != null) old.m_7651_();
    }

    /** Host side: every live block entity in a chunk (LevelChunk.getBlockEntities). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity entity : blockEntities.values()) {
            BlockPos at = entity.m_58899_();
            if (!entity.m_58901_() && at.m_123341_() >> 4 == chunk.f_45578_ && at.m_123343_() >> 4 == chunk.f_45579_) out.put(at, entity);
        }
        return out;
    }

    /** Host side: runs each block entity's ticker (from its block's getTicker) once, when its type is valid for the state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            if (entity.m_58901_() || entity.m_58904_() != this) continue;
            BlockState state = m_8055_(entity.m_58899_());
            if (!(state.m_60734_() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.m_142354_(this, state, entity.m_58903_());
            if (ticker != null && entity.m_58903_().m_155262_(state)) ticker.m_155252_(this, entity.m_58899_(), state, entity);
        }
    }

    // ---- entities

    /** addFreshEntity: adds the entity to this level. */
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) return false;
        entity.setLevel(this);
        // Forge: the join event on the server may keep the entity out.
        if (!m_5776_() && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        return true;
    }

    /** Host side: takes an entity out of this level (it moved to another level). */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    /** Host side: every entity still in the level. */
    public List<Entity> entities() {
        entities.removeIf(Entity::m_213877_);
        return new ArrayList<>(entities);
    }

    /** getEntities(except, box, filter): every entity touching the box. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity != except && entity.m_20191_().m_82381_(box) && filter.test(entity)) out.add(entity);
        }
        return out;
    }


    /** getEntitiesOfClass(type, box, filter). */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) out.add(typed);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> true); } // getEntitiesOfClass

    public abstract List<? extends Player> m_6907_(); // players

    /** getPlayerByUUID. */
    public Player m_46003_(UUID id) {
        for (Player player : m_6907_()) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    /** noCollision: no block collision shape and no other entity in the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_ - 1.0E-7);
        for (BlockPos at : BlockPos.m_121976_(x0, y0, z0, x1, y1, z1)) {
            VoxelShape shape = m_8055_(at).m_60812_(this, at);
            for (AABB part : shape.m_83299_()) if (part.m_82338_(at).m_82381_(box)) return false;
        }
        // Entities others collide with (boats, platforms) block too, unless riding with the entity.
        for (Entity other : m_6249_(entity, box, Entity::m_5829_)) {
            if (entity == null || other.m_20201_() != entity.m_20201_()) return false;
        }
        return true;
    }

    /** getNearestEntity: the closest entity of the type in the box that passes the conditions. */
    public <T extends net.minecraft.world.entity.LivingEntity> T m_45963_(Class<? extends T> type,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions, net.minecraft.world.entity.LivingEntity looker,
            double x, double y, double z, AABB box) {
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T entity : m_6443_(type, box, e -> true)) {
            if (!conditions.m_26885_(looker, entity)) continue;
            double d = entity.m_20275_(x, y, z);
            if (d < bestDistance) {
                bestDistance = d;
                best = entity;
            }
        }
        return best;
    }

    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); } // noCollision: nothing collides with the entity's box

    // ---- ray casts

    /** clip: walks the line block by block and answers the first block shape it hits. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        Vec3 step = to.m_82546_(from);
        double length = step.m_82553_();
        int samples = Math.max(1, (int) Math.ceil(length * 8));
        BlockPos last = null;
        for (int i = 0; i <= samples; i++) {
            Vec3 at = from.m_82549_(step.m_82490_(i / (double) samples));
            BlockPos pos = BlockPos.m_274446_(at);
            if (pos.equals(last)) continue;
            last = pos;
            VoxelShape shape = context.m_45694_(m_8055_(pos), this, pos);
            for (AABB part : shape.m_83299_()) {
                var hit = part.m_82338_(pos).m_82371_(from, to);
                if (hit.isPresent()) {
                    Direction face = Direction.m_122372_(-step.f_82479_, -step.f_82480_, -step.f_82481_);
                    return new BlockHitResult(hit.get(), face, pos, false);
                }
            }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122372_(step.f_82479_, step.f_82480_, step.f_82481_), BlockPos.m_274446_(to));
    }

    // ---- scheduled ticks (kept by the server level)

    @Override public void m_186460_(BlockPos pos, Block block, int delay) {} // scheduleTick: only the server level runs them
    @Override public void m_186469_(BlockPos pos, Fluid fluid, int delay) {} // scheduleTick(fluid): fluids do not flow here

    // ---- sound, particles, effects: nothing is played or drawn (sounds are only listed)

    private final List<SoundEvent> sounds = new ArrayList<>();

    /** The last (up to 1000) sounds played in this level, oldest first (nothing is heard). */
    public List<SoundEvent> soundsPlayed() { return List.copyOf(sounds); }

    private void played(SoundEvent sound) {
        if (sounds.size() >= 1000) sounds.remove(0);
        sounds.add(sound);
    }

    @Override public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { played(sound); } // playSound
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { played(sound); } // playSound(xyz)
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean delayed) {} // playLocalSound
    @Override public void m_5898_(Player except, int type, BlockPos pos, int data) {} // levelEvent
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {} // addParticle
    public boolean m_7696_(BlockPos pos, Block block, int id, int param) { // blockEvent
        BlockState state = m_8055_(pos);
        return state.m_60713_(block) && block.m_8133_(state, this, pos, id, param);
    }

    /** explode: an explosion (no blocks are broken in the stand-in). */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, radius);
    }

    @Override
    public void close() {}

    /** What an explosion may break. */
    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }
}
