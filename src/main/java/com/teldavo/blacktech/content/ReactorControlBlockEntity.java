/*
 * Control block for a fusion reactor that gives its menu a 13-value status array and passes
 * allowed control actions to the reactor. When no reactor is found, status reads as thirteen zeros
 * and actions are dropped.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public class ReactorControlBlockEntity extends FusionPortBlockEntity implements MenuProvider {

    public ReactorControlBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechFusion.CONTROL_TYPE.get(), pos, state);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.teldavo_black_tech.reactor_control");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new ReactorControlMenu(id, inventory, this);
    }

    long[] status() {
        BallReactor reactor = reactor();
        // Thirteen zeros when there is no reactor, matching the size the menu expects.
        return reactor == null ? new long[13] : reactor.status();
    }

    void act(int action) {
        BallReactor reactor = reactor();
        // Only ids ReactorStatus.action accepts reach the reactor, and only when one is present.
        if (reactor != null && ReactorStatus.action(action)) reactor.control(action);
    }
}
