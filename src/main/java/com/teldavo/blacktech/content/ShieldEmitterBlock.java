/*
 * Defines the shield emitter block: it carries a LIT boolean in its state, creates a
 * ShieldEmitterBlockEntity, and on the server hands every tick to that entity's serverTick. A
 * main-hand use on the server either switches the emitter or steps its radius, then reports the
 * status to the player. The tooltip is built from ShieldRules tables indexed by the stored kind.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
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

/**
 * The shield emitter block. The kind passed at registration, normalised by
 * {@link ShieldRules#kind}, picks the emitter's grade and the energy it runs on.
 *
 * <p>Plain use steps the shield radius up; sneak + use switches the emitter
 * off and back on.</p>
 */
public class ShieldEmitterBlock extends Block implements EntityBlock {

    /** Set while the shield is up. */
    public static final BooleanProperty LIT = BooleanProperty.m_61465_("lit");

    public static final int LIGHT = 10;

    /**
     * The tooltip uses this to index ShieldRules.KINDS, POINTS and CHARGE, so it relies on
     * ShieldRules.kind keeping the value a usable index.
     */
    private final int kind;

    public ShieldEmitterBlock(int kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = ShieldRules.kind(kind);
        // The default state starts with LIT false, so a freshly placed emitter shows unlit until
        // its block entity raises the shield.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, false));
    }

    public int kind() {
        return kind;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be added here, or the default state set in the constructor could not hold it.
        builder.m_61104_(LIT);
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand acts; an off-hand use passes, so one click is not handled twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything; all state changes happen on the
        // server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // With no emitter entity at the position nothing changes, but the use is still consumed.
        if (level.m_7702_(pos) instanceof ShieldEmitterBlockEntity emitter) {
            // Sneaking switches the emitter; a plain use widens it. The status message follows in
            // both cases.
            if (player.m_6144_()) {
                emitter.toggle();
            } else {
                emitter.widen();
            }
            emitter.tell(player);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip,
                        TooltipFlag flag) {
        String key = "tooltip.teldavo_black_tech.shield_emitter.";
        tooltip.add(Component.m_237115_(key + ShieldRules.KINDS.get(kind))
                .m_130940_(ChatFormatting.GRAY));
        // The two arguments are the kind's point cap and its charge per step, both from
        // ShieldRules.
        tooltip.add(Component.m_237110_(key + "points",
                        new Object[]{ShieldRules.POINTS[kind], ShieldRules.CHARGE[kind]})
                .m_130940_(ChatFormatting.GREEN));

        // The graded line is added only for kinds that ShieldRules.graded accepts.
        if (ShieldRules.graded(kind)) {
            tooltip.add(Component.m_237110_(key + "graded", new Object[]{10})
                    .m_130940_(ChatFormatting.GOLD));
        }
        tooltip.add(Component.m_237115_(key + "use").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShieldEmitterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, so only the server runs the emitter's logic.
        if (level.m_5776_()) {
            return null;
        }
        return (lvl, pos, st, entity) -> {
            // The ticker is generic over the entity type, so the entity is checked before it is
            // ticked.
            if (entity instanceof ShieldEmitterBlockEntity emitter) {
                emitter.serverTick();
            }
        };
    }
}
