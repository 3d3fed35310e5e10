/*
 * Exercises the holo projector in a fresh game for each test, with a lowest-grade projector at
 * HOLO and the player 8 blocks away along z. Helpers click the block as the player and read the
 * newest chat message as a translation key, strip numbers out of message arguments, push energy in
 * through the energy capability, advance one second, and press buttons of the client's open menu.
 * The tests cover the first baseline scan and its change detection, the block limit, the settings
 * menu, linking to an overseer network, and the helper spirit's payment, warnings, chat commands
 * and client voice lines.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import standin.Boot;

class HoloProjectorsTest {
    private static final BlockPos HOLO = new BlockPos(0, 64, 0);
    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;
    private HoloProjectorBlockEntity projector;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        player.m_6034_(0.5, 64, 8.5);
        // Index 0 of PROJECTORS, the grade whose limit the too_many test expects to be 500 blocks.
        level.m_46597_(HOLO, BlackTechHolo.PROJECTORS.get(0).get().m_49966_());
        projector = (HoloProjectorBlockEntity) level.m_7702_(HOLO);
    }

    private TranslatableContents click(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The newest message is cast to TranslatableContents, so a literal-text message here
        // throws ClassCastException.
        return (TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_();
    }

    private static String figure(Object arg) {
        // Drops every non-digit, so an argument such as "1,000" compares as "1000" and "13" stays
        // "13".
        return String.valueOf(arg).replaceAll("\\D", "");
    }

    private void power(int fe) {
        // Side is null and simulate is false; if the capability were absent, orElse(null) would
        // make this throw NullPointerException.
        projector.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).receiveEnergy(fe, false);
    }

    private void fill() {
        var store = projector.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
        // A single receiveEnergy call may accept less than asked, so it repeats, up to 100 times,
        // until the store is full.
        for (int i = 0; i < 100 && store.getEnergyStored() < store.getMaxEnergyStored(); i++) store.receiveEnergy(Integer.MAX_VALUE, false);
    }

    private void second() {
        // Twenty ticks is one second at the game's normal tick rate.
        game.tick(20);
    }

    private void press(int button) {
        // Sends a button id for the local player's open container, so the server-side menu handles
        // it as a button press.
        game.minecraft().f_91072_.m_105208_(game.localPlayer().f_36096_.f_38840_, button);
    }

    @Test
    void theFirstClickTakesABaselineThatNoticesABrokenBlock() {
        // Twelve casings in two rows at y 62: i % 6 gives x from -4 to 1 and i / 6 gives z -2 or
        // -1, so i = 7 lands at (-3, 62, -1).
        for (int i = 0; i < 12; i++) level.m_46597_(new BlockPos(-4 + i % 6, 62, -2 + i / 6), BlackTechDecor.MACHINE_CASING.get().m_49966_());
        TranslatableContents told = click(HOLO);
        assertEquals("message.teldavo_black_tech.holo.baseline", told.m_237508_());
        // The first message argument holds the block count that baseline scan found for this
        // layout.
        assertEquals("13", figure(told.m_237523_()[0]));
        power(400);
        power(400);
        second();
        assertEquals(75, projector.status());
        // Nothing differs from the baseline yet, so channel 5 of the readout shows 0.
        assertEquals(0, projector.readout().plain(5));
        // Removes the casing placed at i = 0; after one more second the readout counts that single
        // change.
        level.m_46597_(new BlockPos(-4, 62, -2), Blocks.f_50016_.m_49966_());
        second();
        assertEquals(1, projector.readout().plain(5));
    }

    @Test
    void fiveGroundLayersAreTooManyForTheLowestGrade() {
        // Ten by ten columns over five layers place 500 casings; the refusal message reports 501
        // found against 500 allowed.
        for (int dy = -5; dy <= -1; dy++)
            for (int dx = -5; dx <= 4; dx++)
                for (int dz = -5; dz <= 4; dz++)
                    level.m_46597_(HOLO.m_7918_(dx, dy, dz), BlackTechDecor.MACHINE_CASING.get().m_49966_());
        TranslatableContents told = click(HOLO);
        assertEquals("message.teldavo_black_tech.holo.too_many", told.m_237508_());
        assertEquals("501", figure(told.m_237523_()[0]));
        assertEquals("500", figure(told.m_237523_()[1]));
        // Over the limit, no baseline is stored.
        assertFalse(projector.based());
    }

    @Test
    void theSettingsMenuZoomsResizesAndWidensTheRadius() {
        // The first click takes the baseline; the second opens the settings menu asserted below.
        click(HOLO);
        click(HOLO);
        assertInstanceOf(HoloProjectorMenu.class, player.f_36096_);
        assertEquals(200, projector.zoom());
        // Button 16 raises zoom from 200 to 300; width is still 10 at this point.
        press(16);
        assertEquals(300, projector.zoom());
        assertEquals(10, projector.width());
        // Button 20 sets width to 8 and, as the next assertion shows, takes a new baseline.
        press(20);
        assertEquals(8, projector.width());
        assertEquals("message.teldavo_black_tech.holo.baseline",
                ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_());
        assertEquals(50, projector.radius());
        // Button -118 raises the radius from 50 to 60.
        press(-118);
        assertEquals(60, projector.radius());
    }

    @Test
    void aLinkedProjectorShowsItsNetworkMembers() {
        BlockPos core = new BlockPos(10, 64, 0);
        level.m_46597_(core, BlackTechGrid.OVERSEER_CORE.get().m_49966_());
        second();
        for (int i = 0; i < 3; i++) {
            // Three batteries at x 20 and z 0, 4 and 8, each joined to network 1 by its packed
            // position.
            BlockPos battery = new BlockPos(20, 64, 4 * i);
            level.m_46597_(battery, BlackTechBlocks.LOW_QI_BATTERY.get().m_49966_());
            OverseerData.of(level).join(battery.m_121878_(), 1);
        }
        ItemStack linker = new ItemStack(BlackTechScreens.SIGNAL_LINK.get());
        player.m_21008_(InteractionHand.MAIN_HAND, linker);
        // The linker is used on the core first and then on the projector, and the last message
        // must be the projector-link confirmation.
        for (BlockPos pos : new BlockPos[] {core, HOLO}) {
            linker.m_41720_().onItemUseFirst(linker, new UseOnContext(player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        }
        assertEquals("message.teldavo_black_tech.overseer.holo_linked",
                ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237508_());
        power(400);
        second();
        assertEquals(75, projector.status());
        // Channel 4 of the readout counts the three joined batteries.
        assertEquals(3, projector.readout().plain(4));
    }

    /** A monster standing in for an intruder of the world. */
    static final class Intruder extends net.minecraft.world.entity.PathfinderMob implements net.minecraft.world.entity.monster.Enemy {
        /**
         * Built directly rather than registered, as a MONSTER-category type with a 0.6 by 1.95
         * box; implementing Enemy marks it hostile.
         */
        static final net.minecraft.world.entity.EntityType<Intruder> TYPE = new net.minecraft.world.entity.EntityType<>(Intruder::new,
                net.minecraft.world.entity.MobCategory.MONSTER, 0.6F, 1.95F, false, true, 8, 3, "intruder");

        Intruder(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.PathfinderMob> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
    }

    /** The helper lines the player was told in chat since {@code from}, by their line word. */
    private java.util.List<String> spoken(int from) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // subList throws if from is past the current message count.
        for (var said : player.messages().subList(from, player.messages().size())) {
            // Only the sibling parts of each message are checked, so a helper key held as a
            // message's own contents is not collected.
            for (var part : said.m_7360_()) {
                if (part.m_214077_() instanceof TranslatableContents t && t.m_237508_().startsWith("chat.teldavo_black_tech.helper.")) {
                    // Keeps the word after the prefix, so
                    // "chat.teldavo_black_tech.helper.greeting" becomes "greeting".
                    lines.add(t.m_237508_().substring("chat.teldavo_black_tech.helper.".length()));
                }
            }
        }
        return lines;
    }

    /** A based projector, with 1,000 FE, whose helper spirit the player set. */
    private void awakeHelper() {
        // The first click takes the baseline and the second, with the spirit in hand, sets the
        // helper; the hand is emptied afterwards so later clicks do not carry it.
        click(HOLO);
        fill();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechBattlesuit.ARTIFACT_SPIRIT.get()));
        click(HOLO);
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertEquals(true, projector.helper().holds());
    }

    @Test
    void theHelperWakesWhenPaidAndWarnsOfIntruders() {
        awakeHelper();
        long before = projector.stored();
        int from = player.messages().size();
        second();
        assertEquals(true, projector.helper().awake());
        // During this second the stored energy must fall by exactly 500, counted as 400 plus 100.
        assertEquals(before - 400 - 100, projector.stored());
        assertEquals(java.util.List.of("greeting"), spoken(from));

        Intruder intruder = new Intruder(Intruder.TYPE, level);
        intruder.m_6034_(2.5, 64, 2.5);
        level.m_7967_(intruder);
        // Refills the store before the second, so the warning check runs with the projector fully
        // charged.
        fill();
        from = player.messages().size();
        second();
        assertEquals(java.util.List.of("intruder"), spoken(from));
    }

    @Test
    void theHelperAnswersItsOwnerAndNotAStranger() {
        awakeHelper();
        second();
        int from = player.messages().size();
        // Chat goes through the Forge event bus as the server would post it; "Ling, status" and
        // the later "ling voice" show both capitalisations are accepted.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(player, "Ling, status", net.minecraft.network.chat.Component.m_237113_("Ling, status")));
        assertEquals(java.util.List.of("status_ok"), spoken(from));

        from = player.messages().size();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(player, "ling voice", net.minecraft.network.chat.Component.m_237113_("ling voice")));
        assertEquals(java.util.List.of("voice_changed"), spoken(from));
        assertEquals(1, projector.helper().voice());

        // nameUUIDFromBytes gives the stranger the same UUID on every run; joining the player list
        // makes it a real server player.
        ServerPlayer stranger = new ServerPlayer(game.server(), level, new com.mojang.authlib.GameProfile(java.util.UUID.nameUUIDFromBytes("s".getBytes()), "Stranger"));
        game.server().m_6846_().join(stranger);
        stranger.m_6034_(0.5, 64, 6.5);
        from = player.messages().size();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(stranger, "Ling, status", net.minecraft.network.chat.Component.m_237113_("Ling, status")));
        // The owner's chat receives the helper's reply to the stranger, and it is "unknown".
        assertEquals(java.util.List.of("unknown"), spoken(from));

        from = player.messages().size();
        // After the owner welcomes Stranger by name, the same status request is answered normally.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(player, "ling welcome Stranger", net.minecraft.network.chat.Component.m_237113_("ling welcome Stranger")));
        assertEquals(java.util.List.of("welcome"), spoken(from));
        from = player.messages().size();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.ServerChatEvent(stranger, "Ling, status", net.minecraft.network.chat.Component.m_237113_("Ling, status")));
        assertEquals(java.util.List.of("status_ok"), spoken(from));
    }

    @Test
    void theClientVoicesASpokenLineInItsLanguage() {
        game.minecraft().m_91102_().m_264110_("es_mx");
        // Clears WAITING while holding its monitor, so other code synchronized on it never sees a
        // half-cleared list.
        synchronized (HelperNetwork.Heard.WAITING) {
            HelperNetwork.Heard.WAITING.clear();
        }
        var sounds = game.minecraft().m_91106_();
        int before = sounds.played().size();
        HelperNetwork.speak(player, HOLO, 0, 7, 100);
        // Ticks one at a time, at most 100 times, until a new sound has been played.
        for (int i = 0; i < 100 && sounds.played().size() == before; i++) game.tick(1);
        var played = sounds.played();
        // The language is restored before asserting, so it is reset even when the assertion fails.
        game.minecraft().m_91102_().m_264110_("en_us");
        // With es_mx selected, the line's sound is expected to be the ".es" variant.
        assertEquals("teldavo_black_tech:helper.calm.greeting.es",
                String.valueOf(played.get(played.size() - 1).m_7904_()));
    }
}
