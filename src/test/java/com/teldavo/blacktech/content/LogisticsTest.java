/*
 * Exercises the logistics blocks through a fresh game for each test: item pipes with parts carry
 * items from digital storage to a coal press ten at a time, storage takes clicked stacks up to ten
 * kinds, an Akashic reader pools a power drive, liquid storage takes buckets and keeps its window
 * consistent as its list shrinks, a part menu changes priority, filters limit what leaves, and a
 * memory drive copies side settings only between machines of the same kind. The helpers place the
 * held item and call block or item hooks directly, so no real clicking is needed.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.LiquidStorageScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Boot;

class LogisticsTest {
    Boot game;
    ServerLevel level;
    ServerPlayer player;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    /**
     * Puts the given stack in the main hand and calls the block's use hook directly with a hit on
     * the block's centre from face UP.
     */
    void use(BlockPos pos, ItemStack held) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        level.m_8055_(pos).m_60734_().m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    /**
     * The hit point is the pipe's centre moved half a block along the face's direction, so it
     * lands on that face: WEST gives a point 0.5 lower on x. The part item's use-on hook then fits
     * the part on that face.
     */
    void fit(BlockPos pipe, Direction face, Item part) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(part));
        Vec3 hit = Vec3.m_82512_(pipe).m_82520_(face.m_122429_() * 0.5, face.m_122430_() * 0.5, face.m_122431_() * 0.5);
        part.m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pipe, false)));
    }

    /**
     * Sums the counts of every listing key whose item matches, so it returns 0 when the item is
     * absent.
     */
    long held(BlockPos storage, Item item) {
        return DigitalStore.at(level, storage).listing().entrySet().stream()
                .filter(e -> e.getKey().item() == item).mapToLong(e -> e.getValue()).sum();
    }

    @Test
    void extractorSendsTenItemsAMoveDownThePipes() {
        BlockPos from = new BlockPos(0, 64, 0);
        level.m_46597_(from, BlackTechLogistics.DIGITAL_STORAGE.get().m_49966_());
        DigitalStore.at(level, from).insert(new ItemStack(Items.f_42594_, 64), false);
        // Three pipes fill x+1 to x+3 and the press stands at x+4.
        for (int i = 1; i <= 3; i++) level.m_46597_(from.m_7918_(i, 0, 0), BlackTechLogistics.ITEM_PIPE.get().m_49966_());
        BlockPos to = from.m_7918_(4, 0, 0);
        level.m_46597_(to, BlackTechDense.COAL_PRESS.get().m_49966_());
        // Part 1 goes on the first pipe's face against the storage and part 2 on the last pipe's
        // face against the press.
        fit(from.m_7918_(1, 0, 0), Direction.WEST, BlackTechLogistics.partItem(1, 0));
        fit(from.m_7918_(3, 0, 0), Direction.EAST, BlackTechLogistics.partItem(2, 0));
        CoalPressBlockEntity press = (CoalPressBlockEntity) level.m_7702_(to);
        game.tick(1);
        // One tick takes ten of the 64 out of the storage, leaving 54.
        assertEquals(54, held(from, Items.f_42594_));
        // At 30 ticks none of the ten has reached the press yet; at 31 all ten are ready, and a
        // second ten has left the storage (44).
        game.tick(29);
        assertEquals(0, DensePressing.slotsReady(press.grid()));
        game.tick(1);
        assertEquals(10, DensePressing.slotsReady(press.grid()));
        assertEquals(44, held(from, Items.f_42594_));
    }

    @Test
    void clickingStorageWithAStackStoresItAndRefusesAnEleventhKind() {
        BlockPos at = new BlockPos(0, 64, 0);
        level.m_46597_(at, BlackTechLogistics.DIGITAL_STORAGE.get().m_49966_());
        // The whole stack of 64 goes in and the hand is left empty.
        use(at, new ItemStack(Items.f_42594_, 64));
        assertEquals(64, held(at, Items.f_42594_));
        assertTrue(player.m_21205_().m_41619_());
        List<Item> kinds = new ArrayList<>();
        for (RegistryObject<Item> coal : BlackTechDense.DENSE_COAL) kinds.add(coal.get());
        for (List<RegistryObject<Item>> grade : BlackTechDense.DENSE_STONES) for (RegistryObject<Item> stone : grade) kinds.add(stone.get());
        // The dense coal and dense stone items must give at least ten kinds; nine of them plus the
        // first item bring the listing to ten keys.
        for (int i = 0; i < 9; i++) use(at, new ItemStack(kinds.get(i), 1));
        assertEquals(10, DigitalStore.at(level, at).listing().size());
        // The tenth added kind is refused: its single item stays in the hand and the listing stays
        // at ten keys.
        use(at, new ItemStack(kinds.get(9), 1));
        assertEquals(1, player.m_21205_().m_41613_());
        assertEquals(10, DigitalStore.at(level, at).listing().size());
    }

    @Test
    void readerPoolsAPowerDriveAtItsRate() {
        BlockPos at = new BlockPos(0, 64, 0);
        level.m_46597_(at, BlackTechLogistics.AKASHIC_READER.get().m_49966_());
        AkashicReaderBlockEntity reader = (AkashicReaderBlockEntity) level.m_7702_(at);
        reader.drives().insertItem(0, new ItemStack(BlackTechLogistics.POWER_DRIVES.get(0).get()), false);
        // One tick lets the reader pool the drive before its energy capability is read.
        game.tick(1);
        IEnergyStorage bank = reader.getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElseThrow();
        assertEquals(1_000_000, bank.getMaxEnergyStored());
        // 10,000 is offered but only 4,000 is taken in one call, well under the 1,000,000
        // capacity.
        assertEquals(4_000, bank.receiveEnergy(10_000, false));
    }

    @Test
    void clickingLiquidStorageWithAWaterBucketStoresABucket() {
        BlockPos at = new BlockPos(0, 64, 0);
        level.m_46597_(at, BlackTechLogistics.LIQUID_STORAGE.get().m_49966_());
        // One bucket stores 1000 units and the hand is left holding Items.f_42446_.
        use(at, new ItemStack(Items.f_42447_));
        assertEquals(List.of(1000L), List.copyOf(LiquidStore.at(level, at).listing().values()));
        assertSame(Items.f_42446_, player.m_21205_().m_41720_());
    }

    @Test
    void liquidWindowScrolledDownStillShowsTheTopRowAfterTheListShrinks() {
        BlockPos at = new BlockPos(0, 64, 0);
        level.m_46597_(at, BlackTechLogistics.LIQUID_STORAGE.get().m_49966_());
        List<Fluid> kinds = List.of(Fluids.f_76193_, Fluids.f_76195_, BlackTechOxygen.OXYGEN.get(), BlackTechOxygen.HYDROGEN.get(),
                BlackTechOxygen.RAW_AIR.get(), BlackTechOxygen.NITROGEN.get(), BlackTechOxygen.ARGON.get(), BlackTechOxygen.CARBON_DIOXIDE.get());
        // Eight fluids go in at 1000 units each, each keyed by a 1-unit stack of that fluid.
        for (Fluid kind : kinds) LiquidStore.at(level, at).fill(FluidKey.of(new FluidStack(kind, 1)), 1000, false);
        // The player stands 1.5 blocks back on z so that the empty-handed use opens the window.
        player.m_6034_(0.5, 65, -1.5);
        use(at, ItemStack.f_41583_);
        game.tick(1);
        LiquidStorageScreen screen = assertInstanceOf(LiquidStorageScreen.class, game.minecraft().f_91080_);
        // A point 20 pixels right and 50 down from the window's corner is used for both the
        // scrolling and the tooltip.
        int x = screen.getGuiLeft() + 20, y = screen.getGuiTop() + 50;
        // Two scroll steps with delta -1 move the list down before it shrinks.
        screen.m_6050_(x, y, -1);
        screen.m_6050_(x, y, -1);
        // All fluids but the first are drained, leaving one entry; 20 ticks let the window see the
        // change.
        for (Fluid kind : kinds.subList(1, kinds.size())) LiquidStore.at(level, at).drain(FluidKey.of(new FluidStack(kind, 1)), 1000, false);
        game.tick(20);
        List<Component> tip = new ArrayList<>();
        // Overriding m_280666_ collects the tooltip lines instead of drawing them.
        screen.m_88315_(new GuiGraphics(game.minecraft(), game.minecraft().m_91269_().m_110104_()) {
            @Override
            public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
                tip.addAll(lines);
            }
        }, x, y, 0f);
        // An empty tooltip is turned into "" so the test fails on the comparison rather than on
        // get(0).
        assertEquals(new FluidStack(Fluids.f_76193_, 1).getDisplayName().getString(), tip.isEmpty() ? "" : tip.get(0).getString());
        player.m_6915_();
    }

    @Test
    void partMenuRaisesPriorityAndSneakClickTakesThePartBack() {
        BlockPos chest = new BlockPos(0, 64, 0);
        level.m_46597_(chest, BlackTechLogistics.DIGITAL_STORAGE.get().m_49966_());
        BlockPos at = chest.m_7918_(1, 0, 0);
        level.m_46597_(at, BlackTechLogistics.ITEM_PIPE.get().m_49966_());
        fit(at, Direction.WEST, BlackTechLogistics.partItem(1, 0));
        ItemPipeBlockEntity pipe = (ItemPipeBlockEntity) level.m_7702_(at);
        // The hit point is the centre of the pipe's west face, where the part was fitted.
        BlockHitResult onPart = new BlockHitResult(Vec3.m_82512_(at).m_82520_(-0.5, 0, 0), Direction.WEST, at, false);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, InteractionHand.MAIN_HAND, onPart);
        // Each HIGHER press goes to the player's open container id; two presses must bring the
        // priority to 20.
        game.minecraft().f_91072_.m_105208_(player.f_36096_.f_38840_, PipePartMenu.HIGHER);
        game.minecraft().f_91072_.m_105208_(player.f_36096_.f_38840_, PipePartMenu.HIGHER);
        assertEquals(20, pipe.part(Direction.WEST).priority);
        player.m_6915_();
        // The inventory is cleared so that the single part counted afterwards can only come from
        // the pipe.
        player.m_150109_().m_6211_();
        // A sneaking empty-handed use on the part's face takes the part off and gives it to the
        // player.
        player.m_20260_(true);
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, InteractionHand.MAIN_HAND, onPart);
        player.m_20260_(false);
        assertEquals(null, pipe.part(Direction.WEST));
        assertEquals(1, player.m_150109_().m_18947_(BlackTechLogistics.partItem(1, 0)));
    }

    @Test
    void whitelistFilterLetsOnlyItsItemsOut() {
        BlockPos from = new BlockPos(0, 64, 0);
        level.m_46597_(from, BlackTechLogistics.DIGITAL_STORAGE.get().m_49966_());
        // Both items start at 64 each in the storage.
        DigitalStore.at(level, from).insert(new ItemStack(Items.f_42413_, 64), false);
        DigitalStore.at(level, from).insert(new ItemStack(Items.f_42594_, 64), false);
        BlockPos at = from.m_7918_(1, 0, 0);
        level.m_46597_(at, BlackTechLogistics.ITEM_PIPE.get().m_49966_());
        level.m_46597_(at.m_7918_(1, 0, 0), BlackTechDense.COAL_PRESS.get().m_49966_());
        fit(at, Direction.WEST, BlackTechLogistics.partItem(1, 0));
        fit(at, Direction.EAST, BlackTechLogistics.partItem(2, 0));
        ItemStack filter = new ItemStack(BlackTechLogistics.ITEM_FILTER.get());
        ItemFilters.setEntries(filter, List.of(new ItemStack(Items.f_42594_)));
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // An empty-handed use on the west part opens its menu, whose slot 0 then takes the filter.
        level.m_8055_(at).m_60734_().m_6227_(level.m_8055_(at), level, at, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(at).m_82520_(-0.5, 0, 0), Direction.WEST, at, false));
        player.f_36096_.m_38853_(0).m_5852_(filter);
        // The menu is closed before the tick so that the filter is in place when items move.
        player.m_6915_();
        game.tick(1);
        // Only the filtered item moves (64 to 54); the other stays at 64.
        assertEquals(64, held(from, Items.f_42413_));
        assertEquals(54, held(from, Items.f_42594_));
    }

    @Test
    void memoryDrivePastesOnlyOntoTheSameKind() {
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(2, 64, 0), press = new BlockPos(4, 64, 0);
        level.m_46597_(a, BlackTechBlocks.LOW_ENERGY_CUBE.get().m_49966_());
        level.m_46597_(b, BlackTechBlocks.LOW_ENERGY_CUBE.get().m_49966_());
        level.m_46597_(press, BlackTechDense.COAL_PRESS.get().m_49966_());
        MachineBlockEntity from = (MachineBlockEntity) level.m_7702_(a);
        // Changes the east energy side of cube a so that it differs from the default.
        from.cycleSide(MachineSides.ENERGY, Direction.EAST.m_122411_());
        ItemStack drive = new ItemStack(BlackTechLogistics.MEMORY_DRIVE.get());
        // A sneaking use copies a's sides into the drive; a plain use then pastes them onto b.
        player.m_20260_(true);
        drive.m_41720_().onItemUseFirst(drive, click(a));
        player.m_20260_(false);
        drive.m_41720_().onItemUseFirst(drive, click(b));
        assertEquals(from.sides().mode(MachineSides.ENERGY, Direction.EAST),
                ((MachineBlockEntity) level.m_7702_(b)).sides().mode(MachineSides.ENERGY, Direction.EAST));
        // The coal press is a different kind, so pasting leaves its sides at the default.
        drive.m_41720_().onItemUseFirst(drive, click(press));
        assertTrue(((MachineBlockEntity) level.m_7702_(press)).sides().isDefault());
    }

    /**
     * A use-on context hitting the block's centre from face UP.
     */
    UseOnContext click(BlockPos pos) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }
}
