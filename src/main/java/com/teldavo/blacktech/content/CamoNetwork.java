/*
 * Sets up one network channel whose version string must be "looks" on both sides, and one
 * client-to-server message. register only acts the first time. A LensPress carries just a block
 * position. On the server, arrive checks the sender's open menu, that the position is loaded and
 * that its block entity is a Wearer, then acts on what CamoRules.lensPressed returns.
 */
package com.teldavo.blacktech.content;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The channel for camouflage messages. Its only message is the {@link LensPress lens press}, sent from the client to the server.
 */
public final class CamoNetwork {

    public static final String SPOKEN = "looks";

    private CamoNetwork() {
    }

    /**
     * The same string is both the version and the accepted value on each side, so a peer
     * announcing any other version is refused.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", "looks"), () -> "looks", v -> "looks".equals(v), v -> "looks".equals(v));

    private static boolean registered;

    public static void register() {
        // The guard keeps message id 0 from being added twice.
        if (registered) return;
        registered = true;
        // consumerMainThread runs arrive on the main thread, where it is free to touch the level
        // and the inventory.
        CHANNEL.messageBuilder(LensPress.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(LensPress::write).decoder(LensPress::read).consumerMainThread(LensPress::arrive)
                .add();
    }

    /**
     * A press on the lens button of the block at {@link #pos}: sets a lens from the player's inventory or takes it out again.
     */
    public static final class LensPress {
        private final BlockPos pos;

        public LensPress(BlockPos pos) {
            this.pos = pos;
        }

        void write(FriendlyByteBuf buffer) {
            // Only the position is sent; everything else is looked up on the server.
            buffer.m_130064_(pos);
        }

        static LensPress read(FriendlyByteBuf buffer) {
            return new LensPress(buffer.m_130135_());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            final var me = context.get().getSender();
            // Nothing happens without a sending player or while the lens item is not registered.
            if (me == null || !BlackTechCamo.CHAMELEON_LENS.isPresent()) return;

            // only a player with this block's menu open may press its lens
            if (!(me.f_36096_ instanceof Camo.Socket socket) || !pos.equals(socket.socketAt())) return;
            // An unloaded position is refused, so a press never loads a chunk.
            if (!me.m_9236_().m_46749_(pos)) return;
            if (!(me.m_9236_().m_7702_(pos) instanceof Camo.Wearer wearer)) return;

            final var lens = new ItemStack(BlackTechCamo.CHAMELEON_LENS.get());
            // A negative slot means no lens is carried, and slot >= 0 tells lensPressed exactly
            // that.
            final var slot = me.m_150109_().m_36030_(lens);
            final var action = CamoRules.lensPressed(wearer.dress().lens(), slot >= 0, wearer.wearsWhole());
            switch (action) {
                case 1 -> { // one is carried: use it up and set the lens
                    // One lens is used up from the slot found above.
                    me.m_150109_().m_8020_(slot).m_41774_(1);
                    wearer.setLens(true);
                    me.m_5661_(Component.m_237115_("message.teldavo_black_tech.lens.set"), true);
                }
                case 2 -> { // take the lens out, and drop it if the inventory is full
                    wearer.setLens(false);
                    // The same stack built above is given back, and it is dropped at the player
                    // when it cannot be added.
                    if (!me.m_150109_().m_36054_(lens)) me.m_36176_(lens, false);
                    me.m_5661_(Component.m_237115_("message.teldavo_black_tech.lens.taken"), true);
                }
                case 4 -> me.m_5661_(Component.m_237115_("message.teldavo_black_tech.lens.not_whole"), true);
                // Any other action only shows the "none" message.
                default -> me.m_5661_(Component.m_237115_("message.teldavo_black_tech.lens.none"), true);
            }
        }
    }
}
