/*
 * Block for a turbine rotor shaft whose state holds the fitted blade count (0 to 2) and a spinning
 * flag, with a block entity attached. Using it with a rotor blade fits one when there is room,
 * taking the item unless a player ability flag exempts them. Sneaking with an empty hand removes
 * one blade and hands it back. Each change happens on the server, plays a sound and shows the new
 * count on the action bar; the client only reports success.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The rotor's shaft, a turbine part that carries up to two rotor blades.
 */
public class RotorShaftBlock extends Block implements EntityBlock, TurbinePart {

    /** How many rotor blades the shaft carries. */
    public static final IntegerProperty BLADES = IntegerProperty.m_61631_("blades", 0, 2);

    /** Whether the rotor is turning. */
    public static final BooleanProperty SPINNING = BooleanProperty.m_61465_("spinning");

    /** A slim column the full height of the block. */
    private static final VoxelShape SHAPE = Block.m_49796_(5.0D, 0.0D, 5.0D, 11.0D, 16.0D, 11.0D);

    public RotorShaftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state: no blades, not spinning.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(BLADES, 0)
                .m_61124_(SPINNING, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting them on the default state above
        // would fail.
        builder.m_61104_(BLADES, SPINNING);
    }

    @Override
    public int turbineKind() {
        return 5;
    }

    /** The rotor blades on it — 0 where the state is not a rotor shaft. */
    public static int blades(BlockState state) {
        // Checks both the block and the property, so any state may be passed; another block reads
        // as 0 rather than throwing.
        return state.m_60734_() instanceof RotorShaftBlock && state.m_61138_(BLADES) ? state.m_61143_(BLADES) : 0;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same thin column is used whatever the blade count.
        return SHAPE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RotorShaftBlockEntity(pos, state);
    }

    /** A blade in hand is set on; sneaking with an empty hand takes one off; a blade on a full shaft only tells the count. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);
        int blades = state.m_61143_(BLADES);
        // Recognising a blade depends on the registry entry being present; without it no held item
        // counts as a blade.
        boolean blade = BlackTechBlocks.ROTOR_BLADE.isPresent() && held.m_150930_(BlackTechBlocks.ROTOR_BLADE.get());

        if (blade && blades < 2) {
            if (level.m_5776_()) return InteractionResult.SUCCESS;
            // Flag 3 both updates neighbours and sends the change to clients.
            level.m_7731_(pos, state.m_61124_(BLADES, blades + 1), 3);
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
            level.m_5594_(null, pos, SoundEvents.f_11677_, SoundSource.BLOCKS, 1.0F, 1.0F);
            // The count is told after the change, so going from 1 to 2 blades shows 2 of 2.
            say(player, blades + 1);
            return InteractionResult.CONSUME;
        }
        if (blade) {
            // A full shaft keeps the held blade and only reports its count of 2.
            if (!level.m_5776_()) say(player, blades);
            return InteractionResult.m_19078_(level.m_5776_());
        }
        // Removal needs an empty hand, sneaking and at least one blade; the registry check guards
        // the get below.
        if (held.m_41619_() && player.m_6144_() && blades > 0 && BlackTechBlocks.ROTOR_BLADE.isPresent()) {
            if (level.m_5776_()) return InteractionResult.SUCCESS;
            level.m_7731_(pos, state.m_61124_(BLADES, blades - 1), 3);
            // Handed to the player, or dropped if the inventory has no room.
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(BlackTechBlocks.ROTOR_BLADE.get()));
            level.m_5594_(null, pos, SoundEvents.f_12016_, SoundSource.BLOCKS, 1.0F, 1.0F);
            say(player, blades - 1);
            return InteractionResult.CONSUME;
        }
        // Anything else passes, so other handling can run.
        return InteractionResult.PASS;
    }

    private static void say(Player player, int blades) {
        // The 2 is the fixed maximum shown beside the count; the true flag puts the message on the
        // action bar.
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech.rotor_shaft.blades",
                blades, 2), true);
    }
}
