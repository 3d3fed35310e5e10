/*
 * Defines a thin item pipe whose six arm properties are recomputed from the world on placement and
 * on neighbour updates. A part on any face adds a plate to the outline and can be opened or taken
 * back by hand. Topology changes on the server increase a per-dimension counter that `changedAt`
 * reports as the route revision. The block entity supplies the parts and does the work of each
 * tick through its static `serverTick`. Outline shapes are built lazily and cached per block
 * instance under a 12-bit key that combines arm bits and part bits.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin item pipe with an arm toward each joined side and an optional part
 * plate on each face.
 */
public class ItemPipeBlock extends PipeBlock implements EntityBlock {

  /** Core half-width, in blocks. */
  public static final float APOTHEM = 2f / 16f;

  /** Extent of the installed part plates across their face, in pixels. */
  public static final double PLATE_FROM = 3.0D;
  /**
   * Plates span pixels 3 to 13, a 10-pixel square centred on its face.
   */
  public static final double PLATE_TO = 13.0D;

  /** Depth of an installed part plate. */
  public static final double PLATE_DEPTH = 3.0D;

  /** Count of pipe topology changes per dimension. */
  private static final Map<ResourceKey<Level>, Long> CHANGES = new HashMap<>();

  /**
   * Clamped in the constructor, so it always lies within the range `MachineGrades.Rules.clamp`
   * allows.
   */
  private final int grade;

  /** Cached shapes keyed by the connection bits plus an occupied-face bit
   * per part face, so voxel unions are not rebuilt on every query. */
  private final VoxelShape[] shapes = new VoxelShape[1 << Direction.values().length
      + Direction.values().length];

  /**
   * Built once in the static block below, one plate per face, and shared by every pipe instance.
   */
  private static final Map<Direction, VoxelShape> PLATES = new HashMap<>();

  static {
    for (Direction face : Direction.values()) {
      PLATES.put(face, plate(face));
    }
  }

  public ItemPipeBlock(BlockBehaviour.Properties properties, int grade) {
    // The raw, unclamped `grade` reaches `ImmortalBlocks.guarded`; only the stored field is
    // clamped.
    super(APOTHEM, ImmortalBlocks.guarded(properties, grade));
    this.grade = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    // Default to no arms on any side.
    BlockState none = this.f_49792_.m_61090_();
    // Every side property is set false, so a freshly placed default state has no arms until
    // `m_5573_` computes them.
    for (BooleanProperty side : f_55154_.values()) {
      none = none.m_61124_(side, false);
    }
    this.m_49959_(none);
  }

  public int grade() {
    return grade;
  }

  private static VoxelShape plate(Direction face) {
    double lo = PLATE_FROM;
    double hi = PLATE_TO;
    double d = PLATE_DEPTH;
    // Coordinates are in pixels from 0 to 16. Example: NORTH gives x and y from 3 to 13 and z from
    // 0 to 3, a plate against the north face.
    return switch (face) {
      case NORTH -> Block.m_49796_(lo, lo, 0.0D, hi, hi, d);
      case SOUTH -> Block.m_49796_(lo, lo, 16.0D - d, hi, hi, 16.0D);
      case WEST -> Block.m_49796_(0.0D, lo, lo, d, hi, hi);
      case EAST -> Block.m_49796_(16.0D - d, lo, lo, 16.0D, hi, hi);
      case DOWN -> Block.m_49796_(lo, 0.0D, lo, hi, d, hi);
      case UP -> Block.m_49796_(lo, 16.0D - d, lo, hi, 16.0D, hi);
    };
  }

