/*
 * Defines a turbine valve block that carries the WORKING flag, reports turbine kind 3 and creates
 * a TurbineValveBlockEntity for each placement. The ticker forwards ticks to the entity's
 * serverTick. Use either routes a spirit-turbine image-switch gesture to ImageSwitch or opens the
 * valve entity's screen. Replacement by another block makes the entity hand over and unform before
 * the base removal runs.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/** Turbine valve: turbine part kind 3. */
public class TurbineValveBlock extends Block implements EntityBlock, TurbinePart {

    public TurbineValveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // WORKING starts as FALSE here, so it must also be registered in m_7926_ below.
        m_49959_(f_49792_.m_61090_().m_61124_((Property) MachineBlock.WORKING, Boolean.FALSE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{(Property) MachineBlock.WORKING});
    }

    @Override
    public int turbineKind() {
        // Kind 3 is the number by which this part is told apart from other TurbinePart
        // implementations.
        return 3;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TurbineValveBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker is returned when m_5776_ is true, so serverTick runs only on levels where it
        // is false.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, entity) -> {
            if (entity instanceof TurbineValveBlockEntity valve) {
                valve.serverTick();
            }
        };
    }

    /**
     * The gesture branch needs three tests: ShapeImages must give spirit_turbine as the
     * controller, player.m_36341_() must hold, and ImageSwitch.Rules.toggles must accept the
     * gesture, given m_41619_() of the held stack and whether the turbine found at pos is whole.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Image-switch gesture on a spirit turbine; the click is sent from the client.
        if ("spirit_turbine".equals(ShapeImages.controllerOf(state))
                && player.m_36341_()
                && ImageSwitch.Rules.toggles(
                ImageSwitch.Rules.gesture("spirit_turbine"),
                player.m_21120_(hand).m_41619_(), true,
                Turbines.find(level, pos).whole())) {
            if (level.m_5776_()) {
                ImageSwitch.click(
                        pos, "spirit_turbine");
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // After the gesture branch, the valve opens its screen only for a ServerPlayer and returns
        // CONSUME, or PASS when no valve entity is at pos.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof TurbineValveBlockEntity valve) {
            if (player instanceof ServerPlayer serverPlayer) {
                NetworkHooks.openScreen(serverPlayer, valve, pos);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // This runs only when the new state is a different block, so state changes such as
        // flipping WORKING leave the entity formed.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof TurbineValveBlockEntity valve) {
                // handOver runs before unform, and both run before super, while the entity can
                // still be found at pos.
                valve.handOver();
                valve.unform();
            }
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
