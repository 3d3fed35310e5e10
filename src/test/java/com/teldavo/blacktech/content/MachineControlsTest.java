/*
 * Checks the machine behaviours a player meets, on one game shared by the class: unwinders turn
 * spiritual energy into Forge energy, the window opens and its buttons change overclock and
 * redstone mode, output is pushed into a chest, breaking while sneaking keeps the contents, fried
 * machines stop until a wrench mends them, spirit stones and a reloaded worth table give energy,
 * talisman blessings expire and ward off blasts, and a full store chimes once. The place and
 * unwinder helpers give each test its own spot, and a saved tag sets a machine's starting state.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.MachineScreen;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.registry.CultivationItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import standin.Boot;

class MachineControlsTest {
    private static Boot game;
    /**
     * A static counter that is never reset, so each placement across all tests lands 16 blocks
     * further along x from the last one.
     */
    private static int next;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    /** A fresh spot, far from the others, with the block placed on it. */
    static BlockPos place(Block block) {
        BlockPos pos = new BlockPos(next++ * 16, 64, 0);
        game.level().m_46597_(pos, block.m_49966_());
        return pos;
    }

    /**
     * Starts from an empty saved tag, so only the spiritual energy is set.
     */
    static UnwinderBlockEntity unwinder(long spiritualEnergy) {
        return unwinder(spiritualEnergy, new CompoundTag());
    }

    /** A placed unwinder loaded from the saved tag with this much spiritual energy. */
    static UnwinderBlockEntity unwinder(long spiritualEnergy, CompoundTag tag) {
        UnwinderBlockEntity machine = (UnwinderBlockEntity) game.level().m_7702_(place(BlackTechBlocks.UNWINDER.get()));
        // The energy is written into the given tag before loading, so other keys in it, such as
        // Fried or ForgeEnergy, load together with it.
        tag.m_128356_("SpiritualEnergy", spiritualEnergy);
        machine.m_142466_(tag);
        return machine;
    }

    /** The player, standing on the block, right-clicks it. */
    static void use(BlockPos pos) {
        // Moves the player onto the block's top centre, then calls the block's use hook directly
        // with a hit from face UP.
        game.player().m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5, 0, 0);
        game.level().m_8055_(pos).m_60734_().m_6227_(game.level().m_8055_(pos), game.level(), pos, game.player(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void tickPipelineUnwindsSpiritIntoForgeEnergy() {
        UnwinderBlockEntity machine = unwinder(100);
        // 100 spiritual energy becomes 10,000 Forge energy within 10 ticks and is used up.
        game.tick(10);
        assertEquals(10_000, machine.forgeEnergy());
        assertEquals(0, machine.spiritualEnergy());
    }

    @Test
    void rightClickOpensTheMachineWindow() {
        UnwinderBlockEntity machine = unwinder(100);
        use(machine.m_58899_());
        game.tick(1);
        MachineMenu menu = assertInstanceOf(MachineMenu.class, game.localPlayer().f_36096_);
        assertInstanceOf(MachineScreen.class, game.minecraft().f_91080_);
        // The window has 37 slots, and slot 1 already belongs to the local player's inventory.
        assertEquals(37, menu.f_38839_.size());
        assertSame(game.localPlayer().m_150109_(), menu.m_38853_(1).f_40218_);
        assertEquals(MachineRules.UNWINDING, menu.status());
        game.player().m_6915_();
    }

    @Test
    void windowButtonsSwitchRedstoneModeAndOverclock() {
        UnwinderBlockEntity machine = unwinder(1000);
        use(machine.m_58899_());
        game.tick(1);
        // Buttons are sent through the client's controller with the local player's open container
        // id.
        int id = game.localPlayer().f_36096_.f_38840_;
        game.minecraft().f_91072_.m_105208_(id, MachineMenu.OVERCLOCK_BUTTON);
        // The values are read before the tick, so the differences cover one overclocked tick: 2000
        // Forge energy gained for 40 spiritual energy spent.
        long se = machine.spiritualEnergy(), fe = machine.forgeEnergy();
        game.tick(1);
        assertEquals(2000, machine.forgeEnergy() - fe);
        assertEquals(40, se - machine.spiritualEnergy());
        // After the redstone button the machine stops and the window's status reads OFF.
        game.minecraft().f_91072_.m_105208_(id, MachineMenu.REDSTONE_BUTTON);
        game.tick(1);
        assertFalse(machine.running());
        assertEquals(MachineRules.OFF, ((MachineMenu) game.localPlayer().f_36096_).status());
        game.player().m_6915_();
    }

    @Test
    void outputIsPushedIntoTheChestBelow() {
        BlockPos pos = place(BlackTechBlocks.SPIRIT_GRINDER.get());
        game.level().m_46597_(pos.m_7495_(), Blocks.f_50087_.m_49966_());
        SpiritGrinderBlockEntity grinder = (SpiritGrinderBlockEntity) game.level().m_7702_(pos);
        // Within 8 ticks both items leave the output; they are summed across all chest slots since
        // the slot they land in is not fixed.
        grinder.output().setStackInSlot(0, new ItemStack(Items.f_42594_, 2));
        game.tick(8);
        assertTrue(grinder.output().getStackInSlot(0).m_41619_());
        IItemHandler chest = game.level().m_7702_(pos.m_7495_()).getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow();
        assertEquals(2, java.util.stream.IntStream.range(0, chest.getSlots()).map(i -> chest.getStackInSlot(i).m_41613_()).sum());
    }

    @Test
    void sneakBreakingBareHandedCarriesTheMachineWhole() {
        UnwinderBlockEntity machine = unwinder(500);
        BlockPos pos = machine.m_58899_();
        BlockState state = game.level().m_8055_(pos);
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Sneaking is set inside try so that finally clears it even when a hook throws, since the
        // player is shared with later tests.
        player.m_20260_(true);
        try {
            // The block's break hooks run around the removal of the block, in the same order as a
            // real break; drops are then found within one block of pos.
            state.m_60734_().m_5707_(game.level(), pos, state, player);
            game.level().m_7471_(pos, false);
            state.m_60734_().m_6240_(game.level(), player, pos, state, machine, ItemStack.f_41583_);
        } finally {
            player.m_20260_(false);
        }
        List<ItemEntity> drops = game.level().m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1));
        assertEquals(1, drops.size());
        ItemStack carried = drops.get(0).m_32055_();
        assertSame(BlackTechBlocks.UNWINDER.get().m_5456_(), carried.m_41720_());
        // The dropped item's block-entity tag carries the 500 spiritual energy.
        assertEquals(500, BlockItem.m_186336_(carried).m_128454_("SpiritualEnergy"));

        BlockPos floor = place(Blocks.f_152555_);
        player.m_21008_(InteractionHand.MAIN_HAND, carried);
        // Using the carried item on the top face of the fresh floor places the machine at
        // floor.m_7494_(), which must load the same 500.
        carried.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(floor), Direction.UP, floor, false)));
        assertEquals(500, ((UnwinderBlockEntity) game.level().m_7702_(floor.m_7494_())).spiritualEnergy());
    }

    @Test
    void aNormalBreakDropsThePlainMachine() {
        UnwinderBlockEntity machine = unwinder(500);
        BlockPos pos = machine.m_58899_();
        BlockState state = game.level().m_8055_(pos);
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // Without sneaking, the same break sequence drops a single plain item with no tag.
        state.m_60734_().m_5707_(game.level(), pos, state, player);
        game.level().m_7471_(pos, false);
        state.m_60734_().m_6240_(game.level(), player, pos, state, machine, ItemStack.f_41583_);
        List<ItemEntity> drops = game.level().m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1));
        assertEquals(1, drops.size());
        ItemStack dropped = drops.get(0).m_32055_();
        assertSame(BlackTechBlocks.UNWINDER.get().m_5456_(), dropped.m_41720_());
        assertEquals(1, dropped.m_41613_());
        assertFalse(dropped.m_41782_());
    }

    @Test
    void aFriedMachineStopsUntilAWrenchMendsIt() {
        CompoundTag fried = new CompoundTag();
        fried.m_128379_("Fried", true);
        UnwinderBlockEntity machine = unwinder(100, fried);
        game.tick(5);
        // Five ticks pass while the machine is fried and none of its 100 is spent.
        assertEquals(100, machine.spiritualEnergy());
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechWires.ENGINEERS_WRENCH.get()));
        // A use with the wrench mends the machine and its last chat message carries the mended
        // key.
        use(machine.m_58899_());
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertFalse(machine.fried());
        List<Component> messages = game.player().messages();
        assertEquals("message.teldavo_black_tech.machine.mended", PlayerHands.keyAndArgs(messages.get(messages.size() - 1)).get(0));
        game.tick(10);
        // Once mended, the 100 is spent within 10 ticks.
        assertEquals(0, machine.spiritualEnergy());
    }

    @Test
    void aSunsCurrentIntoALowerMachineFriesItWhenSunOverloadsIsOn() {
        MachineBlockEntity machine = (MachineBlockEntity) game.level().m_7702_(place(BlackTechBlocks.SPIRIT_GRINDER.get()));
        BlockPos step = machine.m_58899_().m_122024_();
        // A step-down beside the grinder faces EAST, and then takes 1000 from WEST through
        // SunRules.takes(0).
        game.level().m_46597_(step, BlackTechSun.STEP_DOWNS.get(0).get().m_49966_().m_61124_(StepDownBlock.FACING, Direction.EAST));
        ((StepDownBlockEntity) game.level().m_7702_(step)).takeStrong(SunRules.takes(0), Direction.WEST, 1000, false);
        // The flag is static, so its old value is restored in finally and later tests see it
        // unchanged even if the tick throws.
        boolean was = MachineNumbers.sunOverloads;
        MachineNumbers.sunOverloads = true;
        try {
            game.tick(1);
        } finally {
            MachineNumbers.sunOverloads = was;
        }
        assertTrue(machine.fried());
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        use(machine.m_58899_());
        // An empty-handed use on a fried machine answers with only the fried key.
        assertEquals(List.of("message.teldavo_black_tech.machine.fried"), PlayerHands.keyAndArgs(PlayerHands.last(game.player())));
        game.player().m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechWires.ENGINEERS_WRENCH.get()));
        use(machine.m_58899_());
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertFalse(machine.fried());
    }

    @Test
    void spiritStonesAreWorthTheirQi() throws Exception {
        UnwinderBlockEntity machine = unwinder(0);
        machine.stones().setStackInSlot(0, new ItemStack(BlackTechBlocks.CONDENSED_LOW_SPIRIT_STONE.get()));
        game.tick(1);
        // One condensed low spirit stone gives 1000 Forge energy in one tick.
        assertEquals(1000, machine.forgeEnergy());

        StoneWorth.Loader loader = new StoneWorth.Loader();
        String file = "{\"stones\":[{\"item\":\"minecraft:coal\",\"qi\":1000000,\"grade\":\"immortal\"},{\"item\":\"minecraft:charcoal\",\"qi\":2.5}]}";
        // The loader's prepare step, given the server's resource manager, returns the shipped
        // values so that finally can apply them again.
        StoneWorth.Read shipped = loader.m_5944_(game.server().m_177941_(), null);
        try {
            // With the test file applied, 1,000,000 qi gives an iseOf of 1000.
            loader.m_5787_(new StoneWorth.Read(StoneWorth.Rules.parse(file), StoneWorth.Rules.parseGrades(file)), null, null);
            ItemStack coal = new ItemStack(Items.f_42413_);
            assertEquals(1_000_000, StoneWorth.qiOf(coal));
            assertEquals(1000, StoneWorth.iseOf(coal));
            assertTrue(StoneWorth.isStone(coal));
            // Items.f_42414_ reads 0 qi under this file.
            assertEquals(0, StoneWorth.qiOf(new ItemStack(Items.f_42414_)));
        } finally {
            loader.m_5787_(shipped, null, null);
        }
    }

    /** The sneaking player right-clicks the machine holding a talisman of these glyphs. */
    static PlayerInteractEvent.RightClickBlock paste(BlockPos pos, ResourceLocation... glyphs) {
        ItemStack talisman = new ItemStack(CultivationItems.INSCRIBED_TALISMAN.get());
        TalismanPlanCodec.write(new TalismanPlan(List.of(glyphs)), talisman.m_41784_());
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, talisman);
        player.m_20260_(true);
        try {
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            MinecraftForge.EVENT_BUS.post(event);
            return event;
        } finally {
            player.m_20260_(false);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void talismanBlessingsLastTenMinutesAndWardOffBlasts() {
        BlockPos quick = unwinder(0).m_58899_();
        // Pasting SWIFTNESS cancels the click and sets blessing level 1.
        assertTrue(paste(quick, TalismanGlyphCatalog.SWIFTNESS).isCanceled());
        assertEquals(1, MachineBlessings.blessing(game.level(), quick));
        BlockPos warded = unwinder(0).m_58899_();
        paste(warded, TalismanGlyphCatalog.GOLDEN_BELL);
        List<BlockPos> blasted = new java.util.ArrayList<>(List.of(quick, warded));
        // Both positions start in the blast list; the GOLDEN_BELL one is removed and the other
        // stays.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(game.level(), new Explosion(game.level(), null, 0, 64, 0, 4), List.of(), blasted));
        assertEquals(List.of(quick), blasted);
        // The blessing lasts DURATION ticks from the paste: it is still 1 after DURATION - 1 ticks
        // and 0 one tick later.
        game.tick((int) BlessingRules.DURATION - 1);
        assertEquals(1, MachineBlessings.blessing(game.level(), quick));
        game.tick(1);
        assertEquals(0, MachineBlessings.blessing(game.level(), quick));
    }

    @Test
    void theFullChimeRingsOnceWhenTheStoreFills() {
        CompoundTag tag = new CompoundTag();
        // With 99,000 loaded, the 10 spiritual energy received brings the store to 100,000 within
        // 3 ticks, and the full sound must be among the level's played sounds exactly once.
        tag.m_128356_("ForgeEnergy", 99_000);
        UnwinderBlockEntity machine = unwinder(0, tag);
        game.tick(1);
        machine.getCapability(BlackTechSpirit.SPIRIT, Direction.UP).orElseThrow().receive(10, false, false);
        game.tick(3);
        assertEquals(100_000, machine.forgeEnergy());
        assertEquals(1, game.level().soundsPlayed().stream().filter(s -> s == BlackTechSounds.MACHINE_FULL.get()).count());
    }
}
