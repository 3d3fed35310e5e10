/*
 * Defines the holo projector block: a fixed low shape, a click handler that routes clicks through
 * joined projectors, and a removal hook that reports to HoloJoin. On a click, a non-leading
 * projector re-runs the whole handler at its lead's position when HoloJoin finds a leading
 * projector there. The leading projector then takes a spirit item for its helper, and a projector
 * with no baseline takes one. Every other click falls to MachineBlock. Removal checks whether the
 * block type really changed before calling the parent, then notifies HoloJoin only on a server
 * level.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The holo projector block. Projectors joined together are run by one lead
 * block; the rest pass a click on to it.
 */
public class HoloProjectorBlock extends MachineBlock {

    /** How high the block stands, in pixels. */
    public static final int HEIGHT_PIXELS = 10;

    /**
     * Built once and shared by every state and position: it spans the full footprint in x and z
     * and 10 of 16 pixels in height.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, HEIGHT_PIXELS, 16.0);

    public HoloProjectorBlock(BlockBehaviour.Properties properties, int grade) {
        // Hands the block-entity constructor and the grade to MachineBlock; the menu later reads
        // the grade back through grade().
        super(properties, HoloProjectorBlockEntity::new, grade);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        // A block that does not lead hands the click on to the block that does.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof HoloProjectorBlockEntity projector
                && !projector.leads()) {
            BlockPos lead = projector.lead();
            HoloProjectorBlockEntity lead_machine = HoloJoin.at(level, lead);
            // The recursive call runs the whole method again with the lead's own state and
            // position, so the lead's spirit, baseline and parent handling apply. The recursion
            // stops there because the lead's projector leads and skips this branch. A stored lead
            // that no longer leads falls through to this block's own handling.
            if (lead_machine != null && lead_machine.leads())
                return m_6227_(level.m_8055_(lead), level, lead, player, hand, hit);
        }
        // A spirit in hand goes to the leading projector's helper, if it holds none yet.
        if (level.m_7702_(pos) instanceof HoloProjectorBlockEntity leading
                && leading.leads() && HoloHelper.isSpirit(player.m_21120_(hand))
                && !leading.helper().holds()) {
            // Only the branch with m_5776_ false stores the spirit, but both sides return here, so
            // neither goes on to the baseline or parent handling.
            if (!level.m_5776_())
                leading.setSpirit(player, player.m_21120_(hand));
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Right-clicking a projector that has no baseline yet takes one.
        if (!level.m_5776_() && player instanceof ServerPlayer && !player.m_36341_()
                && level.m_7702_(pos) instanceof HoloProjectorBlockEntity unbased && !unbased.based()) {
            // takeBaseline's result goes straight to tellBaseline for the clicking player; when
            // m_36341_ is true this branch is skipped and the click reaches the parent.
            unbased.tellBaseline(player, unbased.takeBaseline());
            // Returning before super means the MachineBlock handling does not also run for this
            // click.
            return InteractionResult.CONSUME;
        }
        return super.m_6227_(state, level, pos, player, hand, hit);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState new_state, boolean moved) {
        // Worked out from the old and new states before the parent runs. It stays false when only
        // the state of the same block changes, so HoloJoin hears only of real replacement.
        boolean gone = !state.m_60713_(new_state.m_60734_());
        super.m_6810_(state, level, pos, new_state, moved);
        if (gone && level instanceof ServerLevel server)
            HoloJoin.after(server, pos);
    }
}
