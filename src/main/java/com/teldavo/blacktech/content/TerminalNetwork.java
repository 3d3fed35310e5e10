/*
 * Defines the four messages of one Forge SimpleChannel and how each is encoded, decoded and
 * handled. The server sends ListPart messages carrying an item listing, split by encoded size, and
 * Power messages carrying power state. The client sends Click messages to act on its open
 * ScreenStoreMenu, and Listen messages asking to open what is heard. register must run before any
 * message is sent. Each read must consume fields in exactly the order its write produced them.
 * Handlers run on the main thread through consumerMainThread.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.BroadbandConfig;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The terminal's packets between client and server. */
public final class TerminalNetwork {

    private TerminalNetwork() {}

    /** The protocol version both ends must speak. */
    public static final String SPOKEN = "terminal2";

    /**
     * Both the client and server checks accept only the exact SPOKEN string, so ends with
     * different values refuse each other.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("teldavo_black_tech", "terminal"),
            () -> SPOKEN,
            SPOKEN::equals,
            SPOKEN::equals);

    /**
     * Guards register so that a second call adds nothing. The discriminators 0 to 3 below must
     * match on both ends.
     */
    private static boolean registered;

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // ListPart and Power go only to clients, and Click and Listen go only to servers.
        CHANNEL.messageBuilder(ListPart.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ListPart::write)
                .decoder(ListPart::read)
                .consumerMainThread(ListPart::arrive)
                .add();
        CHANNEL.messageBuilder(Click.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Click::write)
                .decoder(Click::read)
                .consumerMainThread(Click::arrive)
                .add();
        CHANNEL.messageBuilder(Power.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Power::write)
                .decoder(Power::read)
                .consumerMainThread(Power::arrive)
                .add();
        CHANNEL.messageBuilder(Listen.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Listen::write)
                .decoder(Listen::read)
                .consumerMainThread(Listen::arrive)
                .add();
    }

    /**
     * Asks the server to open what the heavenly ear arrays in the player's open menu hear.
     *
     * <p>Only menus tagged {@code hears_broadcasts} answer.
     */
    public static final class Listen {

        /** The menu types that may hear broadcasts. */
        public static final TagKey<MenuType<?>>
                HEARS = TagKey.m_203882_(
                        Registries.f_256798_,
                        new ResourceLocation("teldavo_black_tech", "hears_broadcasts"));

        /** Whether this is a menu that may hear. */
        public static boolean hears(AbstractContainerMenu menu) {
            if (menu == null) {
                return false;
            }
            try {
                // Looks up the menu's type in the menu registry and tests it against the HEARS
                // tag.
                return BuiltInRegistries.f_256818_.m_263177_(menu.m_6772_()).m_203656_(HEARS);
            } catch (UnsupportedOperationException noType) {
                // A menu without a type is in no tag.
                return false;
            }
        }

        public void send() {
            CHANNEL.sendToServer(this);
        }

        /**
         * Listen carries no data. The message itself is the request, and the server reads
         * everything else from the sender's open menu.
         */
        void write(FriendlyByteBuf buffer) {}

        static Listen read(FriendlyByteBuf buffer) {
            return new Listen();
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // The packet is marked handled before any check, so a refused request also ends
            // quietly.
            context.get().setPacketHandled(true);
            ServerPlayer player = context.get().getSender();
            if (player == null || !hears(player.f_36096_)) {
                return;
            }
            int grade = -1;
            // The best ear wins. grade starts at -1 and rises to the highest grade among
            // HeavenlyEarArrayItem stacks in the menu's slots. Slots whose container is the
            // player's m_150109_ are skipped.
            for (Slot slot : player.f_36096_.f_38839_) {
                if (slot.f_40218_ == player.m_150109_()) {
                    continue;
                }
                if (slot.m_7993_().m_41720_() instanceof HeavenlyEarArrayItem ear) {
                    grade = Math.max(grade, ear.grade());
                }
            }
            // A menu with no ear leaves grade at -1 and hears with 0. Otherwise the reach from
            // BroadbandConfig and the grade go to BroadbandRules.earHearing.
            int hearing = grade < 0
                    ? 0
                    : BroadbandRules.earHearing(BroadbandConfig.earReach(), grade);
            if (!ScreenStoreMenu.openHeard(player, hearing)) {
                // Nothing was heard.
                player.m_5661_(Component.m_237115_("message.teldavo_black_tech.heard.none"), true);
            }
        }
    }

    /**
     * The power held and its capacity, a cost, and a {@code notice} ({@link #NONE},
     * {@link #PAID} or {@link #REFUSED}) with its amount.
     */
    public static final class Power {

        public static final int NONE = 0;
        public static final int PAID = 1;
        public static final int REFUSED = 2;
        /**
         * The menu window id the values belong to, passed on to the client handler with the rest.
         */
        final int window;
        final long held;
        final long capacity;
        final long cost;
        final int notice;
        final long amount;

        Power(int window, long held, long capacity, long cost, int notice, long amount) {
            this.window = window;
            this.held = held;
            this.capacity = capacity;
            this.cost = cost;
            this.notice = notice;
            this.amount = amount;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(window);
            // Negative longs are written as 0, so held, capacity, cost and amount always arrive
            // non-negative.
            buffer.m_130103_(Math.max(0, held));
            buffer.m_130103_(Math.max(0, capacity));
            buffer.m_130103_(Math.max(0, cost));
            buffer.m_130130_(notice);
            buffer.m_130103_(Math.max(0, amount));
        }

        static Power read(FriendlyByteBuf buffer) {
            // Fields are read in the order write puts them. Reordering either side shifts every
            // field after the change.
            int window = buffer.m_130242_();
            long held = buffer.m_130258_();
            long capacity = buffer.m_130258_();
            long cost = buffer.m_130258_();
            // An unknown notice reads as none.
            int notice = buffer.m_130242_();
            long amount = buffer.m_130258_();
            return new Power(window, held, capacity, cost,
                    notice == PAID || notice == REFUSED ? notice : NONE,
                    amount);
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // Hands every field unchanged to ScreenStoreMenu.powerArrived, on the main thread.
            ScreenStoreMenu.powerArrived(window, held, capacity, cost, notice, amount);
            context.get().setPacketHandled(true);
        }
    }

    /** One entry of the listing: an item and how many of it. */
    public record Kind(ItemStack thing, long count) {}

    /** Sends the power state to a player. */
    static void power(ServerPlayer player, int window,
            long held, long capacity, long cost, int notice, long amount) {
        // Does nothing for a null player. Otherwise one Power message goes to that player alone.
        if (player == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new Power(window, held, capacity, cost, notice, amount));
    }

    /** Sends a listing to a player, dividing it when it is too large to be one packet. */
    static void send(ServerPlayer player, int window, List<Kind> kinds, int inventories) {
        if (player == null) {
            return;
        }
        // Each Kind is encoded once into a throwaway buffer only to learn its byte size, and the
        // buffer is released right away. These sizes go to TerminalRules.parts with a budget of
        // 500000.
        int[] sizes = new int[kinds.size()];
        for (int i = 0; i < kinds.size(); i++) {
            FriendlyByteBuf measure =
                    new FriendlyByteBuf(Unpooled.buffer());
            writeKind(measure, kinds.get(i));
            sizes[i] = measure.readableBytes();
            measure.release();
        }
        List<int[]> parts = TerminalRules.parts(sizes, 500000);
        for (int p = 0; p < parts.size(); p++) {
            // Each run is a start index and an exclusive end for subList. The first part is
            // flagged first and the last part flagged last, so a single part carries both flags.
            int[] run = parts.get(p);
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new ListPart(window, p == 0, p == parts.size() - 1,
                            inventories, kinds.subList(run[0], run[1])));
        }
    }

    private static void writeKind(FriendlyByteBuf buffer, Kind kind) {
        // The same encoding measures a Kind in send and writes it in ListPart.write, so the
        // measured sizes match what is sent.
        buffer.m_130055_(kind.thing());
        buffer.m_130103_(kind.count());
    }

    /**
     * A click in the terminal: take or put, with the stack, mouse button and shift. It only
     * reaches the menu whose window id it names.
     */
    public static final class Click {

        public static final int TAKE = 0;
        public static final int PUT = 1;
        /**
         * window must equal the server menu's id, or the click has no effect.
         */
        final int window;
        final int action;
        final ItemStack thing;
        final int button;
        final boolean shift;

        public Click(int window, int action, ItemStack thing, int button, boolean shift) {
            this.window = window;
            this.action = action;
            this.thing = thing;
            this.button = button;
            this.shift = shift;
        }

        /** Sends the click on the channel the listing came on. */
        public void send() {
            CHANNEL.sendToServer(this);
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(window);
            buffer.m_130130_(action);
            buffer.m_130055_(thing);
            buffer.m_130130_(button);
            buffer.writeBoolean(shift);
        }

        static Click read(FriendlyByteBuf buffer) {
            // Java evaluates constructor arguments left to right, so these reads run in the order
            // write used: window, action, stack, button, shift.
            return new Click(buffer.m_130242_(), buffer.m_130242_(),
                    buffer.m_130267_(), buffer.m_130242_(), buffer.readBoolean());
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            ServerPlayer player = context.get().getSender();
            // A click naming a closed or different window, or arriving while the open menu is not
            // a ScreenStoreMenu, is dropped without a reply.
            if (player != null && player.f_36096_ instanceof ScreenStoreMenu menu
                    && menu.f_38840_ == window) {
                menu.click(player, action, thing, button, shift);
            }
            // The packet is marked handled whether or not the click was used.
            context.get().setPacketHandled(true);
        }
    }

    /** One part of a listing that is split across packets. */
    public static final class ListPart {

        final int window;
        final boolean first;
        final boolean last;
        final int inventories;
        /**
         * Only this part's entries. first and last mark this part's place in the whole listing, as
         * set in send.
         */
        final List<Kind> kinds;

        ListPart(int window, boolean first, boolean last, int inventories, List<Kind> kinds) {
            this.window = window;
            this.first = first;
            this.last = last;
            this.inventories = inventories;
            this.kinds = kinds;
        }

        void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(window);
            buffer.writeBoolean(first);
            buffer.writeBoolean(last);
            buffer.m_130130_(inventories);
            // The entry count comes before the entries so that read knows how many to take.
            buffer.m_130130_(kinds.size());
            for (Kind kind : kinds) {
                writeKind(buffer, kind);
            }
        }

        static ListPart read(FriendlyByteBuf buffer) {
            int window = buffer.m_130242_();
            boolean first = buffer.readBoolean();
            boolean last = buffer.readBoolean();
            int inventories = buffer.m_130242_();
            // Reads at most 2000 entries.
            int count = Math.min(buffer.m_130242_(), 2000);
            List<Kind> kinds = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                ItemStack thing = buffer.m_130267_();
                long held = buffer.m_130258_();
                // Empty stacks are dropped and negative counts become 0, so a part may hold fewer
                // kinds than its count.
                if (!thing.m_41619_()) {
                    kinds.add(new Kind(thing, Math.max(0, held)));
                }
            }
            return new ListPart(window, first, last, inventories, kinds);
        }

        void arrive(Supplier<NetworkEvent.Context> context) {
            // Each part is handed on by itself with its window, flags and inventories. Nothing is
            // joined here.
            ScreenStoreMenu.arrived(window, first, last, inventories, kinds);
            context.get().setPacketHandled(true);
        }
    }
}
