/*
 * Models a door that fills a two-by-three opening with six blocks that share one door state.
 * Placement checks room for all six cells and then fills the five non-base cells, and each part
 * breaks when its neighbour in the opening is no longer the matching part. Use, redstone and the
 * qiSwitch call all resolve the clicked part to the base and open or close every part together
 * through setAll. The base's block entity alone ticks, stepping SLIDE on all parts toward open or
 * shut and counting open time so the door can close itself once its doorway is empty.
 */
package com.teldavo.blacktech.content;

import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.RegistryObject;

/**
 * A six-part sliding door, two columns by three rows.
 *
 * The {@code PART} property names which block of the opening each one is; the
 * base block, {@code PART} 0, holds the block entity and drives the state that
 * all parts share.
 */
public class SlidingDoorBlock extends Block implements EntityBlock, QiSwitchable {

    /**
     * Every part carries the same FACING; partPos, origin, partnerToward and the shape table all
     * turn with it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /** The block's part of the opening, 0–5. 0 is the base. */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 5);

    /** The leaf's travel, 0 to 10. */
    public static final IntegerProperty SLIDE = IntegerProperty.m_61631_("slide", 0, 10);

    /** Whether the door is ordered open. */
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    /** The last redstone signal seen across all parts. */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /** Auto mode, toggled by sneak-use. */
    public static final BooleanProperty AUTO = BooleanProperty.m_61465_("auto");

    /**
     * Filled once when the class loads: 4 facings × 6 parts × 11 slide steps, which is 264 shapes,
     * so shape lookups are only array reads.
     */
    private static final VoxelShape[][][] SHAPES = shapes();

    public SlidingDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New states start as a closed base facing north, with no stored signal and auto mode off;
        // placement overrides FACING, POWERED and OPEN.
        m_49959_(f_49792_.m_61090_()
            .m_61124_(FACING, Direction.NORTH)
            .m_61124_(PART, 0)
            .m_61124_(SLIDE, 0)
            .m_61124_(OPEN, false)
            .m_61124_(POWERED, false)
            .m_61124_(AUTO, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // All six properties must be registered here, or the default state and every later
        // property write on these states would fail.
        builder.m_61104_(FACING, PART, SLIDE, OPEN, POWERED, AUTO);
    }

    /** The direction that is "right" of a door facing {@code facing}. */
    static Direction right(Direction facing) {
        return facing.m_122428_();
    }

    /**
     * Moves the base by the part's column toward the door's right and then up by its row; for
     * example, a part in column 1 and row 2 sits one block right of the base and two blocks above
     * it.
     */
    static BlockPos partPos(BlockPos origin, Direction facing, int part) {
        return origin.m_5484_(right(facing), DoorRules.column(part)).m_6630_(DoorRules.row(part));
    }

    /** Resolves any part to the base, PART 0. */
    static BlockPos origin(BlockPos pos, BlockState state) {
        int part = state.m_61143_(PART);
        // Undoes partPos: it steps back by the column along the right direction and down by the
        // row, so every part of one door resolves to the same base position.
        return pos.m_5484_(right(state.m_61143_(FACING)), -DoorRules.column(part)).m_6625_(DoorRules.row(part));
    }

    /** The part next to {@code part} in direction {@code way}, or -1 for directions across the door. */
    static int partnerToward(int part, Direction facing, Direction way) {
        if (way == Direction.UP) return DoorRules.beside(part, 0, 1);
        if (way == Direction.DOWN) return DoorRules.beside(part, 0, -1);
        if (way == right(facing)) return DoorRules.beside(part, 1, 0);
        if (way == right(facing).m_122424_()) return DoorRules.beside(part, -1, 0);
        // The door's front and back have no partner, so a change in front of or behind a part
        // never breaks it.
        return -1;
    }

    /** A box in door-north space, rotated to {@code facing}. */
    private static VoxelShape box(Direction facing, double x0, double y0, double z0,
            double x1, double y1, double z1) {
        // The box is given as if the door faced north and is then turned about the block's centre;
        // for example, with EAST, x 14–16 and z 0–16 become x 0–16 and z 14–16. NORTH and any
        // other value keep the box unchanged.
        double ax0 = x0, az0 = z0, ax1 = x1, az1 = z1;
        if (facing == Direction.EAST) {
            ax0 = 16 - z1; ax1 = 16 - z0; az0 = x0; az1 = x1;
        } else if (facing == Direction.SOUTH) {
            ax0 = 16 - x1; ax1 = 16 - x0; az0 = 16 - z1; az1 = 16 - z0;
        } else if (facing == Direction.WEST) {
            ax0 = z0; ax1 = z1; az0 = 16 - x1; az1 = 16 - x0;
        }
        return Block.m_49796_(ax0, y0, az0, ax1, y1, az1);
    }

    static VoxelShape shape(Direction facing, int part, int slide) {
        // The jamb is two pixels wide on the outer edge of each column.
        final int jamb = 2;
        // The left column keeps its jamb on the right-hand edge of door-north space (x 14–16) and
        // the right column keeps it on the left (x 0–2), so two parts side by side frame the
        // opening from both ends.
        boolean left = DoorRules.column(part) == 0;
        boolean top = DoorRules.row(part) == 2;

        VoxelShape shape = left
            ? box(facing, 16 - jamb, 0, 0, 16, 16, 16)
            : box(facing, 0, 0, 0, jamb, 16, 16);

        // The top row also carries the lintel.
        if (top) shape = Shapes.m_83110_(shape, box(facing, 0, 16 - jamb, 0, 16, 16, 16));

        if (!DoorRules.passable(slide)) {
            // The leaf is four pixels thick (z 6–10). The left leaf spans x from slid to 14, and
            // the right leaf spans x 2 to 16 minus slid, so both ends move as slid changes; no
            // leaf is added once the slide value counts as passable.
            double slid = DoorRules.slid(slide);
            // On the top row the leaf stops under the lintel.
            double height = top ? 16 - jamb : 16;
            VoxelShape panel = left
                ? box(facing, slid, 0, 6, 16 - jamb, height, 10)
                : box(facing, jamb, 0, 6, 16 - slid, height, 10);
            shape = Shapes.m_83110_(shape, panel);
        }
        return shape;
    }

    private static VoxelShape[][][] shapes() {
        VoxelShape[][][] out = new VoxelShape[4][6][11];
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            for (int part = 0; part < 6; part++) {
                for (int slide = 0; slide <= 10; slide++) {
                    // Every horizontal facing gets its own slot, chosen by the value that facing
                    // yields, so the lookup below needs no further rotation.
                    out[facing.m_122416_()][part][slide] = shape(facing, part, slide);
                }
            }
        }
        return out;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Reads the prebuilt shape straight from the state, so PART must stay within 0–5 and SLIDE
        // within 0–10, the ranges the table was built for.
        return SHAPES[state.m_61143_(FACING).m_122416_()][state.m_61143_(PART)][state.m_61143_(SLIDE)];
    }

    /** Pathfindable, except by water, once the leaf is passable. */
    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Asks the same passable rule that drops the leaf from the shape, so pathfinding and
        // collision agree about when the door can be walked through.
        return type != PathComputationType.WATER && DoorRules.passable(state.m_61143_(SLIDE));
    }

    // ── Place and break ──────────────────────────────────────────────────────

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces the player.
        Direction facing = context.m_8125_().m_122424_();
        // The clicked position becomes the base, part 0.
        BlockPos origin = context.m_8083_();
        Level level = context.m_43725_();

        boolean powered = false;
        for (int part = 0; part < 6; part++) {
            BlockPos at = partPos(origin, facing, part);
            // Every part must lie below the build limit, and every part beyond the
            // clicked block needs replaceable room.
            if (at.m_123342_() >= level.m_151558_()) return null;
            // Part 0 is not checked for room because it is the clicked cell itself; any failed
            // check returns null, so no state is placed.
            if (part > 0 && !level.m_8055_(at).m_60629_(context)) return null;
            // A door placed where any part is powered starts open.
            powered |= level.m_276867_(at);
        }
        // POWERED and OPEN start from the same combined signal, so a later change in power is
        // measured against the signal seen at placement.
        return m_49966_()
            .m_61124_(FACING, facing)
            .m_61124_(POWERED, powered)
            .m_61124_(OPEN, powered);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        Direction facing = state.m_61143_(FACING);
        // Each other part copies the base's state with only PART changed, so FACING, OPEN,
        // POWERED, AUTO and SLIDE start out identical across the door.
        for (int part = 1; part < 6; part++) {
            level.m_7731_(partPos(pos, facing, part), state.m_61124_(PART, part), 3);
        }
    }

    /** A part whose neighbour is no longer its partner of the same door breaks too. */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbor,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Compares the neighbour with the part this one expects on that side; the wrong block,
        // another facing or another part number all turn this part into air, which in turn breaks
        // its own neighbours down the line.
        int partner = partnerToward(state.m_61143_(PART), state.m_61143_(FACING), direction);
        if (partner >= 0 && (!neighbor.m_60713_(this)
                || neighbor.m_61143_(FACING) != state.m_61143_(FACING)
                || neighbor.m_61143_(PART) != partner)) {
            return Blocks.f_50016_.m_49966_();
        }
        return state;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server and only for players who pass that check: when a non-base part is
        // broken, the base is cleared at once and an event carrying the base's state is fired at
        // its position.
        if (!level.m_5776_() && player.m_7500_()) {
            BlockPos origin = origin(pos, state);
            BlockState base = level.m_8055_(origin);
            if (!origin.equals(pos) && base.m_60713_(this)) {
                level.m_7731_(origin, Blocks.f_50016_.m_49966_(), 35);
                level.m_5898_(player, 2001, origin, Block.m_49956_(base));
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    /** Mirroring also moves each part to its mirrored place in the opening. */
    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring changes FACING and then swaps each part to its mirror place, so left and right
        // columns stay consistent with the new facing.
        if (mirror == Mirror.NONE) return state;
        return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)))
            .m_61124_(PART, DoorRules.mirrored(state.m_61143_(PART)));
    }

    // ── Opening ──────────────────────────────────────────────────────────────

    /** Applies {@code change} to every part of the door that is still in place. */
    void setAll(Level level, BlockPos origin, BlockState sample, UnaryOperator<BlockState> change) {
        Direction facing = sample.m_61143_(FACING);
        for (int part = 0; part < 6; part++) {
            BlockPos at = partPos(origin, facing, part);
            BlockState here = level.m_8055_(at);
            // Writes only to cells that still hold this door's part with the right number and
            // facing, so a partly broken door or another door's block at that spot is left alone;
            // change is applied to each cell's own state, which keeps its PART.
            if (here.m_60713_(this) && here.m_61143_(FACING) == facing && here.m_61143_(PART) == part) {
                level.m_7731_(at, change.apply(here), 18);
            }
        }
    }

    /**
     * Sets OPEN on every part and plays the open or close sound at the middle of
     * the door; does nothing if the door is already in that state.
     */
    void setOpen(Level level, BlockPos origin, BlockState state, boolean open) {
        // Returning early keeps the sound from playing again when the door is already in the asked
        // state.
        if (state.m_61143_(OPEN) == open) return;
        setAll(level, origin, state, s -> s.m_61124_(OPEN, open));

        RegistryObject<SoundEvent> sound = open
            ? BlackTechSounds.SLIDING_DOOR_OPEN : BlackTechSounds.SLIDING_DOOR_CLOSE;
        if (sound.isPresent()) {
            Direction right = right(state.m_61143_(FACING));
            // Half a block from the base's centre toward the right column lands on the seam
            // between the two columns; the y of origin plus 1.5 is the middle of the three rows.
            double x = origin.m_123341_() + 0.5 + right.m_122429_() * 0.5;
            double z = origin.m_123343_() + 0.5 + right.m_122431_() * 0.5;
            level.m_6263_(null, x, origin.m_123342_() + 1.5, z, sound.get(), SoundSource.BLOCKS, 1f, 1f);
        }
    }

    /** True when no living entity stands in the doorway. */
    boolean clear(Level level, BlockPos origin, BlockState state) {
        BlockPos far = partPos(origin, state.m_61143_(FACING), 5);
        // Spans from the base to part 5, the opposite corner, so the box covers all six cells.
        AABB doorway = new AABB(origin).m_82367_(new AABB(far));
        return level.m_45976_(LivingEntity.class, doorway).isEmpty();
    }

    // ── Use, redstone ────────────────────────────────────────────────────────

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the server makes every change, acting on the base's
        // state so clicking any part has the same effect.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        BlockPos origin = origin(pos, state);
        BlockState base = level.m_8055_(origin);
        // A missing base, as with a half-broken door, makes use pass without changes.
        if (!base.m_60713_(this)) return InteractionResult.PASS;

        if (player.m_36341_()) {
            // Sneak-use toggles auto mode and reports it on the action bar.
            boolean auto = !base.m_61143_(AUTO);
            setAll(level, origin, base, s -> s.m_61124_(AUTO, auto));
            player.m_5661_(Component.m_237115_(
                "message.teldavo_black_tech.door_auto_" + (auto ? "on" : "off")), true);
            return InteractionResult.CONSUME;
        }

        // A plain use flips OPEN for the whole door, whatever the redstone signal or auto mode.
        setOpen(level, origin, base, !base.m_61143_(OPEN));
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        if (level.m_5776_()) return;
        BlockPos origin = origin(pos, state);
        BlockState base = level.m_8055_(origin);
        if (!base.m_60713_(this)) return;

        boolean powered = false;
        for (int part = 0; part < 6; part++) {
            // Any powered part powers the whole door.
            powered |= level.m_276867_(partPos(origin, base.m_61143_(FACING), part));
        }
        boolean was = base.m_61143_(POWERED);
        // Leaving when the combined signal is unchanged means a steady signal does not keep
        // toggling the door.
        if (powered == was) return;

        boolean open = DoorRules.openByRedstone(base.m_61143_(OPEN), was, powered);
        // The stored signal always follows the new one.
        boolean signal = powered;
        setAll(level, origin, base, s -> s.m_61124_(POWERED, signal));
        // Reads the base again so setOpen receives the state just written by setAll.
        setOpen(level, origin, level.m_8055_(origin), open);
    }

    @Override
    public void qiSwitch(Level level, BlockPos pos, BlockState state, boolean on) {
        BlockPos origin = origin(pos, state);
        BlockState base = level.m_8055_(origin);
        // An outside switch sets OPEN directly; it does nothing when the base is gone.
        if (base.m_60713_(this)) setOpen(level, origin, base, on);
    }

    // ── The machine ──────────────────────────────────────────────────────────

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the base has a block entity, which holds openTicks for the whole door.
        return state.m_61143_(PART) == 0 ? new SlidingDoorBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the base ticks, on the server, while the door is open or its leaf not yet shut.
        if (level.m_5776_() || state.m_61143_(PART) != 0) return null;
        // A closed door with its leaf fully shut gets no ticker, so an idle door costs no ticks.
        if (!state.m_61143_(OPEN) && state.m_61143_(SLIDE) == 0) return null;
        // Any other block entity type gets no ticker, so the cast inside the lambda only meets
        // SlidingDoorBlockEntity.
        return type == BlackTechHalls.SLIDING_DOOR_TYPE.get()
            ? (lvl, pos, st, entity) -> SlidingDoorBlock.tick(lvl, pos, st, (SlidingDoorBlockEntity) entity)
            : null;
    }

    static void tick(Level level, BlockPos pos, BlockState state, SlidingDoorBlockEntity door) {
        // Guards against the base cell holding some other block by the time this runs.
        if (!(state.m_60734_() instanceof SlidingDoorBlock block)) return;
        boolean open = state.m_61143_(OPEN);
        int slide = state.m_61143_(SLIDE);

        // While the leaf is travelling, each tick moves SLIDE one step on all parts and restarts
        // the open clock, so the hold time counts only from when the leaf comes to rest.
        if (DoorRules.moving(slide, open)) {
            int next = DoorRules.next(slide, open);
            block.setAll(level, pos, state, s -> s.m_61124_(SLIDE, next));
            door.openTicks = 0;
            return;
        }
        if (!open) return;

        // An open, resting door advances its clock every tick; it closes only when closeDue allows
        // it and clear finds no living entity in the doorway, otherwise it stays open and counts
        // on.
        door.openTicks = DoorRules.openClock(door.openTicks);
        if (DoorRules.closeDue(state.m_61143_(AUTO), state.m_61143_(POWERED), slide, door.openTicks)
                && block.clear(level, pos, state)) {
            block.setOpen(level, pos, state, false);
            door.openTicks = 0;
            door.m_6596_();
        }
    }
}
