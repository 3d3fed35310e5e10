/*
 * Sets up one SimpleChannel for matter traffic, and defines the packet that carries the worth
 * table to a client. register gives message ids in order, TablePart then MatterOrder, so both
 * sides must register the same way or a packet decodes as the wrong type. sendTable splits a table
 * into parts flagged first and last, each encoded entry by entry with registry ids. On the client
 * each decoded part goes to MatterWorth.arrived on the main thread.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The matter channel: the worth table goes from the server to a player, and orders come back
 * from the client to the server.
 */
public final class MatterNetwork {

    /** The protocol version both sides must speak, and the channel's own name for it. */
    public static final String SPOKEN = "matter";

    /** How many table entries one packet carries at most. */
    public static final int PART = 500;

    private MatterNetwork() {}

    /**
     * Both acceptance tests compare the remote version with SPOKEN, so a peer reporting any other
     * word is refused.
     */
    public static final SimpleChannel CHANNEL =
            NetworkRegistry.newSimpleChannel(new ResourceLocation("teldavo_black_tech", SPOKEN), () -> SPOKEN,
                    spoken -> SPOKEN.equals(spoken), spoken -> SPOKEN.equals(spoken));

    private static boolean registered;

    /** Registers the channel's messages; later calls do nothing. */
    public static void register() {
        // The flag makes repeat calls do nothing, so the ids below are handed out only once.
        if (registered) return;
        registered = true;
        // Ids come from counting up from 0, so swapping the two registrations changes what each id
        // means on the wire.
        int id = 0;
        CHANNEL.messageBuilder(TablePart.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TablePart::write).decoder(TablePart::read).consumerMainThread(TablePart::arrive).add();
        CHANNEL.messageBuilder(MatterOrder.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MatterOrder::write).decoder(MatterOrder::read).consumerMainThread(MatterOrder::arrive).add();
    }

    /** Sends a table to one player in parts of at most {@link #PART} entries; the barred items go with the last part. */
    static void sendTable(ServerPlayer player, MatterWorth.Table table) {
        if (player == null || table == null) return;
        List<Map.Entry<Item, MatterRules.Worth>> entries = new ArrayList<>(table.worths().entrySet());
        List<Item> barred = new ArrayList<>(table.barred());
        // Ceiling division with a floor of 1: 0 entries give 1 part, 500 give 1 and 501 give 2, so
        // even an empty table sends one part flagged both first and last.
        int parts = Math.max(1, (entries.size() + PART - 1) / PART);
        for (int i = 0; i < parts; i++) {
            List<Map.Entry<Item, MatterRules.Worth>> slice =
                    entries.subList(Math.min(entries.size(), i * PART), Math.min(entries.size(), (i + 1) * PART));
            // Barred items go only with the final part, so each table sends them exactly once.
            List<Item> barredNow = i == parts - 1 ? barred : List.of();
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new TablePart(i == 0, i == parts - 1, slice, barredNow));
        }
    }

    /** One part of a worth table. */
    public static final class TablePart {
        final boolean first;
        final boolean last;
        final Map<Item, MatterRules.Worth> worths;
        final Set<Item> barred;

        /**
         * Copies the slice into its own map and set, so the part holds no view into sendTable's
         * lists.
         */
        TablePart(boolean first, boolean last, List<Map.Entry<Item, MatterRules.Worth>> slice, List<Item> barred) {
            this.first = first;
            this.last = last;
            this.worths = new HashMap<>();
            for (Map.Entry<Item, MatterRules.Worth> e : slice) worths.put(e.getKey(), e.getValue());
            this.barred = new HashSet<>(barred);
        }

        private TablePart(boolean first, boolean last, Map<Item, MatterRules.Worth> worths, Set<Item> barred) {
            this.first = first;
            this.last = last;
            this.worths = worths;
            this.barred = barred;
        }

        /**
         * Layout: two flags, an entry count, then per entry the item id, seLow, seHigh, share, rel
         * and a low and high pair for each element, then the barred count and ids. read must
         * mirror this exactly, and MatterRules.elements() must match on both sides because no
         * element count is written.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeBoolean(first);
            buf.writeBoolean(last);
            buf.m_130130_(worths.size());
            for (Map.Entry<Item, MatterRules.Worth> e : worths.entrySet()) {
                MatterRules.Worth worth = e.getValue();
                buf.m_130085_(ForgeRegistries.ITEMS.getKey(e.getKey()));
                buf.m_130103_(worth.seLow);
                buf.m_130103_(worth.seHigh);
                buf.m_130130_(worth.share);
                buf.m_130103_(worth.rel);
                for (int el = 0; el < MatterRules.elements(); el++) {
                    buf.m_130103_(worth.low[el]);
                    buf.m_130103_(worth.high[el]);
                }
            }
            buf.m_130130_(barred.size());
            for (Item item : barred) buf.m_130085_(ForgeRegistries.ITEMS.getKey(item));
        }

        static TablePart read(FriendlyByteBuf buf) {
            boolean first = buf.readBoolean();
            boolean last = buf.readBoolean();
            int count = buf.m_130242_();
            Map<Item, MatterRules.Worth> worths = new HashMap<>();
            // Every field of an entry is read before the entry can be dropped, so an unknown id
            // does not shift the rest of the buffer.
            for (int i = 0; i < count; i++) {
                ResourceLocation key = buf.m_130281_();
                long seLow = buf.m_130258_();
                long seHigh = buf.m_130258_();
                int share = buf.m_130242_();
                long rel = buf.m_130258_();
                long[] low = new long[MatterRules.elements()];
                long[] high = new long[MatterRules.elements()];
                for (int el = 0; el < MatterRules.elements(); el++) {
                    low[el] = buf.m_130258_();
                    high[el] = buf.m_130258_();
                }
                // An id the client's own registry does not know is dropped.
                Item item = ForgeRegistries.ITEMS.getValue(key);
                // Items.f_41852_ is treated like null here and never enters the map; the same test
                // applies to barred ids below.
                if (item == null || item == Items.f_41852_) continue;
                worths.put(item, new MatterRules.Worth(seLow, seHigh, low, high, share, rel));
            }
            int barredCount = buf.m_130242_();
            Set<Item> barred = new HashSet<>();
            for (int i = 0; i < barredCount; i++) {
                Item item = ForgeRegistries.ITEMS.getValue(buf.m_130281_());
                if (item != null && item != Items.f_41852_) barred.add(item);
            }
            return new TablePart(first, last, worths, barred);
        }

        void arrive(Supplier<NetworkEvent.Context> ctx) {
            // Registered with consumerMainThread, so this runs on the client's main thread and
            // passes the part on as received.
            MatterWorth.arrived(first, last, worths, barred);
            ctx.get().setPacketHandled(true);
        }
    }
}
