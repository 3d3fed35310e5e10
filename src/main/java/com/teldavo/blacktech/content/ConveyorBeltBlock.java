/*
 * A conveyor belt block whose state holds a facing, a shape, a redstone-powered flag and a stalled
 * flag. The shape is worked out from neighbouring belts by shapeAt through BeltRules.shape. It is
 * recomputed on neighbour updates, and on placement and removal for the belts one block up or down
 * beside it, which ordinary neighbour updates do not reach. Placement, removal and neighbour
 * changes on the server call BeltRuns.changed. Entities standing on the belt are pushed along its
 * facing unless it is powered or stalled. Dropped items can be taken in by the block entity
 * instead, and breaking the block spills its cargo.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ConveyorBeltBlock extends Block implements EntityBlock {

    /**
     * The run a belt piece makes with its neighbours.
     */
    public enum Shape implements StringRepresentable {
        /**
         * The declaration order is the number BeltRules uses for each shape, because rule() and
         * the state name both come from ordinal().
         */
        STRAIGHT, TURN_LEFT, TURN_RIGHT, UP, DOWN;

        public static Shape of(int shape) {
            Shape[] all = values();
            // A number out of range is clamped to the nearest end, so -1 gives STRAIGHT and 9
            // gives DOWN.
            return all[Math.max(0, Math.min(all.length - 1, shape))];
        }

        /** The shape's number in {@link BeltRules}. */
        public int rule() { return ordinal(); }

        /**
         * The state's serialized name is BeltRules.SHAPE_WORDS at the same index as the shape.
         */
        @Override public String m_7912_() { return BeltRules.SHAPE_WORDS[ordinal()]; }
    }

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<Shape> SHAPE = EnumProperty.m_61587_("shape", Shape.class);
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;
    public static final BooleanProperty STALLED = BooleanProperty.m_61465_("stalled");

    /**
     * How thick the flat belt is, in pixels.
     */
    public static final double FACE_HEIGHT = 3.0;

    /**
     * Flat belts collide as a slab 3 pixels high. Sloped belts use SLOPE_HIGH_AT: a lower half
     * slab plus an upper half on the north, east, south or west side for indexes 0 to 3.
     */
    private static final VoxelShape LEVEL = Block.m_49796_(0, 0, 0, 16, FACE_HEIGHT, 16);

    /**
     * Collision of an inclined belt, indexed by the quarter turn of the side it
     * stands at full height.
     */
    private static final VoxelShape[] SLOPE_HIGH_AT = {
            Shapes.m_83110_(Block.m_49796_(0, 0, 0, 16, 8, 16), Block.m_49796_(0, 8, 0, 16, 16, 8)),
            Shapes.m_83110_(Block.m_49796_(0, 0, 0, 16, 8, 16), Block.m_49796_(8, 8, 0, 16, 16, 16)),
            Shapes.m_83110_(Block.m_49796_(0, 0, 0, 16, 8, 16), Block.m_49796_(0, 8, 8, 16, 16, 16)),
            Shapes.m_83110_(Block.m_49796_(0, 0, 0, 16, 8, 16), Block.m_49796_(0, 8, 0, 8, 16, 16))
    };

    private final int grade;

    public ConveyorBeltBlock(BlockBehaviour.Properties properties, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        // The stored grade is clamped to the defined grades, though the raw grade is the one
        // passed to ImmortalBlocks.guarded.
        this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
        // The default state is north-facing, straight, unpowered and not stalled.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(SHAPE, Shape.STRAIGHT)
                .m_61124_(POWERED, false)
                .m_61124_(STALLED, false));
    }

    public int grade() { return grade; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All four properties must be registered here, or setting them on a state fails.
        builder.m_61104_(FACING, SHAPE, POWERED, STALLED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The belt faces the player's horizontal look direction.
        Direction facing = context.m_8125_();
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // a belt whose grade is not born full starts stalled
        return m_49966_()
                .m_61124_(FACING, facing)
                .m_61124_(SHAPE, Shape.of(shapeAt(level, pos, facing)))
                .m_61124_(POWERED, level.m_276867_(pos))
                .m_61124_(STALLED, !BeltRules.bornFull(grade));
    }

    /**
     * Whether two states differ in anything but STALLED.
     */
    static boolean differsBeyondStall(BlockState old, BlockState now) {
        // STALLED from the new state is copied onto the old one. Block states are shared
        // instances, so the identity comparison is then true only if something else differs. For
        // example, old stalled=true and new stalled=false with everything else equal gives false.
        if (old.m_61138_(STALLED) && now.m_61138_(STALLED)) {
            return old.m_61124_(STALLED, now.m_61143_(STALLED)) != now;
        }
        return old != now;
    }

    /**
     * Whether a belt of this mod with the given facing stands at a position.
     */
    private static boolean belt(BlockGetter level, BlockPos pos, Direction facing) {
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof ConveyorBeltBlock
                && state.m_61143_(FACING) == facing;
    }

    /**
     * Whether any belt of this mod stands at a position, whatever its facing.
     */
    private static boolean anyBelt(BlockGetter level, BlockPos pos) {
        return level.m_8055_(pos).m_60734_() instanceof ConveyorBeltBlock;
    }

    /**
     * The shape the neighbouring belts give a belt at a position, by
     * {@link BeltRules#shape}.
     */
    public static int shapeAt(BlockGetter level, BlockPos pos, Direction facing) {
        // Seven flags go to BeltRules.shape: a same-facing belt one up ahead, any belt directly
        // ahead, a same-facing belt one up behind, one directly above, one level behind or one
        // down behind, and side belts on the left and right that face into this one.
        BlockPos ahead = pos.m_121945_(facing);
        BlockPos behind = pos.m_121945_(facing.m_122424_());
        Direction left = facing.m_122428_();
        Direction right = facing.m_122427_();
        return BeltRules.shape(
                belt(level, ahead.m_7494_(), facing),
                anyBelt(level, ahead),
                belt(level, behind.m_7494_(), facing),
                belt(level, pos.m_7494_(), facing),
                belt(level, behind, facing) || belt(level, behind.m_7495_(), facing),
                belt(level, pos.m_121945_(left), right),
                belt(level, pos.m_121945_(right), left));
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction from, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Every neighbour change recomputes the shape, and the same state is returned when nothing
        // changed, so the world is not rewritten.
        Shape shape = Shape.of(shapeAt(level, pos, state.m_61143_(FACING)));
        return shape == state.m_61143_(SHAPE)
                ? state : state.m_61124_(SHAPE, shape);
    }

    /**
     * Reshapes the belts one block above and below each horizontal neighbour.
     */
    private static void reshapeAround(Level level, BlockPos pos) {
        // shapeAt reads positions diagonally up and down, which ordinary neighbour updates never
        // reach, so belts one block up or down on each side are reshaped here directly. Flag 3
        // updates neighbours and sends the change to clients.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            for (int dy = -1; dy <= 1; dy += 2) {
                BlockPos at = pos.m_121945_(side).m_6630_(dy);
                BlockState there = level.m_8055_(at);
                if (there.m_60734_() instanceof ConveyorBeltBlock) {
                    Shape shape = Shape.of(shapeAt(level, at, there.m_61143_(FACING)));
                    if (shape != there.m_61143_(SHAPE)) {
                        level.m_7731_(at, there.m_61124_(SHAPE, shape), 3);
                    }
                }
            }
        }
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // Reshaping and run tracking happen only on the server.
        if (level.m_5776_()) return;
        // Only a fresh placement reshapes the surroundings, not a state change of this same block.
        if (!old.m_60713_(this)) {
            reshapeAround(level, pos);
        }
        // A change that only flips STALLED does not call BeltRuns.changed.
        if (!old.m_60713_(this) || differsBeyondStall(old, state)) BeltRuns.changed(level);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // This path runs only when the block is really replaced, not when just its state changes.
        if (!state.m_60713_(next.m_60734_())) {
            // a real break spills the belt's cargo
            if (level.m_7702_(pos) instanceof ConveyorBeltBlockEntity belt) {
                // Spilling must come before the super call, because the base removal drops the
                // block entity when the block changes.
                belt.spill();
            }
            super.m_6810_(state, level, pos, next, moved);
            if (!level.m_5776_()) {
                reshapeAround(level, pos);
                BeltRuns.changed(level);
            }
            return;
        }
        super.m_6810_(state, level, pos, next, moved);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moved) {
        super.m_6861_(state, level, pos, block, from, moved);
        if (level.m_5776_()) return;
        // Flag 2 sends the new POWERED value to clients without causing further neighbour updates.
        // BeltRuns.changed is called on every neighbour change, whether or not power changed.
        boolean powered = level.m_276867_(pos);
        if (powered != state.m_61143_(POWERED)) {
            level.m_7731_(pos, state.m_61124_(POWERED, powered), 2);
        }
        BeltRuns.changed(level);
    }

    /** Quarter turns clockwise from north. */
    public static int quarters(Direction facing) {
        // NORTH, and also UP and DOWN, count as 0, matching the SLOPE_HIGH_AT indexes.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An UP belt is high on the side it faces, and a DOWN belt is high on the side it comes
        // from.
        Shape shape = state.m_61143_(SHAPE);
        if (shape == Shape.UP) {
            return SLOPE_HIGH_AT[quarters(state.m_61143_(FACING))];
        }
        if (shape == Shape.DOWN) {
            return SLOPE_HIGH_AT[quarters(state.m_61143_(FACING).m_122424_())];
        }
        return LEVEL;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Spectators and riding entities are ignored.
        if (entity.m_5833_() || entity.m_20159_()) return;
        // The height of the entity's feet is measured from the bottom of the block, and feet below
        // 0.01 mean the entity is not on the belt.
        double feet = entity.m_20191_().f_82289_ - pos.m_123342_();
        boolean onIt = feet >= 0.01
                || (BeltRules.level(state.m_61143_(SHAPE).rule())
                && feet >= 0.1775);
        if (!onIt) return;
        // dropped items are taken in by the belt instead of being pushed
        if (entity instanceof ItemEntity item
                && level instanceof ServerLevel && item.m_6084_()
                && level.m_7702_(pos) instanceof ConveyorBeltBlockEntity drops
                && drops.takeDropped(item)) {
            return;
        }
        // Powered or stalled belts push nothing, but the item intake above still runs on them.
        if (state.m_61143_(POWERED) || entity.m_20161_() || !entity.m_20096_()) return;
        if (state.m_61143_(STALLED)) return;
        if (level instanceof ServerLevel && level.m_7702_(pos) instanceof ConveyorBeltBlockEntity belt) {
            // On the server, a belt that pushes something is given the current game time.
            belt.bore(level.m_46467_());
        }
        Direction facing = state.m_61143_(FACING);
        Vec3 motion = entity.m_20184_();
        // The block's friction times 0.91 is what BeltRules.push receives as "keeps". At the
        // common friction of 0.6 that is 0.546.
        double keeps = state.getFriction(level, pos, entity) * 0.91;
        double push = BeltRules.push(BeltRules.bodySpeed(grade), keeps);
        // The push is added along the facing's x and z steps, for example north subtracts it from
        // z, and vertical motion is left alone.
        entity.m_20334_(motion.f_82479_ + facing.m_122429_() * push,
                motion.f_82480_,
                motion.f_82481_ + facing.m_122431_() * push);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A non-empty hand passes, so held items keep their own use.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;
        // The client only reports success, and the server reports the belt's power.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (level.m_7702_(pos) instanceof ConveyorBeltBlockEntity belt) {
            belt.tellPower(player);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ConveyorBeltBlockEntity(pos, state);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring turn only FACING, leaving the shape as it was.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
