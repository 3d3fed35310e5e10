/*
 * Drives the production-line machines through a shared booted game and checks their observable
 * results: a crusher charged to 2000 energy turns one ore into two raw items, a recipe above the
 * machine's grade leaves a status code, multiblock works form and break as their shape is filled
 * or emptied, an output port hands items to the machine beside it, stage lines parse from
 * tab-separated text, and the target button and slot hint behave per machine. The single game and
 * level are created once for the class, so each test works at its own coordinates.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.MachineScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Boot;

class LinesTest {
    static Boot game;
    static ServerLevel level;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
    }

    static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    /**
     * Sets the block's default state at pos, then reads back the block entity there and casts it
     * to kind; a block whose entity is not of that class fails here with a ClassCastException.
     */
    static <T> T placed(BlockPos pos, Block block, Class<T> kind) {
        level.m_46597_(pos, block.m_49966_());
        return kind.cast(level.m_7702_(pos));
    }

    @Test
    void crusherRunsABatch() {
        LineMachineBlockEntity crusher = placed(new BlockPos(0, 64, 0),
                BlackTechLines.SINGLE_BLOCKS.get("crusher").get(0).get(), LineMachineBlockEntity.class);
        IEnergyStorage energy = crusher.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElseThrow();
        // Each pass tops the store up by the shortfall and ticks once, so the loop ends as soon as
        // 2000 is held, or after 400 ticks if the machine never accepts enough.
        for (int i = 0; i < 400 && energy.getEnergyStored() < 2000; i++) {
            energy.receiveEnergy(2000 - energy.getEnergyStored(), false);
            game.tick(1);
        }
        assertEquals(2000, energy.getEnergyStored());
        crusher.input().setStackInSlot(0, new ItemStack(item("minecraft:iron_ore")));
        // After 50 ticks the output is still empty, and by 100 ticks one ore has become two raw
        // iron with the store at 0, so a batch ends between tick 51 and tick 100 and uses all 2000
        // units charged above.
        game.tick(50);
        assertEquals(701, crusher.statusNow());
        assertTrue(crusher.output().getStackInSlot(0).m_41619_());
        game.tick(50);
        ItemStack out = crusher.output().getStackInSlot(0);
        assertEquals(item("minecraft:raw_iron"), out.m_41720_());
        assertEquals(2, out.m_41613_());
        assertEquals(0, energy.getEnergyStored());
    }

    @Test
    void recipeAboveTheMachineGradeIsRefused() {
        LineMachineBlockEntity furnace = placed(new BlockPos(4, 64, 0),
                BlackTechLines.SINGLE_BLOCKS.get("induction_furnace").get(0).get(), LineMachineBlockEntity.class);
        furnace.input().setStackInSlot(0, new ItemStack(item("minecraft:iron_ingot")));
        game.tick(1);
        assertEquals(705, furnace.statusNow());
    }

    /** Builds a works formation of a kind around a controller facing north; ports stand where {@code portAt}. */
    static WorksControllerBlockEntity works(String kind, BlockPos at, WorksRules.Place portAt) {
        WorksControllerBlockEntity controller = placed(at, BlackTechLines.WORKS_BLOCKS.get(kind).get(),
                WorksControllerBlockEntity.class);
        // Each place in the kind's shape picks its block from its character; with portAt null no
        // place equals it, so every '#' becomes plain casing.
        for (WorksRules.Place place : WorksRules.places(WorksRules.shape(kind))) {
            Block block = switch (place.asks()) {
                case '#' -> place.equals(portAt) ? BlackTechLines.WORKS_PORT.get() : BlackTechLines.WORKS_CASING.get();
                case 'K' -> BlackTechDecor.COILED_MACHINE_CASING.get();
                case 'V' -> BlackTechDecor.VENTED_MACHINE_CASING.get();
                // Any other character writes Blocks.f_50016_ to that cell, so the cell's content
                // follows the shape as well.
                default -> Blocks.f_50016_;
            };
            level.m_46597_(Works.at(at, Direction.NORTH, place), block.m_49966_());
        }
        return controller;
    }

    @Test
    void arcFurnaceFormsAndBreaks() {
        BlockPos at = new BlockPos(20, 64, 0);
        WorksControllerBlockEntity controller = works("arc_furnace", at, null);
        // The 20 ticks give the controller time to check its formation before whole() is read.
        game.tick(20);
        assertTrue(controller.whole());
        assertTrue(controller.statusNow() != 706);
        // Clearing the first place of the shape is enough to break the formation and bring the
        // status to 706.
        BlockPos casing = Works.at(at, Direction.NORTH, WorksRules.places(WorksRules.ARC_FURNACE).get(0));
        level.m_46597_(casing, Blocks.f_50016_.m_49966_());
        game.tick(20);
        assertFalse(controller.whole());
        assertEquals(706, controller.statusNow());
    }

    @Test
    void outPortHandsTheOutputOn() {
        BlockPos at = new BlockPos(40, 64, 0);
        WorksRules.Place portAt = WorksRules.places(WorksRules.BLAST_FURNACE).get(0);
        // The port is put on the first place of the blast furnace shape, one layer down (up() is
        // -1); if the shape's order changes, the port moves with it.
        assertEquals(-1, portAt.up());
        WorksControllerBlockEntity controller = works("blast_furnace", at, portAt);
        BlockPos port = Works.at(at, Direction.NORTH, portAt);
        // Reads the port's current state and writes it back with OUT set to true, so this port
        // sends items out.
        level.m_46597_(port, level.m_8055_(port).m_61124_(WorksPortBlock.OUT, true));
        LineMachineBlockEntity below = placed(port.m_7495_(),
                BlackTechLines.SINGLE_BLOCKS.get("induction_furnace").get(1).get(), LineMachineBlockEntity.class);
        game.tick(20);
        assertTrue(controller.whole());
        controller.output().setStackInSlot(0, new ItemStack(item("minecraft:iron_ingot"), 3));
        // Eight ticks are enough for all three ingots to leave the controller's output and arrive
        // in the tier-1 induction furnace placed at port.m_7495_().
        game.tick(8);
        assertTrue(controller.output().getStackInSlot(0).m_41619_());
        assertEquals(item("minecraft:iron_ingot"), below.chargeStacks().get(0).m_41720_());
    }

    @Test
    void stageItemsComeFromTheTable() {
        // A line is "I", the input stage, the output stage and a hex colour, split by tabs;
        // "FF8800" gives 0xFF8800, a leading '#' gives null and an empty colour field also gives
        // null.
        assertEquals(new BlackTechLines.Stage("ore", "dust", 0xFF8800), BlackTechLines.parse("I\tore\tdust\tFF8800"));
        assertNull(BlackTechLines.parse("# I\tore\tdust\tFF8800"));
        assertNull(BlackTechLines.parse("I\ta\tb\t"));
        assertEquals(0xC9A58A, BlackTechLines.colourOf(item("teldavo_black_tech:crushed_iron")));
    }

    @Test
    void targetButtonCyclesTheRecipes() {
        LineMachineBlockEntity crusher = placed(new BlockPos(8, 64, 0),
                BlackTechLines.SINGLE_BLOCKS.get("crusher").get(0).get(), LineMachineBlockEntity.class);
        // Opens the machine's menu directly with container id 1 and the player's inventory.
        LineMenu menu = (LineMenu) crusher.m_7208_(1, game.player().m_150109_(), game.player());
        // The first press returns true and picks a target, the second picks a different one, and
        // the third returns to the first, so for the crusher the button cycles between two
        // recipes; the recipes are compared by their ids.
        assertTrue(menu.m_6366_(game.player(), LineMenu.TARGET_BUTTON));
        LineRecipe first = crusher.targetRecipe();
        menu.m_6366_(game.player(), LineMenu.TARGET_BUTTON);
        LineRecipe second = crusher.targetRecipe();
        assertTrue(first != null && second != null && first != second);
        menu.m_6366_(game.player(), LineMenu.TARGET_BUTTON);
        assertEquals(first.m_6423_(), crusher.targetRecipe().m_6423_());
    }

    @Test
    void eachLineMachineKindHintsWhatItsOwnSlotTakes() {
        List<String> hints = new ArrayList<>();
        for (String kind : List.of("crusher", "roasting_kiln")) {
            // Kinds sit at x 20 and x 24, since hints grows by one entry per kind.
            BlockPos pos = new BlockPos(hints.size() * 4 + 20, 64, 0);
            level.m_46597_(pos, BlackTechLines.SINGLE_BLOCKS.get(kind).get(0).get().m_49966_());
            // The player stands half a block in on x and 1.5 blocks back on z at height 65, so
            // that the click from useBlock reaches the block.
            game.player().m_6034_(pos.m_123341_() + 0.5, 65, pos.m_123343_() - 1.5);
            PlayerHands.useBlock(game.player(), pos, false);
            // 200 ticks give the client time to open the machine screen before it is read.
            game.tick(200);
            MachineScreen screen = assertInstanceOf(MachineScreen.class, game.minecraft().f_91080_);
            List<String> said = new ArrayList<>();
            // The anonymous GuiGraphics records the text of each component passed to m_280557_
            // instead of drawing it, and the mouse is placed one pixel inside the machine slot, so
            // only that slot's hint is collected.
            screen.m_88315_(new GuiGraphics(game.minecraft(), game.minecraft().m_91269_().m_110104_()) {
                @Override
                public void m_280557_(Font font, Component text, int x, int y) {
                    said.add(text.getString());
                }
            }, screen.getGuiLeft() + MachineMenu.MACHINE_SLOT_X + 1, screen.getGuiTop() + MachineMenu.MACHINE_SLOT_Y + 1, 0f);
            // Exactly one line must come out for each kind; the kind name is given as the failure
            // message.
            assertEquals(1, said.size(), kind);
            hints.add(said.get(0));
            // The screen is closed and a tick passes before the next kind opens its own window.
            game.player().m_6915_();
            game.tick(1);
        }
        assertNotEquals(hints.get(0), hints.get(1));
    }
}