  @Override
  protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
    builder.m_61104_(f_55148_, f_55149_, f_55150_, f_55151_, f_55152_, f_55153_);
  }

  /** Counts a pipe topology change in the level's dimension, server side
   * only. */
  public static void changed(LevelAccessor level) {
    // Null and client-side levels are ignored, so the counters only advance on the server.
    if (level == null || level.m_5776_()) {
      return;
    }
    if (level instanceof Level world) {
      // The first change in a dimension stores 1, and later changes add 1 each.
      CHANGES.merge(world.m_46472_(), 1L, Long::sum);
    }
  }

  /** The current route revision for a level. */
  public static long changedAt(Level level) {
    // A null level, or a dimension with no recorded change, reads as 0.
    return level == null ? 0L : CHANGES.getOrDefault(level.m_46472_(), 0L);
  }

  /**
   * Whether the pipe at {@code pos} has an arm toward {@code side}: another
   * pipe is there, or a part on that face has an item inventory beyond it.
   */
  public static boolean joins(BlockGetter level, BlockPos pos, Direction side) {
    BlockPos other = pos.m_121945_(side);
    // A neighbouring pipe wins outright; a part is only looked for when the neighbour is not a
    // pipe.
    boolean pipe = level.m_8055_(other).m_60734_() instanceof ItemPipeBlock;
    boolean part = !pipe && level.m_7702_(pos) instanceof ItemPipeBlockEntity own
        && own.part(side) != null;
    // The neighbour is asked about its face turned back toward this pipe, which matches what
    // `offeredBy` expects.
    return WireRules.armToward(pipe, pipe, pipe, part
        && ItemLinks.offeredBy(level.m_7702_(other), side.m_122424_()));
  }

  /** Recompute every attachment bit from the current world. */
  public BlockState joinedState(BlockGetter level, BlockPos pos) {
    // Starts from the default state so every side is written fresh, with none carried over from
    // the old state.
    BlockState state = this.m_49966_();
    for (Direction side : Direction.values()) {
      state = state.m_61124_(f_55154_.get(side), joins(level, pos, side));
    }
    return state;
  }

  @Override
  public BlockState m_5573_(BlockPlaceContext context) {
    return this.joinedState(context.m_43725_(), context.m_8083_());
  }

  @Override
  public BlockState m_7417_(BlockState state, Direction side, BlockState neighbour,
      LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
    // Only the side that changed is recomputed, and the topology counter is not bumped on this
    // path; `m_6861_` does that.
    return state.m_61124_(f_55154_.get(side), joins(level, pos, side));
  }

  @Override
  public void m_6861_(BlockState state, Level level, BlockPos pos, Block block,
      BlockPos from, boolean moving) {
    super.m_6861_(state, level, pos, block, from, moving);
    if (level.m_5776_()) {
      return;
    }
    // Block states are shared canonical instances, so identity comparison detects a change of any
    // arm.
    BlockState joined = joinedState(level, pos);
    if (joined != state) {
      level.m_7731_(pos, joined, 3);
      changed(level);
    }
  }

  @Override
  public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // One bit per installed part, indexed by the face's index.
    int parts = 0;
    if (level.m_7702_(pos) instanceof ItemPipeBlockEntity pipe && pipe.hasParts()) {
      for (Direction face : Direction.values()) {
        if (pipe.part(face) != null) {
          parts |= 1 << face.m_122411_();
        }
      }
    }
    // Arm bits fill the low six bits and part bits the next six. Because `+` binds tighter than
    // `<<`, the array has 1 << 12 = 4096 slots. Example: a lone part on face index 1 gives parts =
    // 2, adding 2 << 6 = 128 to the key.
    int key = this.m_55174_(state) | (parts << Direction.values().length);
    VoxelShape shape = shapes[key];
    if (shape == null) {
      // On a cache miss, the base shape from `super` is combined with the plate of each part;
      // later queries with the same key reuse it.
      shape = super.m_5940_(state, level, pos, context);
      for (Direction face : Direction.values()) {
        if ((parts & (1 << face.m_122411_())) != 0) {
          // Add the plate of each installed part.
          shape = Shapes.m_83110_(shape, PLATES.get(face));
        }
      }
      shapes[key] = shape;
    }
    return shape;
  }

  @Override
  public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
    super.m_6807_(state, level, pos, old, moving);
    // Counts only when a different block is replaced, not when this pipe merely changes state.
    if (!old.m_60713_(state.m_60734_())) {
      changed(level);
    }
  }

  @Override
  public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState now, boolean moving) {
    if (!state.m_60713_(now.m_60734_())) {
      // Contents are dropped before `super` runs, while the block entity can still be looked up.
      if (level.m_7702_(pos) instanceof ItemPipeBlockEntity pipe) {
        pipe.dropAll();
      }
      changed(level);
    }
    super.m_6810_(state, level, pos, now, moving);
  }

  /** The block face the hit point lies toward, by its largest offset from the
   * block centre. */
  static Direction faceAt(BlockPos pos, Vec3 hit) {
    // Offsets from the block centre fall between -0.5 and 0.5. On ties, x wins over y and y over
    // z.
    double x = hit.f_82479_ - pos.m_123341_() - 0.5D;
    double y = hit.f_82480_ - pos.m_123342_() - 0.5D;
    double z = hit.f_82481_ - pos.m_123343_() - 0.5D;
    double ax = Math.abs(x);
    double ay = Math.abs(y);
    double az = Math.abs(z);
    if (ax >= ay && ax >= az) {
      return x >= 0 ? Direction.EAST : Direction.WEST;
    }
    if (ay >= az) {
      return y >= 0 ? Direction.UP : Direction.DOWN;
    }
    return z >= 0 ? Direction.SOUTH : Direction.NORTH;
  }

  /**
   * Pick the precise face if it has a part, otherwise the nearest occupied
   * part centre.
   */
  static Direction partAt(ItemPipeBlockEntity pipe, BlockPos pos, Vec3 hit) {
    Direction struck = faceAt(pos, hit);
    if (pipe.part(struck) != null) {
      return struck;
    }
    // Stays null when the pipe has no parts at all, which makes the caller pass.
    Direction best = null;
    double nearest = Double.MAX_VALUE;
    for (Direction face : Direction.values()) {
      if (pipe.part(face) == null) {
        continue;
      }
      Vec3 centre = Vec3.m_82512_(pos).m_82520_(
          face.m_122429_() * 0.5D, face.m_122430_() * 0.5D, face.m_122431_() * 0.5D);
      // The squared distance to each occupied face's centre point; the smallest wins. Example: a
      // hit near the top edge with parts only on UP and NORTH picks UP.
      double distance = centre.m_82557_(hit);
      if (distance < nearest) {
        nearest = distance;
        best = face;
      }
    }
    return best;
  }

  @Override
  public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
      InteractionHand hand, BlockHitResult hit) {
    // Part and block items are left to their own placement.
    ItemStack held = player.m_21120_(hand);
    // Parts and blocks held in hand pass through, so they can be placed against the pipe instead
    // of opening a part.
    if (held.m_41720_() instanceof PipePartItem || held.m_41720_() instanceof BlockItem) {
      return InteractionResult.PASS;
    }
    if (!(level.m_7702_(pos) instanceof ItemPipeBlockEntity pipe) || !pipe.hasParts()) {
      return InteractionResult.PASS;
    }
    Direction face = partAt(pipe, pos, hit.m_82450_());
    if (face == null) {
      return InteractionResult.PASS;
    }
    // The client reports success without acting, and all changes happen on the server.
    if (level.m_5776_()) {
      return InteractionResult.SUCCESS;
    }
    if (player.m_36341_()) {
      // Taking a part requires an empty hand; with anything held, the call passes rather than
      // opening the menu.
      if (!held.m_41619_()) {
        // Taking a part back needs an empty hand.
        return InteractionResult.PASS;
      }
      // Give the part back to the player, dropping what does not fit.
      for (ItemStack drop : ItemPipeBlockEntity.asItems(pipe.takePart(face))) {
        // Any stack the inventory will not accept is dropped at the player instead of being lost.
        if (!player.m_150109_().m_36054_(drop)) {
          player.m_36176_(drop, false);
        }
      }
      return InteractionResult.CONSUME;
    }
    if (player instanceof ServerPlayer server) {
      // The menu opens only for a `ServerPlayer`; other players still get CONSUME.
      PipePartMenu.open(server, pipe, face);
    }
    return InteractionResult.CONSUME;
  }

  @Override
  public BlockEntity m_142194_(BlockPos pos, BlockState state) {
    return new ItemPipeBlockEntity(pos, state);
  }

  @Override
  public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
      BlockEntityType<T> type) {
    // Ticks run only on the server and only for the registered pipe type, and the cast below
    // relies on that type check.
    if (level.m_5776_() || type != BlackTechLogistics.PIPE_TYPE.get()) {
      return null;
    }
    return (tickLevel, tickPos, tickState, entity) -> ItemPipeBlockEntity.serverTick(tickLevel,
        tickPos, tickState, (ItemPipeBlockEntity) entity);
  }
}
