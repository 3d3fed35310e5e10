/*
 * A wall, floor or ceiling switch with a boolean powered state. Using it on the server flips that
 * state, plays a click sound, updates neighbours and flips the switch's qi links through QiLinks.
 * Breaking it drops the switch from QiLinks and, if it was on, updates neighbours once more. The
 * button flag only chooses the hit box and the sound; both kinds toggle the same way.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A lever or button that gives a redstone signal and flips its qi links. */
public class QiSwitchBlock extends FaceAttachedHorizontalDirectionalBlock {

    /**
     * On/off state: flipped on use and read by both signal methods.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    // Boxes in sixteenths: minX, minY, minZ, maxX, maxY, maxZ.
    static final int[] LEVER_BOX = {5, 0, 4, 11, 6, 12};
    static final int[] BUTTON_BOX = {5, 0, 6, 11, 2, 10};

    /**
     * Strength both signal methods give while powered; they give 0 when off.
     */
    static final int SIGNAL = 15;

    /**
     * Fixed at construction; picks BUTTON_BOX or LEVER_BOX and the sound set.
     */
    private final boolean button;

    public QiSwitchBlock(BlockBehaviour.Properties properties, boolean button) {
        super(properties);
        this.button = button;
        // Starts on a wall, facing NORTH and off; every property set here must be one of those
        // registered in m_7926_.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(f_53179_, AttachFace.WALL)
                .m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registers the three properties the constructor's default state and shape() read.
        builder.m_61104_(f_53179_, f_54117_, POWERED);
    }

    private static VoxelShape shape(int[] box, AttachFace face, Direction facing) {
        int[] drawn = box;
        if (face != AttachFace.WALL && facing.m_122434_() == Direction.Axis.X) {
            // Floor and ceiling boxes are drawn along Z; swap X and Z when facing along X.
            drawn = new int[] {box[2], box[1], box[0], box[5], box[4], box[3]};
        }
        // Floor boxes get turn 1, ceiling boxes turn 0 and wall boxes take the facing's m_122411_
        // value. For example, a floor lever facing east has its box swapped from {5,0,4,11,6,12}
        // to {4,0,5,12,6,11}, and that box is then passed to HallRules.turnBox with turn 1.
        int turn = face == AttachFace.FLOOR ? 1 : face == AttachFace.CEILING ? 0 : facing.m_122411_();
        int[] turned = HallRules.turnBox(drawn, turn);
        // Builds the shape from the turned values, still in sixteenths.
        return Block.m_49796_(turned[0], turned[1], turned[2], turned[3], turned[4], turned[5]);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline follows the state's face and facing, so it changes whenever the switch is
        // placed another way.
        return shape(button ? BUTTON_BOX : LEVER_BOX, state.m_61143_(f_53179_), state.m_61143_(f_54117_));
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses Shapes.m_83040_ rather than the outline box above, so the two shapes can
        // differ.
        return Shapes.m_83040_();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // When m_5776_ is true it returns SUCCESS before any change, so the flip, sound, updates
        // and link flip happen only on the other side.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        // Toggles POWERED. Everything after this reads the new value from next, not from state.
        BlockState next = state.m_61122_(POWERED);
        boolean on = next.m_61143_(POWERED);
        level.m_7731_(pos, next, 3);
        // A button plays one of two sounds depending on the new state, and a lever always plays
        // the same one. Pitch is 0.6 when turning on and 0.5 when turning off.
        level.m_5594_(null, pos, button
                        ? (on ? SoundEvents.f_12444_ : SoundEvents.f_12443_)
                        : SoundEvents.f_12088_,
                SoundSource.BLOCKS, 0.3F, on ? 0.6F : 0.5F);
        // Runs after the new state is set, so neighbours read the new signal.
        updateNeighbours(next, level, pos);
        if (level instanceof ServerLevel server) {
            // Receives the new on value, so links follow the switch rather than flipping blindly.
            QiLinks.of(server).flip(server, pos, on);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Notifies around the switch itself and around the block on the side opposite m_53200_(state).
     * That neighbour is the only one that gets the strong signal in m_6376_.
     */
    private void updateNeighbours(BlockState state, Level level, BlockPos pos) {
        level.m_46672_(pos, this);
        level.m_46672_(pos.m_121945_(m_53200_(state).m_122424_()), this);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a real removal counts. Moving the switch, or changing state within this same block,
        // skips the cleanup.
        if (!isMoving && !state.m_60713_(newState.m_60734_())) {
            // Only a powered switch is giving a signal, so only then do neighbours need telling
            // that it is gone.
            if (state.m_61143_(POWERED)) {
                updateNeighbours(state, level, pos);
            }
            if (level instanceof ServerLevel server) {
                QiLinks.of(server).dropSwitch(pos);
            }
        }
        // The super call runs in every case, after the cleanup.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // Always true, so the game reads the two signal methods below.
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // While powered, every side gives a weak signal of SIGNAL.
        return state.m_61143_(POWERED) ? SIGNAL : 0;
    }

    @Override
    public int m_6376_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The strong signal goes only in the m_53200_(state) direction; every other side gets 0.
        return state.m_61143_(POWERED) && m_53200_(state) == direction ? SIGNAL : 0;
    }
}
