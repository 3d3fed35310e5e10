/*
 * Exercises the coal press with one shared level and one shared player. press creates the press
 * block and returns its entity. fill loads all 37 grid slots and adds 10 spiritual energy. use
 * clicks the block with a chosen held stack and sneak state. Tests then run DenseRules.ticksAt(0)
 * ticks or press menu buttons, and check the output slot, leftover energy, the player's inventory
 * and chat messages. The last test checks the furnace burn times of the dense coal tiers.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Boot;

class DensePressingTest {
    static Boot game;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
    }

    static CoalPressBlockEntity press(BlockPos pos) {
        level.m_46597_(pos, BlackTechDense.COAL_PRESS.get().m_49966_());
        // The cast relies on the coal press block creating a CoalPressBlockEntity at pos.
        return (CoalPressBlockEntity) level.m_7702_(pos);
    }

    static void fill(CoalPressBlockEntity press, ItemStack each) {
        IItemHandler grid = press.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.UP).orElseThrow();
        // Each of slots 0 to 36 gets its own copy of each, so one stack passed in serves all 37
        // inserts.
        for (int slot = 0; slot < 37; slot++) grid.insertItem(slot, each.m_41777_(), false);
        // One pressing uses all 10 of these units, as the first test shows with spiritualEnergy at
        // 0 afterwards.
        press.getCapability(BlackTechSpirit.SPIRIT, Direction.UP).orElseThrow().receive(10, false, false);
    }

    static void use(BlockPos pos, ItemStack held, boolean sneaking) {
        player.m_21008_(InteractionHand.MAIN_HAND, held);
        player.m_20260_(sneaking);
        level.m_8055_(pos).m_60734_().m_6227_(level.m_8055_(pos), level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // Sneaking is reset so that a sneaking use does not carry over into later uses of the
        // shared player.
        player.m_20260_(false);
    }

    @Test
    void pressTurns37CoalIntoOneDenseCoal() {
        CoalPressBlockEntity press = press(new BlockPos(0, 64, 0));
        fill(press, new ItemStack(Items.f_42413_));
        // Runs exactly as many ticks as a tier-0 pressing takes, so the product must be ready by
        // then.
        game.tick(DenseRules.ticksAt(0));
        assertSame(BlackTechDense.coal(2).get(), press.output().getStackInSlot(0).m_41720_());
        assertEquals(1, press.output().getStackInSlot(0).m_41613_());
        assertEquals(0, press.spiritualEnergy());
        // The pressing empties all 37 grid slots.
        assertEquals(0, DensePressing.slotsReady(press.grid()));
    }

    @Test
    void pressTurns37LowSpiritStonesIntoADenseBlock() {
        CoalPressBlockEntity press = press(new BlockPos(10, 64, 0));
        // The stone item is looked up by registry id in the teldavo_cultivation namespace.
        Item stone = ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", "low_spirit_stone"));
        fill(press, new ItemStack(stone));
        game.tick(DenseRules.ticksAt(0));
        assertSame(BlackTechDense.stoneBlock("low", 1).get(), press.output().getStackInSlot(0).m_41720_());
    }

    @Test
    void pressCompresses37Cobblestone() {
        CoalPressBlockEntity press = press(new BlockPos(20, 64, 0));
        fill(press, new ItemStack(Items.f_42594_));
        game.tick(DenseRules.ticksAt(0));
        ItemStack made = press.output().getStackInSlot(0);
        // Cobblestone comes out as a tier-1 CompressedItem that still holds cobblestone.
        assertEquals(1, CompressedItem.tier(made));
        assertSame(Items.f_42594_, CompressedItem.held(made).m_41720_());
    }

    @Test
    void unpackButtonHandsTheCobblestoneBack() {
        BlockPos at = new BlockPos(30, 64, 0);
        CoalPressBlockEntity press = press(at);
        // A tier-1 compressed cobblestone in the unpack slot should come back as 37 cobblestone.
        press.unpack().setStackInSlot(0, CompressedItem.of(new ItemStack(Items.f_42594_), 1));
        // The inventory is cleared first, so the later count sees only what the button handed
        // back.
        player.m_150109_().m_6211_();
        use(at, ItemStack.f_41583_, false);
        // Presses the decompress button on the menu that the use just above opened, addressed by
        // the player's current container id.
        game.minecraft().f_91072_.m_105208_(player.f_36096_.f_38840_, CoalPressMenu.DECOMPRESS_BUTTON);
        assertEquals(37, player.m_150109_().m_18947_(Items.f_42594_));
        assertTrue(press.unpack().getStackInSlot(0).m_41619_());
        // The newest message is the last in the list.
        assertEquals("message.teldavo_black_tech.coal_press.unpacked", key(player.messages().get(player.messages().size() - 1)));
        player.m_6915_();
    }

    @Test
    void sneakClickWithAnEmptyHandGivesTheProductAndNamesIt() {
        BlockPos at = new BlockPos(60, 64, 0);
        CoalPressBlockEntity press = press(at);
        press.output().setStackInSlot(0, new ItemStack(BlackTechDense.coal(2).get(), 3));
        player.m_150109_().m_6211_();
        // Sneaking with an empty hand takes the whole output stack of 3.
        use(at, ItemStack.f_41583_, true);
        assertEquals(3, player.m_150109_().m_18947_(BlackTechDense.coal(2).get()));
        // The message arguments are the count and the item's display name.
        assertEquals(java.util.List.of("message.teldavo_black_tech.coal_press.gave", "3", "Dense Coal 2"),
                PlayerHands.keyAndArgs(PlayerHands.last(player)));
    }

    @Test
    void sneakClickFeedsCoalFromTheHand() {
        BlockPos at = new BlockPos(40, 64, 0);
        CoalPressBlockEntity press = press(at);
        // Sneak-using with 64 coal puts one into each of the 37 slots, which leaves 64 - 37 = 27
        // in the hand.
        use(at, new ItemStack(Items.f_42413_, 64), true);
        assertEquals(37, DensePressing.slotsReady(press.grid()));
        assertEquals(27, player.m_21205_().m_41613_());
    }

    @Test
    void craftButtonMakesASumeruRecipeFromTheGrid() {
        BlockPos at = new BlockPos(50, 64, 0);
        CoalPressBlockEntity press = press(at);
        // SumeruRules.slots turns the row strings into one char per grid slot: here a ring of S
        // around a single A.
        char[] letters = SumeruRules.slots(new String[] {"   ", "     ", "  SSS  ", "  SAS  ", "  SSS  "});
        IItemHandler grid = press.grid();
        for (int slot = 0; slot < letters.length; slot++) {
            // Slots marked S get spirit steel ingots, and every other non-blank slot gets a star
            // alloy ingot.
            if (letters[slot] != ' ') grid.insertItem(slot, new ItemStack(letters[slot] == 'S'
                    ? BlackTechParts.SPIRIT_STEEL_INGOT.get() : BlackTechBlocks.STAR_ALLOY_INGOT.get()), false);
        }
        press.getCapability(BlackTechSpirit.SPIRIT, Direction.UP).orElseThrow().receive(1500, false, false);
        // before is read after charging with 1500, so the recipe's cost of 1000 is checked as a
        // difference.
        long before = press.spiritualEnergy();
        player.m_150109_().m_6211_();
        use(at, ItemStack.f_41583_, false);
        game.minecraft().f_91072_.m_105208_(player.f_36096_.f_38840_, CoalPressMenu.CRAFT_BUTTON);
        player.m_6915_();
        assertEquals(1, player.m_150109_().m_18947_(BlackTechBlocks.HEAVENLY_CIRCUIT.get()));
        assertEquals(before - 1000, press.spiritualEnergy());
        // Crafting must use up every ingot in the grid.
        for (int slot = 0; slot < letters.length; slot++) assertTrue(grid.getStackInSlot(slot).m_41619_());
    }

    @Test
    void denseCoalBurnsFor37TimesTheTierBelow() {
        // Each tier burns 37 times the tier below it: 59,200 is 37 × 1,600 for tier 2, and
        // 81,044,800 is 37 × 37 × 59,200 for tier 4. Tier 5 must burn for 0.
        assertEquals(59_200, ForgeHooks.getBurnTime(new ItemStack(BlackTechDense.coal(2).get()), RecipeType.f_44108_));
        assertEquals(81_044_800, ForgeHooks.getBurnTime(new ItemStack(BlackTechDense.coal(4).get()), RecipeType.f_44108_));
        assertEquals(0, ForgeHooks.getBurnTime(new ItemStack(BlackTechDense.coal(5).get()), RecipeType.f_44108_));
    }

    static String key(net.minecraft.network.chat.Component c) {
        // Gives the translation key when the message is translatable, and its plain text
        // otherwise.
        return c.m_214077_() instanceof net.minecraft.network.chat.contents.TranslatableContents t ? t.m_237508_() : c.getString();
    }
}
