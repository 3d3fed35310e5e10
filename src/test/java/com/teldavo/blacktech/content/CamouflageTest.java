/*
 * Tests the looks features driven by the engineer's wrench: a looks menu that sets the wrench's
 * brush, painting and undressing machines with that brush, and a chameleon lens that makes a
 * machine take on the block beside it. Each test boots a new game in boot(), moves the player and
 * puts the wrench in the main hand, so no state carries between tests. lastSaid() reads the
 * translation key of the player's latest message, press() sends a button number with the local
 * player's open menu, and wrenchOn() calls the wrench's first-use hook on a block's upper face.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.CamoWindow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class CamouflageTest {
    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;
    private ItemStack wrench;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        player.m_6034_(2.5, 64, 2.5);
        wrench = new ItemStack(BlackTechWires.ENGINEERS_WRENCH.get());
        player.m_150109_().f_35977_ = 8;
        player.m_21008_(InteractionHand.MAIN_HAND, wrench);
    }

    private String lastSaid() {
        // Throws ClassCastException if the latest message is not translatable, and
        // IndexOutOfBoundsException if the player has no messages yet.
        return ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_();
    }

    private void press(int button) {
        game.minecraft().f_91072_.m_105208_(game.localPlayer().f_36096_.f_38840_, button);
    }

    private void wrenchOn(BlockPos pos) {
        wrench.m_41720_().onItemUseFirst(wrench, new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    @Test
    void theLooksMenuSetsPaintAndWornBlockBrushes() {
        Block casing = BlackTechDecor.MACHINE_CASING.get();
        // The casing sits in slot 30 on the server, and the overseer core in slot 1.
        player.m_150109_().m_6836_(30, new ItemStack(casing));
        game.localPlayer().m_150109_().m_6836_(30, new ItemStack(casing)); // the client's copy the window offers from
        player.m_150109_().m_6836_(1, new ItemStack(BlackTechGrid.OVERSEER_CORE.get()));
        player.m_20260_(true);
        wrench.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertInstanceOf(CamoMenu.class, player.f_36096_);
        // Button 13 sets a paint brush, Brush(1, 3, null), with paint 3 and no block.
        press(13);
        assertEquals(new WrenchItem.Brush(1, 3, null), WrenchItem.brush(wrench));
        assertEquals("message.teldavo_black_tech.looks.brush.paint", lastSaid());
        // The wear button alone leaves the paint brush unchanged, because a wear brush needs a
        // block chosen from the cells.
        press(CamoRules.wearButton(1));
        assertEquals(new WrenchItem.Brush(1, 3, null), WrenchItem.brush(wrench));
        // the window's first block cell (8 + 18 * column, 92 + 18 * row) offers the casing from slot 30
        CamoWindow window = assertInstanceOf(CamoWindow.class, game.minecraft().f_91080_);
        // x 10 and y 100 past the window's corner fall inside column 0, row 0, so the casing is
        // picked and the brush becomes Brush(2, -1, casing).
        window.m_6375_(window.getGuiLeft() + 10, window.getGuiTop() + 100, 0);
        assertEquals(new WrenchItem.Brush(2, -1, casing), WrenchItem.brush(wrench));
        assertEquals("message.teldavo_black_tech.looks.brush.wear", lastSaid());
    }

    @Test
    void aPaintBrushDressesAMachineAndTakesItOffAgain() {
        BlockPos core = new BlockPos(0, 64, 0);
        level.m_46597_(core, BlackTechGrid.OVERSEER_CORE.get().m_49966_());
        MachineBlockEntity machine = (MachineBlockEntity) level.m_7702_(core);
        // The first wrench use with paint 3 dresses the core and saves Paint 3 under
        // Camo.TAG_LOOK; a second use on the same core takes the look off again, back to PLAIN.
        WrenchItem.setBrush(wrench, 1, 3, null);
        wrenchOn(core);
        assertEquals("message.teldavo_black_tech.looks.painted", lastSaid());
        assertEquals(new Camo.Look(3, null), machine.dress().look());
        CompoundTag saved = machine.m_187482_();
        assertEquals(3, saved.m_128469_(Camo.TAG_LOOK).m_128451_("Paint"));
        wrenchOn(core);
        assertEquals("message.teldavo_black_tech.looks.taken_off", lastSaid());
        assertEquals(Camo.Look.PLAIN, machine.dress().look());

        BlockPos crane = new BlockPos(4, 64, 0);
        level.m_46597_(crane, BlackTechConveyors.CRANES.get(0).get().m_49966_());
        // A wear brush used on the first crane is refused with not_whole, and nothing is dressed.
        WrenchItem.setBrush(wrench, 2, -1, BlackTechDecor.MACHINE_CASING.get());
        wrenchOn(crane);
        assertEquals("message.teldavo_black_tech.looks.not_whole", lastSaid());
    }

    @Test
    void aChameleonLensTakesOnTheBlockBeside() {
        BlockPos core = new BlockPos(0, 64, 0);
        // The core faces south and the casing goes beside it, where the lens should copy it from.
        level.m_46597_(core, BlackTechGrid.OVERSEER_CORE.get().m_49966_().m_61124_(FacingMachineBlock.FACING, Direction.SOUTH));
        BlockState casing = BlackTechDecor.MACHINE_CASING.get().m_49966_();
        level.m_46597_(core.m_122012_(), casing);
        MachineBlockEntity machine = (MachineBlockEntity) level.m_7702_(core);
        // The hand is emptied and two lenses are put in slot 3, so the lens is taken from the
        // inventory rather than the hand.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_150109_().m_6836_(3, new ItemStack(BlackTechCamo.CHAMELEON_LENS.get(), 2));
        BlockState state = level.m_8055_(core);
        state.m_60734_().m_6227_(state, level, core, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(core), Direction.UP, core, false));
        // After the block is used, the lens press sent to the server sets the lens and takes one
        // lens from slot 3, leaving 1.
        CamoNetwork.CHANNEL.sendToServer(new CamoNetwork.LensPress(core));
        assertEquals("message.teldavo_black_tech.lens.set", lastSaid());
        assertEquals(1, player.m_150109_().m_8020_(3).m_41613_());
        game.tick(20);
        // Twenty ticks later the dress has adopted the very casing state placed beside the core,
        // checked by identity.
        assertSame(casing, machine.dress().adapted());
        // A second press takes the lens back, returning slot 3 to 2.
        CamoNetwork.CHANNEL.sendToServer(new CamoNetwork.LensPress(core));
        assertEquals("message.teldavo_black_tech.lens.taken", lastSaid());
        assertEquals(2, player.m_150109_().m_8020_(3).m_41613_());
    }
}
