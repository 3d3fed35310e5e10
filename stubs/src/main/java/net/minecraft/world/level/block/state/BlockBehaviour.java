// Stand-in for Minecraft's `BlockBehaviour` (host): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block's overridable behaviour; BlockState routes its questions here. Defaults are the plain vanilla answers. */
public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties f_60439_; // properties
    protected final boolean f_60443_; // hasCollision
    protected final float f_60444_; // explosionResistance
    protected final SoundType f_60446_; // soundType

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
        this.f_60446_ = properties.soundType;
    }

    /** use: a player right-clicks the block. */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {} // attack

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {} // onPlace

    /** onRemove: drops the block entity when the block itself changes. */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moving) {} // neighborChanged

    /** updateShape: the state after a neighbour changed (default: unchanged). */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return state;
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {} // tick (scheduled)

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {} // entityInside

    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) { return false; } // triggerEvent

    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; } // rotate
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; } // mirror

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getShape
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { // getCollisionShape
        return f_60443_ ? state.m_60651_(level, pos, context) : Shapes.m_83040_();
    }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; } // getRenderShape

    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); } // getFluidState

    public boolean m_6104_(BlockState state, BlockState neighbour, Direction side) { return false; } // skipRendering

    /**
     * Always false in this stub, unlike Minecraft, which gives true for a block whose shape is not
     * a full cube and which holds no fluid.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return false; } // propagatesSkylightDown

    /**
     * Always 1.0 here, unlike Minecraft, which gives 0.2 when the collision shape is a full block.
     */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1.0F; } // getShadeBrightness

    /**
     * Always false here, unlike Minecraft, which lets land and air mobs through blocks without a
     * full collision shape and water mobs through water.
     */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return false; } // isPathfindable

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; } // canSurvive

    public boolean m_7899_(BlockState state) { return false; } // isSignalSource
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; } // getSignal
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 0; } // getDirectSignal

    public boolean m_7278_(BlockState state) { return false; } // hasAnalogOutputSignal
    public int m_6782_(BlockState state, Level level, BlockPos pos) { return 0; } // getAnalogOutputSignal

    /** getDestroyProgress: share of the block broken per tick (no tool rules here). */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F) return 0.0F;
        // Player dig speed and the correct-tool check are ignored: hardness 1.5 gives 1 / 1.5 / 30
        // ≈ 0.022 a tick, about 45 ticks, where Minecraft divides the player's dig speed by
        // hardness and then by 30 with the right tool or 100 without.
        return hardness == 0.0F ? 1.0F : 1.0F / hardness / 30.0F;
    }

    /** getDrops: rolls the block's loot table `<ns>:blocks/<path>` (none with noLootTable, or when there is no such table). */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (f_60439_.noLootTable || id == null || params.m_287258_() == null) return List.of();
        ResourceLocation table = new ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_());
        return params.m_287258_().m_7654_().m_278653_().roll(table, params.context(table, state));
    }

    /** The settings a block is made with (chained setters). */
    public static class Properties {
        MapColor mapColor;
        DyeColor dyeColor;
        boolean hasCollision = true;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean dynamicShape;
        boolean noLootTable;
        boolean forceSolid;
        float friction = 0.6F;
        PushReaction pushReaction = PushReaction.NORMAL;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.m_60838_(level, pos);
        StatePredicate isSuffocating = (state, level, pos) -> state.m_60838_(level, pos);
        StatePredicate isViewBlocking = (state, level, pos) -> state.m_60838_(level, pos);
        StatePredicate emissiveRendering = (state, level, pos) -> false;
        /**
         * Any spawn is allowed by default here, unlike Minecraft, which asks for a sturdy top face
         * and light emission below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;

        private Properties() {
        }

        public static Properties m_284310_() { return new Properties(); } // of

        /** copy: the settings of another block. */
        public static Properties m_60926_(BlockBehaviour other) {
            Properties from = other.f_60439_, p = new Properties();
            p.mapColor = from.mapColor;
            p.dyeColor = from.dyeColor;
            p.hasCollision = from.hasCollision;
            p.soundType = from.soundType;
            p.lightEmission = from.lightEmission;
            p.explosionResistance = from.explosionResistance;
            p.destroyTime = from.destroyTime;
            p.requiresCorrectToolForDrops = from.requiresCorrectToolForDrops;
            p.canOcclude = from.canOcclude;
            p.dynamicShape = from.dynamicShape;
            p.pushReaction = from.pushReaction;
            p.friction = from.friction;
            p.forceSolid = from.forceSolid;
            p.instrument = from.instrument;
            p.isRedstoneConductor = from.isRedstoneConductor;
            p.isSuffocating = from.isSuffocating;
            p.isViewBlocking = from.isViewBlocking;
            p.emissiveRendering = from.emissiveRendering;
            p.isValidSpawn = from.isValidSpawn;
            return p;
        }

        public Properties m_284180_(MapColor color) { this.mapColor = color; return this; } // mapColor
        public Properties m_284268_(DyeColor color) { this.dyeColor = color; return this; } // mapColor(dye)
        public Properties m_60910_() { this.hasCollision = false; this.canOcclude = false; return this; } // noCollission
        public Properties m_60955_() { this.canOcclude = false; return this; } // noOcclusion
        public Properties m_60918_(SoundType sound) { this.soundType = sound; return this; } // sound
        public Properties m_60953_(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; } // lightLevel
        public Properties m_60913_(float hardness, float resistance) { // strength
            this.destroyTime = hardness;
            this.explosionResistance = Math.max(0.0F, resistance);
            return this;
        }
        public Properties m_60978_(float strength) { return m_60913_(strength, strength); } // strength
        public Properties m_60966_() { return m_60978_(0.0F); } // instabreak
        public Properties m_155956_(float resistance) { this.explosionResistance = Math.max(0.0F, resistance); return this; } // explosionResistance
        public Properties m_60999_() { this.requiresCorrectToolForDrops = true; return this; } // requiresCorrectToolForDrops
        public Properties m_60988_() { this.dynamicShape = true; return this; } // dynamicShape
        public Properties m_222994_() { this.noLootTable = true; return this; } // noLootTable: getDrops rolls no table
        public Properties m_280606_() { this.forceSolid = true; return this; } // forceSolidOn
        public Properties m_278166_(PushReaction reaction) { this.pushReaction = reaction; return this; } // pushReaction
        public Properties m_280658_(NoteBlockInstrument instrument) { this.instrument = instrument; return this; } // instrument
        public Properties m_60924_(StatePredicate p) { this.isRedstoneConductor = p; return this; } // isRedstoneConductor
        public Properties m_60960_(StatePredicate p) { this.isSuffocating = p; return this; } // isSuffocating
        public Properties m_60971_(StatePredicate p) { this.isViewBlocking = p; return this; } // isViewBlocking
        public Properties m_60991_(StatePredicate p) { this.emissiveRendering = p; return this; } // emissiveRendering
        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; } // isValidSpawn
    }

    /** A yes/no question about a state at a place. */
    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos); // test
    }

    /** A yes/no question about a state at a place with one more argument. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A argument); // test
    }
}
