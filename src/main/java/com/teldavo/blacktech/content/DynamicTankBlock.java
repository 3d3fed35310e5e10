/*
 * Defines one block of a dynamic tank, with an outlet flag in its state. Only outlet blocks on the
 * server get a ticker for their DynamicTankBlockEntity. Using the block sends held items to its
 * fluid handler; with an empty hand, sneaking toggles the outlet, and otherwise the tank reports
 * to the player. Placing or removing the block tells Tanks the layout changed, and a player
 * breaking it first pours its contents into the rest.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.fluids.FluidUtil;

/**
 * One block of a dynamic tank. An <b>outlet</b> block ticks its block entity on the
 * server; a plain block does not. Using it with an empty hand while sneaking toggles the
 * outlet, otherwise the tank reports itself to the player.
 */
public class DynamicTankBlock extends Block implements EntityBlock {

    /** Whether this block is an outlet, whose block entity ticks on the server. */
    public static final BooleanProperty OUTLET = BooleanProperty.m_61465_("outlet");

    /**
     * Both are stored as passed; grade also shapes the properties through ImmortalBlocks.guarded.
     */
    private final int kind;
    private final int grade;

    public DynamicTankBlock(BlockBehaviour.Properties properties, int kind, int grade) {
        super(ImmortalBlocks.guarded(properties, grade));
        this.kind = kind;
        this.grade = grade;
        // New blocks start as plain blocks, not outlets.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(OUTLET, false));
    }

    public int kind() {
        return this.kind;
    }

    public int grade() {
        return this.grade;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(OUTLET);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DynamicTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels, plain blocks, an unregistered tank type and any other block entity type
        // all get no ticker, which keeps the cast below valid.
        if (level.m_5776_() || !state.m_61143_(OUTLET)
                || !BlackTechTanks.TANK_TYPE.isPresent() || type != BlackTechTanks.TANK_TYPE.get()) {
            return null;
        }
        return (world, pos, blockState, entity) -> ((DynamicTankBlockEntity) entity).serverTick();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // A held item goes to the tank's fluid handler.
        ItemStack held = player.m_21120_(hand);
        if (!held.m_41619_()) {
            // If the fluid handler takes no action, PASS is returned so the item's own use can
            // run.
            if (FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.m_82434_())) {
                return InteractionResult.m_19078_(level.m_5776_());
            }
            return InteractionResult.PASS;
        }
        // The client answers SUCCESS without acting; the toggle and the report run on the server
        // only.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        if (level.m_7702_(pos) instanceof DynamicTankBlockEntity tank) {
            if (player.m_6144_()) {
                // Sneaking toggles between a plain block and an outlet.
                boolean outlet = !state.m_61143_(OUTLET);
                // The new OUTLET value is what m_142354_ reads when it chooses a ticker.
                level.m_7731_(pos, state.m_61124_(OUTLET, outlet), 3);
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech"
                                + (outlet ? ".tank.outlet" : ".tank.block")),
                        true);
                return InteractionResult.CONSUME;
            }
            tank.tell(player);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Before a player breaks this block, its tank pours into the rest.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof DynamicTankBlockEntity tank) {
            // Runs on the server only, and before super handles the break.
            tank.pourIntoRest();
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.m_6807_(state, level, pos, old, moved);
        // Toggling OUTLET keeps the same block, so neither this nor m_6810_ notifies Tanks; only
        // real placement or removal does.
        if (!old.m_60713_(state.m_60734_())) {
            Tanks.changed(level);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        if (!state.m_60713_(next.m_60734_())) {
            Tanks.changed(level);
        }
        super.m_6810_(state, level, pos, next, moved);
    }
}
