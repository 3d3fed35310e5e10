/*
 * Tests the cultivator items and the natal furnace on a fresh game per test. Refining the furnace
 * costs health, its key opens a furnace menu, it smelts by draining qi, and death wounds it on a
 * timer. It also covers spirit silk lining, meditation in an unlined low chest piece, the root
 * scanner and artificial meridians. Items are used by calling the held item's use method directly,
 * and outcomes are read from the newest chat message's translation key.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;
import com.teldavo.blacktech.client.NatalFurnaceKeys;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.SpiritRoot;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Boot;

class CultivatorTest {
    private Boot game;
    private SpiritRoot root;
    private long qi;
    private long progress;
    private boolean meditating;

    /** The player's cultivation data outlives each world (it is kept by UUID): put back what a test changes. */
    @BeforeEach
    void keep() {
        game = Game.fresh();
        CultivationData data = data(game.player());
        root = data.getSpiritRoot();
        qi = data.getCurrentQi();
        progress = data.getCultivationProgress();
        meditating = data.isMeditating();
    }

    @AfterEach
    void restore() {
        CultivationData data = data(game.player());
        data.setSpiritRoot(root);
        data.setCurrentQi(qi);
        data.setMeditating(meditating);
        data.setCultivationProgress(progress);
    }

    private static String last(ServerPlayer player) {
        // Returns element 0 of what PlayerHands.keyAndArgs gives for the newest chat message.
        return PlayerHands.keyAndArgs(player.messages().get(player.messages().size() - 1)).get(0);
    }

    private static void use(Boot game, ServerPlayer player) {
        player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
    }

    private static void hold(ServerPlayer player, ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
    }

    private static CultivationData data(ServerPlayer player) {
        return CultivationCapability.get(player).orElseThrow();
    }

    /**
     * Sets health to 20 first so refining is not refused for thin blood, then returns the player's
     * furnace.
     */
    private static NatalFurnace refined(Boot game) {
        ServerPlayer player = game.player();
        player.m_21153_(20f);
        hold(player, new ItemStack(BlackTechCultivator.NATAL_FURNACE.get()));
        use(game, player);
        return NatalFurnace.of(player);
    }

    @Test
    void refineNatalFurnace() {
        ServerPlayer player = game.player();
        // Refining at 15 health leaves 11, a cost of 4. One of the two furnace items is used, and
        // the persisted tag gains a BlackTechNatalFurnace entry with Total 0 and an Items key.
        player.m_21153_(15f);
        hold(player, new ItemStack(BlackTechCultivator.NATAL_FURNACE.get(), 2));
        use(game, player);
        assertEquals(11f, player.m_21223_());
        CompoundTag furnace = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("BlackTechNatalFurnace");
        assertEquals(0, furnace.m_128451_("Total"));
        assertTrue(furnace.m_128441_("Items"));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        assertEquals("message.teldavo_black_tech.natal_furnace.refined", last(player));
        // A second use reports already and leaves the remaining item in hand.
        use(game, player);
        assertEquals("message.teldavo_black_tech.natal_furnace.already", last(player));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }

    @Test
    void thinBloodRefusesToRefine() {
        ServerPlayer player = game.player();
        // At 4 health refining is refused with no health taken and no item used, unlike 15 falling
        // to 11 above.
        player.m_21153_(4f);
        hold(player, new ItemStack(BlackTechCultivator.NATAL_FURNACE.get()));
        use(game, player);
        assertEquals("message.teldavo_black_tech.natal_furnace.thin_blood", last(player));
        assertEquals(4f, player.m_21223_());
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }

    @Test
    void keyOpensTheFurnace() {
        // Before any furnace is refined the key only reports none. After refining, the same key
        // leaves a FurnaceMenu in the player's menu field.
        NatalFurnaceKeys.OPEN_FURNACE.press();
        game.tick(1);
        assertEquals("message.teldavo_black_tech.natal_furnace.none", last(game.player()));
        refined(game);
        NatalFurnaceKeys.OPEN_FURNACE.press();
        game.tick(1);
        assertInstanceOf(FurnaceMenu.class, game.player().f_36096_);
    }

    @Test
    void smeltsWithQi() {
        NatalFurnace furnace = refined(game);
        // Adds a 200-tick smelting recipe to the level's recipes so the furnace has something to
        // cook.
        game.level().m_7465_().add(new SmeltingRecipe(new ResourceLocation("minecraft", "charcoal"), "",
                Ingredient.m_43929_(Items.f_42594_), new ItemStack(Items.f_42414_), 0.1f, 200));
        CultivationData data = data(game.player());
        data.setCurrentQi(10);
        furnace.slots.m_6836_(NatalFurnace.INPUT, new ItemStack(Items.f_42594_, 2));
        // Within one tick the furnace starts a 200-tick cook and all 10 qi are spent. After 199
        // more ticks one item is out and one remains in the input. Five ticks later total is 0
        // even though an input remains.
        game.tick(1);
        assertEquals(200, furnace.total);
        assertEquals(0, data.getCurrentQi());
        game.tick(199);
        assertEquals(1, furnace.slots.m_8020_(NatalFurnace.OUTPUT).m_41613_());
        assertEquals(1, furnace.slots.m_8020_(NatalFurnace.INPUT).m_41613_());
        game.tick(5);
        assertEquals(0, furnace.total);
    }

    @Test
    void deathWoundsTheFurnace() {
        NatalFurnace furnace = refined(game);
        ServerPlayer player = game.player();
        long now = game.level().m_46467_();
        furnace.total = 50;
        // Killing the player sets woundedUntil to now plus 24000, clears total and sends limps.
        // After 1201 more ticks, 22799 remain, and opening reports wounded with 19, which is 22799
        // over 1200 rounded up.
        player.m_6667_(player.m_269291_().m_269341_());
        assertEquals(now + 24000, furnace.woundedUntil);
        assertEquals(0, furnace.total);
        assertEquals("message.teldavo_black_tech.natal_furnace.limps", last(player));
        game.tick(1201);
        NatalFurnace.open(player);
        assertEquals(java.util.List.of("message.teldavo_black_tech.natal_furnace.wounded", "19"), PlayerHands.keyAndArgs(PlayerHands.last(player)));
    }

    @Test
    void spiritSilkLinesALowChestPiece() {
        ServerPlayer player = game.player();
        // The chest piece is in the off hand and the lining in the main hand. One use sets
        // SpiritSilk and spends one of two linings, and a second use reports already. Piece index
        // 3 of the same list is refused with star_alloy.
        ItemStack chest = new ItemStack(BlackTechBattlesuit.PIECES.get(1).get(0).get());
        player.m_21008_(InteractionHand.OFF_HAND, chest);
        hold(player, new ItemStack(BlackTechCultivator.SPIRIT_SILK_LINING.get(), 2));
        use(game, player);
        assertTrue(chest.m_41783_().m_128471_("SpiritSilk"));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        assertEquals("message.teldavo_black_tech.spirit_silk.lined", last(player));
        use(game, player);
        assertEquals("message.teldavo_black_tech.spirit_silk.already", last(player));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(BlackTechBattlesuit.PIECES.get(1).get(3).get()));
        use(game, player);
        assertEquals("message.teldavo_black_tech.spirit_silk.star_alloy", last(player));
    }

    @Test
    void unlinedLowFrameDullsMeditation() {
        ServerPlayer player = game.player();
        // Wears the unlined piece while meditating. After progress is set to 250 and 20 more ticks
        // pass, it reads 175, below what was set.
        player.m_8061_(EquipmentSlot.CHEST, new ItemStack(BlackTechBattlesuit.PIECES.get(1).get(0).get()));
        CultivationData data = data(player);
        data.setMeditating(true);
        data.setCultivationProgress(0);
        game.tick(20);
        data.setCultivationProgress(250);
        game.tick(20);
        assertEquals(175, data.getCultivationProgress());
    }

    @Test
    void rootScannerReadsAVillagerAlike() {
        ServerPlayer player = game.player();
        hold(player, new ItemStack(BlackTechCultivator.ROOT_SCANNER.get()));
        use(game, player);
        assertEquals("message.teldavo_black_tech.root_scanner.nothing", last(player));
        // Builds a villager type by hand and places it half a block over in x and 3.5 back in z
        // from the player's block, so the scanner has a target. Scanning twice must give identical
        // JSON.
        EntityType<Villager> type = new EntityType<>(Villager::new, MobCategory.MISC, 0.6f, 1.95f, false, true, 10, 3, "villager");
        Villager villager = type.m_20615_(game.level());
        BlockPos at = player.m_20183_();
        villager.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() - 3.5, 0, 0);
        game.level().m_7967_(villager);
        use(game, player);
        String first = PlayerHands.lastJson(player);
        assertTrue(first.contains("root_scanner.latent"), first);
        use(game, player);
        assertEquals(first, PlayerHands.lastJson(player));
    }

    @Test
    void artificialMeridiansFitOnTheBay() {
        ServerPlayer player = game.player();
        // With the spirit root set to NONE, the meridians are refused off the bay. Once a meridian
        // repair bay is placed and the player stands on it, they fit, set the persisted flag and
        // use one of two items.
        data(player).setSpiritRoot(SpiritRoot.NONE);
        hold(player, new ItemStack(BlackTechCultivator.ARTIFICIAL_MERIDIANS.get(), 2));
        use(game, player);
        assertEquals("message.teldavo_black_tech.artificial_meridians.off_bay", last(player));
        game.level().m_46597_(new BlockPos(0, 64, 0), BlackTechGenerators.MERIDIAN_REPAIR_BAY.get().m_49966_());
        player.m_7678_(0.5, 65, 0.5, 0, 0);
        use(game, player);
        assertEquals("message.teldavo_black_tech.artificial_meridians.fitted", last(player));
        assertTrue(player.getPersistentData().m_128469_("PlayerPersisted").m_128471_("teldavo_black_tech_artificial_meridians"));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }
}
