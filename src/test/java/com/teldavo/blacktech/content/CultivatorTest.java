package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.blacktech.Game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import standin.Boot;

class CultivatorTest {
    private static String last(ServerPlayer player) {
        return player.messages().get(player.messages().size() - 1).getString();
    }

    private static void use(Boot game, ServerPlayer player) {
        player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(game.level(), player, InteractionHand.MAIN_HAND);
    }

    @Test
    void refineNatalFurnace() {
        Boot game = Game.fresh();
        ServerPlayer player = game.player();
        player.m_21153_(15f);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(BlackTechCultivator.NATAL_FURNACE.get(), 2));
        use(game, player);
        assertEquals(11f, player.m_21223_());
        CompoundTag furnace = player.getPersistentData().m_128469_("PlayerPersisted").m_128469_("BlackTechNatalFurnace");
        assertEquals(0, furnace.m_128451_("Total"));
        assertTrue(furnace.m_128441_("Items"));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        assertEquals("message.teldavo_black_tech.natal_furnace.refined", last(player));
        use(game, player);
        assertEquals("message.teldavo_black_tech.natal_furnace.already", last(player));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }
}
