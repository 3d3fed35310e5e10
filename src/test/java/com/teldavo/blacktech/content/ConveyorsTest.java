/*
 * Exercises the conveyor family in a fresh world per test. Belts move loads tile to tile and push
 * an entity standing on them. A belt item's tooltip reports stored charge. A crane swings items
 * from a store behind it into the world ahead. Tuned teleporter ports move items between stores.
 * Unpowered grade-0 belts serve as item stores, since a belt exposes an item handler that takes
 * stacks and lists its loads.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import standin.Boot;

class ConveyorsTest {
    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        // Parks the player at (20.5, 64, 20.5), away from the origin where the tests build, unless
        // a test moves it.
        player.m_6034_(20.5, 64, 20.5);
    }

    private ConveyorBeltBlockEntity belt(BlockPos pos, Direction facing) {
        // Places a grade-0 belt facing the given way and casts whatever block entity the placement
        // created to a belt entity.
        level.m_46597_(pos, BlackTechConveyors.BELTS.get(0).get().m_49966_().m_61124_(ConveyorBeltBlock.FACING, facing));
        return (ConveyorBeltBlockEntity) level.m_7702_(pos);
    }

    private static IEnergyStorage energy(net.minecraft.world.level.block.entity.BlockEntity be) {
        // With orElse(null), a missing energy capability surfaces as a NullPointerException at the
        // caller's receiveEnergy.
        return be.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
    }

    private String lastSaid() {
        // Throws if there are no messages or if the newest one is not translatable.
        return ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_();
    }

    @Test
    void aPoweredBeltCarriesItsLoadOnAndDropsItPastTheEnd() {
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(1, 64, 0);
        ConveyorBeltBlockEntity first = belt(a, Direction.EAST);
        ConveyorBeltBlockEntity second = belt(b, Direction.EAST);
        ConveyorBeltBlockEntity unpowered = belt(new BlockPos(0, 64, 10), Direction.EAST);
        energy(first).receiveEnergy(1000, false);
        Item ingot = BlackTechParts.SPIRIT_STEEL_INGOT.get();
        IItemHandler cargo = first.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
        assertTrue(cargo.insertItem(0, new ItemStack(ingot), false).m_41619_());
        // A load inserted from above starts at position 500 on the first belt. After ten ticks it
        // sits on the second belt at 0, and the charged belt's store has gone from 1000 to 990: 10
        // FE for those ten ticks.
        assertEquals(500, first.loads().get(0).at());
        game.tick(10);
        assertTrue(first.loads().isEmpty());
        assertEquals(1, second.loads().size());
        assertEquals(0, second.loads().get(0).at());
        assertEquals(990, first.energy());
        game.tick(20);
        assertTrue(second.loads().isEmpty());
        // Twenty ticks later one item entity lies within two blocks of the second belt. It is at x
        // 2.25, a quarter block past that belt's east edge at x 2, moving 0.05 east.
        List<ItemEntity> dropped = level.m_45976_(ItemEntity.class, new AABB(b).m_82400_(2));
        assertEquals(1, dropped.size());
        ItemEntity drop = dropped.get(0);
        assertEquals(ingot, drop.m_32055_().m_41720_());
        assertEquals(2.25, drop.m_20185_(), 1e-6);
        assertEquals(0.05, drop.m_20184_().f_82479_, 1e-6);
        assertTrue(unpowered.stalled());
        assertFalse(first.stalled());
    }

    @Test
    void theBeltPastAThousandInALineStillCarriesItsLoad() {
        ConveyorBeltBlockEntity last = null;
        // Lays 1001 east-facing belts from x 1000 down to x 0, so last is the westmost belt at x
        // 0. Its load must still leave within ten ticks despite the long line ahead.
        for (int x = 1000; x >= 0; x--) last = belt(new BlockPos(x, 64, 0), Direction.EAST);
        energy(last).receiveEnergy(1000, false);
        IItemHandler cargo = last.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElse(null);
        assertTrue(cargo.insertItem(0, new ItemStack(BlackTechParts.SPIRIT_STEEL_INGOT.get()), false).m_41619_());
        game.tick(10);
        assertTrue(last.loads().isEmpty());
    }

    @Test
    void aBeltPushesWhoStandsOnItAndReportsItsPower() {
        BlockPos pos = new BlockPos(0, 64, 0);
        ConveyorBeltBlockEntity belt = belt(pos, Direction.NORTH);
        energy(belt).receiveEnergy(1000, false);
        // One tick with the player just above the north-facing belt moves it 0.0416 toward north
        // (z falls) while x stays at 0.5.
        player.m_6034_(0.5, 64.1, 0.5);
        player.m_6853_(true);
        player.m_20256_(Vec3.f_82478_);
        game.tick(1);
        assertEquals(0.5 - 0.0416, player.m_20189_(), 0.001);
        assertEquals(0.5, player.m_20185_(), 1e-9);

        // Using the belt reports its power. With POWERED then set to true, the same tick leaves
        // the player at z 0.5, so a belt with that property pushes nothing.
        BlockState state = level.m_8055_(pos);
        state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertEquals("message.teldavo_black_tech.conveyor_belt.power", lastSaid());

        level.m_46597_(pos, level.m_8055_(pos).m_61124_(ConveyorBeltBlock.POWERED, true));
        player.m_6034_(0.5, 64.1, 0.5);
        player.m_20256_(Vec3.f_82478_);
        game.tick(1);
        assertEquals(0.5, player.m_20189_(), 1e-9);
    }

    @Test
    void onlyATopGradeBeltItemTellsTheChargeItCarries() {
        net.minecraft.nbt.CompoundTag carried = new net.minecraft.nbt.CompoundTag();
        // Both stacks get the same 5000 FE block-entity tag. Only the grade-4 belt's tooltip gains
        // the "left" line; the grade-0 one shows none despite its charge.
        carried.m_128356_("ForgeEnergy", 5_000L);
        for (int grade : new int[] {0, 4}) {
            ItemStack stack = new ItemStack(BlackTechConveyors.BELTS.get(grade).get());
            net.minecraft.world.item.BlockItem.m_186338_(stack, BlackTechConveyors.BELT_TYPE.get(), carried);
            List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
            stack.m_41720_().m_7373_(stack, level, lines, net.minecraft.world.item.TooltipFlag.f_256752_);
            boolean left = lines.stream().anyMatch(line -> line.m_214077_() instanceof TranslatableContents t
                    && t.m_237508_().equals("tooltip.teldavo_black_tech.conveyor_belt.left"));
            assertEquals(grade == 4, left);
        }
    }

    /** An unpowered belt standing in for a chest: it hands its loads out and takes one stack in. */
    private ConveyorBeltBlockEntity store(BlockPos pos, int count) {
        ConveyorBeltBlockEntity box = belt(pos, Direction.NORTH);
        if (count > 0) {
            box.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElse(null)
                    .insertItem(0, new ItemStack(BlackTechParts.SPIRIT_STEEL_INGOT.get(), count), false);
        }
        return box;
    }

    /**
     * Sums item counts over every load the belt holds, however many separate loads there are.
     */
    private static int held(ConveyorBeltBlockEntity box) {
        return box.loads().stream().mapToInt(l -> l.stack().m_41613_()).sum();
    }

    @Test
    void aCraneSwingsOneItemAtATimeForFiftyFe() {
        BlockPos pos = new BlockPos(0, 64, 0);
        level.m_46597_(pos, BlackTechConveyors.CRANES.get(0).get().m_49966_().m_61124_(FacingMachineBlock.FACING, Direction.EAST));
        ConveyorCraneBlockEntity crane = (ConveyorCraneBlockEntity) level.m_7702_(pos);
        // The crane faces east with a ten-ingot store to its west. Each swing takes one item and
        // 50 FE, so 100 FE pays for exactly two.
        ConveyorBeltBlockEntity west = store(pos.m_122024_(), 10);
        AABB east = new AABB(pos.m_122029_());
        IEnergyStorage energy = OverseerBlockEntity.energy(crane, false);
        energy.receiveEnergy(100, false);
        game.tick(1);
        assertEquals(9, held(west));
        assertEquals(50, energy.getEnergyStored());
        assertEquals(701, crane.status());
        // From the first tick: the first item leaves the store at once and drops east of the crane
        // on tick 11. The status turns from 701 to 700 on tick 21. The second item and the last 50
        // FE go on tick 22, and 21 ticks later the status reads 703.
        game.tick(9);
        assertTrue(level.m_45976_(ItemEntity.class, east).isEmpty());
        game.tick(1);
        assertEquals(1, level.m_45976_(ItemEntity.class, east).size());
        game.tick(9);
        assertEquals(701, crane.status());
        game.tick(1);
        assertEquals(700, crane.status());
        game.tick(1);
        assertEquals(0, energy.getEnergyStored());
        assertEquals(8, held(west));
        game.tick(21);
        assertEquals(703, crane.status());
    }

    @Test
    void teleporterPortsTunedToOneChannelSendTenAtATime() {
        BlockPos in = new BlockPos(0, 64, 0), out = new BlockPos(50, 64, 0);
        // The ports are 50 blocks apart, each facing east with a store to its west: 20 ingots
        // behind the sender, none behind the receiver.
        level.m_46597_(in, BlackTechConveyors.PORTS.get(PortRules.INPUT * 5).get().m_49966_().m_61124_(ItemPortBlock.FACING, Direction.EAST));
        level.m_46597_(out, BlackTechConveyors.PORTS.get(PortRules.OUTPUT * 5).get().m_49966_().m_61124_(ItemPortBlock.FACING, Direction.EAST));
        ConveyorBeltBlockEntity a = store(in.m_122024_(), 20);
        ConveyorBeltBlockEntity b = store(out.m_122024_(), 0);
        ItemPortBlockEntity sender = (ItemPortBlockEntity) level.m_7702_(in);
        ItemPortBlockEntity receiver = (ItemPortBlockEntity) level.m_7702_(out);
        for (BlockPos port : new BlockPos[] {in, out}) {
            // For each port the player stands near it, uses it, then sends a Tune. The padded name
            // is stored as "base", as the channel check shows.
            player.m_6034_(port.m_123341_() + 0.5, 64, 2.5);
            BlockState state = level.m_8055_(port);
            state.m_60734_().m_6227_(state, level, port, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(port), Direction.UP, port, false));
            ConveyorNetwork.CHANNEL.sendToServer(new ConveyorNetwork.Tune(port, "  base "));
            player.m_6915_();
        }
        assertEquals("base", sender.channel());
        IEnergyStorage energy = OverseerBlockEntity.energy(sender, false);
        energy.receiveEnergy(1000, false);
        // After 20 ticks on 1000 FE, ten ingots have crossed for 100 FE, leaving 10 in each store
        // and 900 FE stored.
        game.tick(20);
        assertEquals(10, held(a));
        assertEquals(900, energy.getEnergyStored());
        assertEquals(722, sender.status());
        assertEquals(10, held(b));
        assertEquals(723, receiver.status());
    }
}
