/*
 * Checks that every menu type the mod registers has a client screen, then uses a condenser block
 * and expects the client to show a CondenserScreen after one tick.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.CondenserScreen;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.RegistryObject;
import standin.Boot;

class MachineMenusTest {
    private static Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    @Test
    void everyMachineMenuHasAScreenAndACondenserOpensItsOwn() {
        // Each menu's id is the failure message, so a menu type without a screen names itself.
        for (RegistryObject<MenuType<?>> menu : BlackTechMenus.MENUS.getEntries()) {
            assertTrue(MenuScreens.registered().containsKey(menu.get()), menu.getId().toString());
        }
        BlockPos pos = new BlockPos(0, 64, 0);
        game.level().m_46597_(pos, BlackTechBlocks.CONDENSER.get().m_49966_());
        // The player stands above the condenser at 0, 64, 0 when it uses the block.
        game.player().m_7678_(0.5, 65, 0.5, 0, 0);
        BlockState state = game.level().m_8055_(pos);
        state.m_60734_().m_6227_(state, game.level(), pos, game.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // One tick runs between the use and the check of the client's current screen.
        game.tick(1);
        assertInstanceOf(CondenserScreen.class, game.minecraft().f_91080_);
        game.player().m_6915_();
    }
}
