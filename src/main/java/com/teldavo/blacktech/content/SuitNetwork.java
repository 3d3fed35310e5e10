/*
 * Registers one message on the suit channel that the client sends to the server and that carries
 * no payload. When it arrives, handling runs on the main thread. If no suit piece is worn, the
 * server puts a message on the player's action bar. Otherwise it opens SuitMenu's server
 * constructor and writes the chest frame's grade into the opening buffer, where the client
 * constructor reads it back. Both sides must report the same protocol string, SPOKEN, to connect.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The suit's channel. The client says that the suit was asked for, and the server decides
 * whether there is a suit on the body to open.
 */
public final class SuitNetwork {

    public static final String SPOKEN = "suit";

    private SuitNetwork() {}

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("teldavo_black_tech", "suit"), () -> SPOKEN, SPOKEN::equals, SPOKEN::equals);
    private static boolean registered;

    public static void register() {
        // Repeat calls do nothing, so the message is registered under id 0 only once.
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(Open.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder(Open::write).decoder(Open::read).consumerMainThread(Open::arrive).add();
    }

    /**
     * The request to open the suit. It carries nothing; the server opens the menu when a suit is
     * worn and tells the player otherwise.
     */
    public static final class Open {
        void write(FriendlyByteBuf buffer) {
        }

        static Open read(FriendlyByteBuf buffer) {
            return new Open();
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // Missing when the message did not come from a player, in which case it is dropped.
            ServerPlayer player = context.get().getSender();
            if (player == null) {
                return;
            }
            if (!SuitMenu.wearsSuit(player)) {
                // The true flag shows the text on the action bar rather than in chat.
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.suit.not_worn"), true);
                return;
            }
            // wearsSuit accepts any piece, while worn() needs the chest piece, so a player without
            // the chest frame still gets a screen, with the grade taken from an empty stack.
            int grade = BattlesuitArmorItem.gradeOf(SuitMenu.worn(player));
            NetworkHooks.openScreen(player,
                new SimpleMenuProvider((id, inventory, opener) -> new SuitMenu(id, inventory, opener), SuitMenu.title()),
                buffer -> buffer.m_130130_(grade));
        }
    }
}
