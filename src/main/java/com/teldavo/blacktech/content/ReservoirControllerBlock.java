/*
 * Block half of the qi reservoir controller. Its block state carries a facing and a formed flag;
 * it creates the controller block entity and ticks it only on the server. Right-click either
 * passes an image-toggle gesture to ImageSwitch or, on the server, opens the controller's menu.
 * When the controller is replaced by a different block, the entity is told to unform.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * The controller block of a qi reservoir.
 *
 * <p>Its block entity scans the shell around it and forms the reservoir; the
 * {@code formed} state lights its face. Right-clicking opens the reservoir's
 * readout, or toggles its image with the matching gesture.
 */
public class ReservoirControllerBlock extends Block implements EntityBlock, ReservoirPart {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty FORMED = BooleanProperty.m_61465_("formed");

    public ReservoirControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north and is unformed. The entity switches FORMED on only after
        // a successful shell scan.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH).m_61124_(FORMED, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here; otherwise setting them on any state of this
        // block would fail.
        builder.m_61104_(FACING, FORMED);
    }

    @Override
    public int formationKind() { return 5; }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement sets only FACING from the placing context. FORMED keeps its default false.
        return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Rotation and mirroring move only FACING and leave FORMED as it was.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ReservoirControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so serverTick only runs server-side. The instanceof
        // check ignores any other block entity found at the position.
        if (level.m_5776_()) return null;
        return (lvl, pos, st, entity) -> {
            if (entity instanceof ReservoirControllerBlockEntity controller) controller.serverTick();
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The image toggle is checked first and takes priority over opening the menu. The click is
        // sent only from the client, and each side returns its own result from m_19078_.
        if (ImageSwitch.Rules.toggles(ImageSwitch.Rules.gesture("qi_reservoir"), player.m_21120_(hand).m_41619_(), player.m_36341_(), state.m_61143_(FORMED))) {
            if (level.m_5776_()) ImageSwitch.click(pos, "qi_reservoir");
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // The client returns success without opening anything. The server opens the menu with the
        // controller as provider and its position passed along to the client.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof ReservoirControllerBlockEntity controller)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) {
            NetworkHooks.openScreen(serverPlayer, controller, pos);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // When the controller is replaced by another block, the reservoir unforms.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof ReservoirControllerBlockEntity controller) {
            controller.unform();
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
