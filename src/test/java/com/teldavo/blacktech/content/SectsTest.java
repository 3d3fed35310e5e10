/*
 * Tests the beast scanner with a new world for each test: the player stands at (0.5, 64, 0.5)
 * holding the scanner. Helpers spawn a plain creature at a chosen z and use the scanner, returning
 * the translation keys of only the messages that use added. One test checks the empty reading, an
 * unranked beast's health, and a read after a realm and rank are set. The other, while sneaking,
 * checks the list of beasts hit by tracker darts.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.teldavo.blacktech.Game;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import standin.Boot;

class SectsTest {
    /** A plain creature standing in for a beast of the world. */
    static final class Beast extends PathfinderMob {
        /**
         * Fixed once, so every Beast spawned in these tests shares the same entity type.
         */
        static final EntityType<Beast> TYPE = new EntityType<>(Beast::new, MobCategory.MONSTER, 0.6F, 1.95F, false, true, 8, 3, "beast");

        Beast(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
        }
    }

    private Boot game;
    private ServerLevel level;
    private ServerPlayer player;
    private ItemStack scanner;

    @BeforeEach
    void boot() {
        game = Game.fresh();
        level = game.level();
        player = game.player();
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        scanner = new ItemStack(BlackTechSects.BEAST_SCANNER.get());
        player.m_21008_(InteractionHand.MAIN_HAND, scanner);
    }

    private List<String> scan() {
        // Messages are counted before the use so that only the lines this scan adds are returned.
        // Each line must carry translatable contents, or the cast fails the test.
        int before = player.messages().size();
        scanner.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        List<String> keys = new ArrayList<>();
        for (Component said : player.messages().subList(before, player.messages().size())) {
            keys.add(((TranslatableContents) said.m_214077_()).m_237508_());
        }
        return keys;
    }

    private Beast beast(double z) {
        Beast beast = new Beast(Beast.TYPE, level);
        // Beasts are placed on the player's x and block column height, and only z changes between
        // them.
        beast.m_6034_(0.5, 64, z);
        level.m_7967_(beast);
        return beast;
    }

    @Test
    void theScannerReadsTheBeastInSight() {
        // With no beast around, the scanner answers with a single "nothing" line. A beast with no
        // realm gets a single "none" line instead.
        assertEquals(List.of("message.teldavo_black_tech.beast_scanner.nothing"), scan());
        Beast beast = beast(6.5);
        assertEquals(List.of("message.teldavo_black_tech.beast_scanner.none"), scan());
        Object[] none = ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237523_();
        // The "none" line's second argument is itself a translatable component, and its first two
        // arguments are the current and maximum health, 20 and 20.
        Object[] health = ((TranslatableContents) ((Component) none[1]).m_214077_()).m_237523_();
        assertEquals("20", String.valueOf(health[0]));
        assertEquals("20", String.valueOf(health[1]));

        Realm third = null;
        // Picks the first realm, in declaration order, whose major rank is 3.
        for (Realm realm : Realm.values()) if (third == null && realm.majorRank() == 3) third = realm;
        BeastCapability.get(beast).get().setRealm(third);
        // Once the beast has a realm and rank 4 under "teldavo_tm_rank", a scan gives three lines:
        // reading, spirit and rank.
        beast.getPersistentData().m_128405_("teldavo_tm_rank", 4);
        assertEquals(List.of("message.teldavo_black_tech.beast_scanner.reading",
                "message.teldavo_black_tech.beast_scanner.spirit",
                "message.teldavo_black_tech.beast_scanner.rank"), scan());
        Object[] spirit = ((TranslatableContents) player.messages().get(player.messages().size() - 2).m_214077_()).m_237523_();
        // The spirit figure is shown with a thousands separator, "3,000".
        assertEquals("3,000", String.valueOf(spirit[0]));
        Object[] rank = ((TranslatableContents) player.messages().get(player.messages().size() - 1).m_214077_()).m_237523_();
        // Rank 4 is shown through the nested "rank.boss" key, not as a bare number.
        assertEquals("message.teldavo_black_tech.beast_scanner.rank.boss",
                ((TranslatableContents) ((Component) rank[0]).m_214077_()).m_237508_());
    }

    @Test
    void sneakingListsTheBeastsTrackerDartsHit() {
        // While sneaking, the scanner lists tracked beasts instead of reading the one in sight;
        // with none tracked it says "none".
        player.m_20260_(true);
        assertEquals(List.of("message.teldavo_black_tech.tracker.none"), scan());
        for (double z : new double[] {6.5, 9.5}) {
            Beast beast = beast(z);
            // Each beast gets its own dart, and the dart's hit handler is called directly, with no
            // flight.
            new TrackerDart(level, player).m_5790_(new EntityHitResult(beast, beast.m_20182_()));
        }
        List<String> told = scan();
        // The listing has three lines, and the count argument of its header line is "2", one for
        // each struck beast.
        assertEquals(3, told.size());
        assertEquals("message.teldavo_black_tech.tracker.list", told.get(0));
        Object[] list = ((TranslatableContents) player.messages().get(player.messages().size() - 3).m_214077_()).m_237523_();
        assertEquals("2", String.valueOf(list[0]));
    }
}
