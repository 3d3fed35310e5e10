/*
 * A two-block powered door. Both halves share FACING and OPEN, only the lower half carries a
 * PoweredDoorBlockEntity and a ticker, and lower() finds that half from either block. updateShape
 * keeps the halves paired and copies OPEN across, and setOpen writes both halves together.
 * Right-click goes through the lower entity: the owner can name the door with a named tag,
 * sneaking with an empty hand either starts forcing or toggles signal hearing and reports the
 * store, and a plain use asks handUse to toggle. Neighbour changes pass a redstone signal from
 * either half to the entity.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The powered door.
 *
 * Two blocks, as every door is: the LOWER half carries the block entity — the energy,
 * the owner and the name — and the upper half follows it.
 */
public class PoweredDoorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    /** The kind this door was registered with. */
    private final String kind;
    /**
     * Holds the value after PoweredDoorRules.grade, and every price and store lookup here uses it.
     */
    private final int grade;

    /**
     * One collision shape per horizontal facing, built once in the static block and indexed by the
     * facing's index.
     */
    private static final VoxelShape[] SHUT = new VoxelShape[4];
    private static final VoxelShape[] JAMBS = new VoxelShape[4];

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // Must land in 0..3 for each of the four horizontal facings, the size of both arrays.
            int index = facing.m_122416_();
            int from = 6;
            int to = 10;
            int jamb = 2;
            // A door facing along Z has its panel spanning X, and the reverse for a door facing
            // along X.
            boolean alongX = facing.m_122434_() == Direction.Axis.Z;
            // Closed, the door is a full-height slab between from and to, four units thick,
            // centred in the block.
            SHUT[index] = alongX
                    ? Block.m_49796_(0.0, 0.0, from, 16.0, 16.0, to)
                    : Block.m_49796_(from, 0.0, 0.0, to, 16.0, 16.0);
            // Open, only the two jambs at the sides of the frame remain solid.
            JAMBS[index] = alongX
                    ? Shapes.m_83110_(
                            Block.m_49796_(0.0, 0.0, from, jamb, 16.0, to),
                            Block.m_49796_(16 - jamb, 0.0, from, 16.0, 16.0, to))
                    : Shapes.m_83110_(
                            Block.m_49796_(from, 0.0, 0.0, to, 16.0, jamb),
                            Block.m_49796_(from, 0.0, 16 - jamb, to, 16.0, 16.0));
        }
    }

    public PoweredDoorBlock(BlockBehaviour.Properties properties, String kind, int grade) {
        // ImmortalBlocks.guarded receives the grade as passed in, not the normalized one kept in
        // the field.
        super(ImmortalBlocks.guarded(properties, grade));
        this.kind = kind;
        this.grade = PoweredDoorRules.grade(grade);
        // The default state is a closed lower half facing north, and getStateForPlacement builds
        // on it.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(OPEN, false));
    }

    /** The kind this door was registered with. */
    public String kind() {
        return kind;
    }

    /** The grade, as normalized by {@link PoweredDoorRules#grade}. */
    public int grade() {
        return grade;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, HALF, OPEN);
    }

    @Override
    public VoxelShape m_5940_(BlockState state,
                              BlockGetter level,
                              BlockPos pos,
                              CollisionContext context) {
        int index = state.m_61143_(FACING).m_122416_();
        // Open, only the jambs collide.
        return state.m_61143_(OPEN) ? JAMBS[index] : SHUT[index];
    }

    /** Land mobs may path through only while the door is open. */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos,
                           PathComputationType type) {
        return type == PathComputationType.LAND
                && state.m_61143_(OPEN);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The lower half of this door from any of its blocks. */
    public static BlockPos lower(BlockPos pos, BlockState state) {
        // An upper half's lower partner is always the block directly below it.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        // A state is returned only when both checks on the position above pass. Null leaves
        // nothing placed, so the upper half always has room.
        if (pos.m_123342_() < level.m_151558_() - 1
                && level.m_8055_(pos.m_7494_()).m_60629_(context)) {
            // FACING is set opposite the context's horizontal direction.
            return m_49966_()
                    .m_61124_(FACING, context.m_8125_().m_122424_());
        }
        return null;
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        LivingEntity placer, ItemStack stack) {
        // The upper half is written on both sides and for any placer, before the early return, so
        // the door is never left as a lone lower half.
        level.m_7731_(pos.m_7494_(),
                state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
        // Binding happens only on the server, and only when a player placed the door.
        if (level.m_5776_() || !(placer instanceof Player player)) return;
        // bindIfFree is called on the new block entity with the placing player.
        if (level.m_7702_(pos) instanceof PoweredDoorBlockEntity door) door.bindIfFree(player);
        if (ImmortalBlocks.isImmortal(state)) {
            // The upper half is looked up as an ImmortalBlocks holder too and bound to the same
            // player when one exists.
            ImmortalBlocks.Holder upper = ImmortalBlocks.at(level, pos.m_7494_());
            if (upper != null) ImmortalBlocks.bind(upper, player);
        }
    }

    /** Two halves, one door: without its partner a half turns to air, and it follows
     * the partner's open state. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour,
                              LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        // The test reads as (half is LOWER) == (direction is UP), so a lower half reacts only to
        // the block above and an upper half only to the block below.
        if (direction.m_122434_() == Direction.Axis.Y
                && half == DoubleBlockHalf.LOWER == (direction == Direction.UP)) {
            // A partner must be this same block, the other half, and face the same way. Anything
            // else turns this half into air.
            boolean partner = neighbour.m_60713_(this)
                    && neighbour.m_61143_(HALF) != half
                    && neighbour.m_61143_(FACING) == state.m_61143_(FACING);
            return partner
                    ? state.m_61124_(OPEN, neighbour.m_61143_(OPEN))
                    : Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos,
                        BlockState replacement, boolean moved) {
        // Works.nudge runs only when the block becomes a different block, not when only its state
        // changes, as in opening.
        if (!state.m_60713_(replacement.m_60734_())) {
            Works.nudge(level, pos);
        }
        super.m_6810_(state, level, pos, replacement, moved);
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // A creative player breaking the upper half removes the lower one without drops.
        if (!level.m_5776_() && player.m_7500_()
                && state.m_61143_(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos lower = pos.m_7495_();
            BlockState below = level.m_8055_(lower);
            // The block below is checked to be this door's lower half before it is removed, so a
            // different block below is left alone.
            if (below.m_60713_(this) && below.m_61143_(HALF) == DoubleBlockHalf.LOWER) {
                level.m_7731_(lower, Blocks.f_50016_.m_49966_(), 35);
                level.m_5898_(player, 2001, lower, Block.m_49956_(below));
            }
        }
        // The normal break handling runs for the clicked half in every case.
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is done by rotating the state.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    /** Both halves, always — a panel that opened alone would leave a door you walk
     * straight into. Writes only where the state differs. */
    static void setOpen(Level level, BlockPos lower, boolean open) {
        // Both halves are written in the same call, and the block type is checked so a missing
        // half is never overwritten with a door state.
        for (BlockPos at : new BlockPos[]{lower, lower.m_7494_()}) {
            BlockState here = level.m_8055_(at);
            if (here.m_60734_() instanceof PoweredDoorBlock
                    && here.m_61143_(OPEN) != open) {
                level.m_7731_(at, here.m_61124_(OPEN, open), 18);
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without touching the entity, and every decision is made on
        // the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        BlockPos lower = lower(pos, state);
        // With no block entity at the lower half, PASS lets the use fall through.
        if (!(level.m_7702_(lower) instanceof PoweredDoorBlockEntity door)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.m_21120_(hand);

        // The owner names the door with a named tag.
        if (door.isOwner(player) && held.m_150930_(Items.f_42656_) && held.m_41788_()) {
            String name = held.m_41786_().getString();
            // name() reports whether the name was taken, and that picks the message. Its argument
            // is PoweredDoorRules.key of the name.
            boolean named = door.name(name);
            say(player, named ? "door.named" : "door.unnamed",
                    PoweredDoorRules.key(name));
            return InteractionResult.CONSUME;
        }

        // Sneaking with an empty hand.
        if (player.m_36341_() && held.m_41619_()) {
            // Someone not allowed in tries to force the door.
            if (!door.allowed(player) && player instanceof ServerPlayer forcer) {
                // The verdict indexes DoorForceRules.WORDS. Only a verdict of 0 skips refused(),
                // and the message always quotes the grade's seconds and qi per second.
                int verdict = door.startForce(forcer);
                say(player, "door.force_" + DoorForceRules.WORDS.get(verdict),
                        DoorForceRules.seconds(grade),
                        DoorForceRules.qiPerSecond(grade),
                        1);
                // Any non-zero verdict also marks the door as refused.
                if (verdict != 0) door.refused();
                // This branch returns, so a player who is not allowed never toggles hearing or
                // sees the store report.
                return InteractionResult.CONSUME;
            }
            // The owner toggles whether the door hears signals.
            if (door.isOwner(player)) {
                // Only the owner toggles hearing, but every allowed sneaking player still gets the
                // store report below.
                boolean hears = door.toggleHearing();
                say(player, hears ? "door.hears" : "door.deaf");
            }
            // What the door holds, how many openings that pays for, and who owns it.
            say(player, "door.stores", door.energy(),
                    PoweredDoorRules.store(grade),
                    PoweredDoorRules.openings(door.energy(), grade),
                    door.ownerName().isEmpty()
                            ? Component.m_237115_("message.teldavo_black_tech.door.nobody")
                            : Component.m_237113_(door.ownerName()));
            return InteractionResult.CONSUME;
        }

        // Asks the entity to move the door to the opposite of its current OPEN state. A non-zero
        // result is a refusal that indexes HAND_WORDS.
        int comes = door.handUse(player, !state.m_61143_(OPEN));
        if (comes != 0) {
            // The refusal names the price of opening.
            say(player, "door." + PoweredDoorRules.HAND_WORDS.get(comes),
                    PoweredDoorRules.openPrice(grade));
            door.refused();
        }
        // Once the entity exists, the server consumes the use whether the door moved or not.
        return InteractionResult.CONSUME;
    }

    /** Shows the door message {@code key} above the player's hotbar. */
    static void say(Player player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech." + key, args), true);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block,
                        BlockPos from, boolean isMoving) {
        if (level.m_5776_()) return;
        BlockPos lower = lower(pos, state);
        // A signal at either half counts for the whole door.
        boolean powered = level.m_276867_(lower) || level.m_276867_(lower.m_7494_());
        // The entity receives the current signal on every neighbour change, not just when it
        // flips.
        if (level.m_7702_(lower) instanceof PoweredDoorBlockEntity door) door.signal(powered);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets a block entity, which matches every lower() lookup in this
        // class.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER
                ? new PoweredDoorBlockEntity(pos, state)
                : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the lower half ticks.
        if (state.m_61143_(HALF) != DoubleBlockHalf.LOWER
                || type != BlackTechDoors.DOOR_TYPE.get()) {
            return null;
        }
        if (level.m_5776_()) {
            // On the client the ticker calls clientTick, and on the server it calls serverTick
            // with the level cast to ServerLevel.
            return (lvl, pos, st, entity) -> ((PoweredDoorBlockEntity) entity).clientTick();
        }
        return (lvl, pos, st, entity) -> ((PoweredDoorBlockEntity) entity).serverTick((ServerLevel) lvl);
    }
}
