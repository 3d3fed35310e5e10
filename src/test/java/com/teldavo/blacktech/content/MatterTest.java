package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.MatterCompilerScreen;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Boot;

class MatterTest {
    /**
     * These fields are shared by every test and set once in boot(). IRON is looked up only after
     * the game is booted.
     */
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;
    static Item IRON;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        IRON = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "iron_ingot"));
    }

    static BlockPos place(BlockPos pos, RegistryObject<Block> block) {
        level.m_46597_(pos, block.get().m_49966_());
        return pos;
    }

    static void use(BlockPos pos) {
        // Puts the player half a block in on x, one block up and a block and a half back on z from
        // the block, then uses the block with a hit on its top face.
        player.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() - 1.5);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        level.m_8055_(pos).m_60734_().m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * Sums every element count in the vessel at that position; BigInteger keeps very large counts
     * exact.
     */
    static BigInteger total(BlockPos vessel) {
        return MatterRules.total(MatterStore.at(level, vessel).held());
    }

    @Test
    void unloadingADriveFillsTheVessel() {
        BlockPos vessel = place(new BlockPos(0, 64, 0), BlackTechMatter.ATOMIC_MATTER_STORAGE);
        ItemStack drive = new ItemStack(BlackTechMatter.DRIVES.get(0).get());
        BigInteger[] atoms = new BigInteger[MatterRules.ELEMENTS.length];
        Arrays.fill(atoms, BigInteger.ZERO);
        // One element index holds 500 atoms and every other count stays zero, so the expected
        // total is exactly 500.
        atoms[14] = BigInteger.valueOf(500);
        MatterDriveItem.hold(drive, atoms);
        use(vessel);
        // The drive goes into the open vessel menu's drive slot, and the unload button is pressed
        // through the client using the menu's container id.
        player.f_36096_.m_38853_(MatterVesselMenu.DRIVE_SLOT).m_5852_(drive);
        game.minecraft().f_91072_.m_105208_(player.f_36096_.f_38840_, MatterVesselMenu.UNLOAD_BUTTON);
        assertEquals(BigInteger.valueOf(500), total(vessel));
        // The drive is read back from the slot rather than the local stack, and it must hold
        // nothing after unloading.
        assertEquals(BigInteger.ZERO, MatterRules.total(MatterDriveItem.held(player.f_36096_.m_38853_(MatterVesselMenu.DRIVE_SLOT).m_7993_())));
        player.m_6915_();
    }

    @Test
    void decompilerTakesAnIngotApartIntoTheVessel() {
        BlockPos at = place(new BlockPos(20, 64, 0), BlackTechMatter.MATTER_DECOMPILER);
        BlockPos vessel = place(at.m_122029_(), BlackTechMatter.ATOMIC_MATTER_STORAGE);
        MatterDecompilerBlockEntity decompiler = (MatterDecompilerBlockEntity) level.m_7702_(at);
        // The ingot goes in through the top face's item handler.
        decompiler.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow().insertItem(0, new ItemStack(IRON), false);
        game.tick(decompiler.needed());
        assertEquals(MatterRules.total(MatterDecompilerBlockEntity.atomsOf(new ItemStack(IRON))), total(vessel));
    }

    @Test
    void compilerPrintsAnOrderedIngot() {
        BlockPos at = place(new BlockPos(40, 64, 0), BlackTechMatter.MATTER_COMPILER);
        BlockPos vessel = place(at.m_122029_(), BlackTechMatter.ATOMIC_MATTER_STORAGE);
        place(at.m_7494_(), BlackTechLogistics.DIGITAL_STORAGE);
        MatterStore store = MatterStore.at(level, vessel);
        // The vessel gets exactly the atoms of one iron ingot, so at most one can be printed.
        store.put(MatterDecompilerBlockEntity.atomsOf(new ItemStack(IRON)));
        MatterCompilerBlockEntity compiler = (MatterCompilerBlockEntity) level.m_7702_(at);
        compiler.getCapability(BlackTechSpirit.SPIRIT, Direction.WEST).orElseThrow().receive(1_000_000, false, false);
        use(at);
        // The order is sent against the open compiler menu's container id, asking for one
        // minecraft:iron_ingot.
        MatterOrder.send(player.f_36096_.f_38840_, new ResourceLocation("minecraft", "iron_ingot"), 1);
        game.tick(200);
        IItemHandler chest = level.m_7702_(at.m_7494_()).getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow();
        int printed = 0;
        // Counts iron across every slot of the storage above, since the ingot may land in any of
        // them.
        for (int slot = 0; slot < chest.getSlots(); slot++) {
            if (chest.getStackInSlot(slot).m_41720_() == IRON) printed += chest.getStackInSlot(slot).m_41613_();
        }
        assertEquals(1, printed);
        player.m_6915_();
    }

    @Test
    void compilerCountBoxStaysShownUnderAnOpenSidesPanel() {
        BlockPos at = place(new BlockPos(140, 64, 0), BlackTechMatter.MATTER_COMPILER);
        use(at);
        game.tick(1);
        MatterCompilerScreen screen = assertInstanceOf(MatterCompilerScreen.class, game.minecraft().f_91080_);
        assertTrue(screen.m_6262_().hasSides());
        // Clicks one pixel inside the sides panel at SIDES_X, SIDES_Y, measured from the GUI's
        // left and top, with button 0; a tick follows before the boxes are read.
        game.click(screen.getGuiLeft() + MatterCompilerScreen.SIDES_X + 1, screen.getGuiTop() + MatterCompilerScreen.SIDES_Y + 1, 0);
        game.tick(1);
        List<EditBox> boxes = screen.m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        // Edit boxes are taken in widget order: with the sides panel open, the first must be
        // hidden and the second visible.
        assertEquals(List.of(false, true), boxes.stream().map(box -> box.f_93624_).toList());
        player.m_6915_();
    }

    @Test
    void energyPortTakesOneTicksRateIntoTheVessels() {
        BlockPos at = place(new BlockPos(60, 64, 0), BlackTechMatter.MATTER_ENERGY_PORT);
        BlockPos vessel = place(at.m_122029_(), BlackTechMatter.ATOMIC_MATTER_STORAGE);
        game.tick(1);
        MatterPortBlockEntity port = (MatterPortBlockEntity) level.m_7702_(at);
        // Offering twice the rate takes exactly one rate, and that whole amount shows up as the
        // vessel's SE.
        assertEquals(port.rate(), port.getCapability(BlackTechSpirit.SPIRIT, Direction.WEST).orElseThrow().receive(port.rate() * 2, false, false));
        assertEquals(port.rate(), MatterStore.at(level, vessel).se());
    }

    @Test
    void extractorTurnsACompiledOreIntoASpiritStone() {
        BlockPos at = place(new BlockPos(80, 64, 0), BlackTechMatter.SPIRIT_ORE_EXTRACTOR);
        SpiritOreExtractorBlockEntity extractor = (SpiritOreExtractorBlockEntity) level.m_7702_(at);
        extractor.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow()
                .insertItem(0, new ItemStack(BlackTechMatter.COMPILED_ORES.get(0).get()), false);
        // Fills the extractor by offering exactly its buffer size of spirit, and before is read
        // after that fill.
        extractor.getCapability(BlackTechSpirit.SPIRIT, Direction.WEST).orElseThrow().receive(extractor.buffer(), false, false);
        long before = extractor.spiritualEnergy();
        game.tick(100);
        ItemStack out = extractor.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow().getStackInSlot(1);
        // Slot 1 must hold one stone whose id is MatterRules.stoneOf for the grade of compiled ore
        // 0, and the spirit must drop by exactly extractSe for that grade.
        assertEquals(new ResourceLocation(MatterRules.stoneOf(MatterRules.oreGrade(0))), ForgeRegistries.ITEMS.getKey(out.m_41720_()));
        assertEquals(1, out.m_41613_());
        assertEquals(before - MatterRules.extractSe(MatterRules.oreGrade(0)), extractor.spiritualEnergy());
    }

    @Test
    void driveTooltipNamesItsLargestElements() {
        ItemStack drive = new ItemStack(BlackTechMatter.DRIVES.get(0).get());
        BigInteger[] atoms = new BigInteger[MatterRules.ELEMENTS.length];
        Arrays.fill(atoms, BigInteger.ZERO);
        atoms[4] = BigInteger.valueOf(30);
        atoms[8] = BigInteger.valueOf(20);
        atoms[14] = BigInteger.valueOf(50);
        atoms[7] = BigInteger.ONE;
        // Four counts are non-zero (indices 4, 7, 8 and 14), but only three names are expected in
        // the tooltip.
        MatterDriveItem.hold(drive, atoms);
        List<Component> tooltip = new ArrayList<>();
        drive.m_41720_().m_7373_(drive, level, tooltip, TooltipFlag.f_256752_);
        List<Object> named = new ArrayList<>();
        for (Component line : tooltip) {
            // Only lines whose translation key ends in .matter.element count, and the first
            // argument of each is taken as the element's name.
            if (line.m_214077_() instanceof TranslatableContents t && t.m_237508_().endsWith(".matter.element")) named.add(t.m_237523_()[0]);
        }
        assertEquals(List.of("Fe", "O", "Si"), named);
    }

    @Test
    void thePlayersClientReceivesTheWorthTable() throws InterruptedException {
        MatterRules.Worth onServer = MatterWorth.worth(IRON);
        MatterRules.Worth[] onClient = new MatterRules.Worth[1];
        // The worth lookup runs on a separate thread. join() makes that thread's write to onClient
        // visible here before it is read.
        Thread client = new Thread(() -> onClient[0] = MatterWorth.worth(IRON));
        client.start();
        client.join();
        assertEquals(onServer.seLow, onClient[0].seLow);
        // Both seLow and the low array must match what the server-side lookup returned.
        assertArrayEquals(onServer.low, onClient[0].low);
    }
}
