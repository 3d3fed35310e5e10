/*
 * Serves the Catalog container for one block on both server and client. On the server, open checks
 * the player's distance and the holder, binds an unowned block to the player, builds the word (the
 * block's shown data with its private entries removed, plus fits and permissions) and sends it
 * with the slot counts, so the client constructor builds the same slot layout. While the menu is
 * open, each broadcast counts up and every tenth rebuilds the word, pushing it through
 * ImmortalNetwork only when it differs. Clicks, names and purchases set sinceSent to 10, so the
 * next broadcast sends at once. Slots run input bay, output bay, satchel, then the player's slots,
 * an order quickMoveStack relies on.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.minecraftforge.network.NetworkHooks;

/** The Catalog is one sheet with tabs: the shop, the three bays, the points, the bond. On the client the
 * bay slots stand only while the bays tab is shown. */
public class ImmortalMenu extends AbstractContainerMenu {

    // the Catalog sheet
    public static final int WIDTH = 256;
    public static final int HEIGHT = 250;

    public static final int PAD = 8;
    public static final int BAR_Y = 30;
    public static final int BAR_HEIGHT = 6;
    public static final int TAB_Y = 40;
    public static final int TAB_WIDTH = 60;
    public static final int TAB_HEIGHT = 14;
    public static final int TABS = 4;
    public static final int ROOM_Y = 58;
    public static final int ROW_HEIGHT = 14;
    public static final int ROWS = 7;
    public static final int BUTTON_WIDTH = 50;

    // the bays tab lays each bay out in rows of BAY_ROW slots
    public static final int BAY_X = 50;
    public static final int BAY_IN_Y = 60;
    public static final int BAY_OUT_Y = 82;
    public static final int SATCHEL_Y = 104;
    public static final int SLOT = 18;
    public static final int BAY_ROW = 10;

    public static final int INVENTORY_X = 48;
    public static final int INVENTORY_Y = 168;
    public static final int HOTBAR_Y = 226;

    // the buttons that change the block's settings, away from the buy range; the server may say no to any
    public static final int OPEN_BUTTON = 10;
    public static final int COLOUR_BUTTON = 11;
    public static final int FACE_BUTTON = 12;
    // sent by a player in creative mode
    public static final int GIFT_BUTTON = 13;
    /**
     * Button ids from 1000 carry a catalog index, from 2000 a point index and from 3000 a Named
     * index; the handler subtracts the base, so 1003 buys catalog entry 3 and 2001 jumps to the
     * second listed point. Past a byte, they come through ImmortalNetwork.Press, not the game's press.
     */
    public static final int BUY_FIRST = 1000;
    public static final int JUMP_FIRST = 2000;
    public static final int UNNAME_FIRST = 3000;

    /** This much qi is given, not sold — what the creative gift grants. */
    public static final long GIFT = 1_000_000L;

    /** How far the player may stand from the block. */
    public static final double REACH = 8.0;

    private final BlockPos pos;
    /** The last word from the server. Set on open, replaced by every later word. */
    private CompoundTag shown;
    /** Null on the client. */
    private final ImmortalBlocks.Holder holder;

    /**
     * Fixed at construction; on the client they come from the open buffer, so both sides index the
     * same slots.
     */
    private final int inSlots;
    private final int outSlots;
    private final int satchelSlots;
    private final int inventoryFirst;

    // the word is pushed again only when it changed
    private CompoundTag lastSent;
    /**
     * Counts broadcasts since the last rebuild; setting it to 10 makes the next broadcast rebuild
     * and send.
     */
    private int sinceSent;


    /** The clientside read. */
    public ImmortalMenu(int window, Inventory inventory, FriendlyByteBuf buffer) {
        // The reads must follow the order open writes them: position, the input, output and
        // satchel counts, then the word.
        this(window, inventory, buffer.m_130135_(), null, buffer.m_130242_(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130260_());
    }

    private ImmortalMenu(int window, Inventory inventory, BlockPos pos, ImmortalBlocks.Holder holder,
            int in, int out, int satchel, CompoundTag shown) {
        super(BlackTechImmortal.CATALOG.get(), window);
        this.pos = pos;
        this.holder = holder;
        // An absent word becomes an empty tag, so shown() does not start out null.
        this.shown = shown == null ? new CompoundTag() : shown;
        this.inSlots = in;
        this.outSlots = out;
        this.satchelSlots = satchel;
        // Kept so the broadcast and the ownership checks can reach the player without a parameter.
        this.viewer = inventory.f_35978_;

        // On the server the slots wrap the block's own handlers; the client builds empty handlers
        // of the sent sizes, which the container's item sync fills.
        ImmortalBays bays = holder == null ? null : ImmortalBays.of(holder);
        ItemStackHandler bayIn = bays != null ? bays.in : new ItemStackHandler(in);
        ItemStackHandler bayOut = bays != null ? bays.out : new ItemStackHandler(out);
        ItemStackHandler bag = bays != null ? bays.satchel : new ItemStackHandler(satchel);

        // the bays first, then the player's inventory and hotbar
        for (int i = 0; i < in; i++)
            m_38897_(new BaySlot(bayIn, i, BAY_X + i % BAY_ROW * SLOT, BAY_IN_Y, true));
        for (int i = 0; i < out; i++)
            m_38897_(new BaySlot(bayOut, i, BAY_X + i % BAY_ROW * SLOT, BAY_OUT_Y, false));
        for (int i = 0; i < satchel; i++)
            m_38897_(new BaySlot(bag, i, BAY_X + i % BAY_ROW * SLOT, SATCHEL_Y + i / BAY_ROW * SLOT, true));

        // With 2 input, 2 output and 10 satchel slots this is 14, and the player's 36 slots follow
        // from there.
        inventoryFirst = f_38839_.size();
        // Inventory indices 9 to 35 are the three main rows; indices 0 to 8, added after them, are
        // the hotbar.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                m_38897_(new Slot(inventory, column + row * 9 + 9, INVENTORY_X + column * SLOT,
                        INVENTORY_Y + row * SLOT));
        for (int column = 0; column < 9; column++)
            m_38897_(new Slot(inventory, column, INVENTORY_X + column * SLOT, HOTBAR_Y));
    }


    /** Opens the Catalog on the block at pos for a player within reach. The first open of an unowned block
     * binds the player as its owner. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // This is also reached from the Ask packet, so a position chosen by the client is checked
        // here.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        // A player beyond the bound of 64 gets no screen and no message.
        if (player.m_20238_(pos.m_252807_()) > 64) return;

        ImmortalBlocks.Holder holder = ImmortalBlocks.at(level, pos);
        if (holder == null) return;
        // Binding happens before the word is built, so the first opener's word already shows them
        // as owner.
        if (ImmortalBlocks.owner(holder.data()) == null)
            ImmortalBlocks.bind(holder, player);

        ImmortalBays bays = ImmortalBays.of(holder);
        int in = bays.in.getSlots(), out = bays.out.getSlots(), satchel = bays.satchel.getSlots();
        // Built once; the same tag goes to the server menu and into the buffer, so both sides
        // start from one word.
        CompoundTag shown = word(level, pos, holder, player);

        Component title = Component.m_237110_("container.teldavo_black_tech.immortal_catalog",
                level.m_8055_(pos).m_60734_().m_49954_());
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (window, inventory, p) -> new ImmortalMenu(window, inventory, pos.m_7949_(), holder, in, out, satchel, shown),
                title), buffer -> {
            // The write order must match the reads in the client constructor.
            buffer.m_130064_(pos);
            buffer.m_130130_(in);
            buffer.m_130130_(out);
            buffer.m_130130_(satchel);
            // the word rides with the open, so the screen has it from the start
            buffer.m_130079_(shown);
        });
    }

    /** Which kinds of addon fit the block at pos, recomputed on every call. */
    public static boolean[] fits(ServerLevel level, BlockPos pos) {
        // Sized by ImmortalRules.FITS, but indices 0 to 8 are set below, so FITS needs at least
        // nine entries.
        boolean[] fits = new boolean[ImmortalRules.FITS.size()];
        BlockEntity entity = level.m_7702_(pos);
        MachineBlockEntity machine = entity instanceof MachineBlockEntity m ? m : null;

        // Index 0 always fits; indices 1 and 8 need any MachineBlockEntity.
        fits[0] = true;
        fits[1] = machine != null;
        fits[2] = machine != null && machine.immortalOutput() != null;
        fits[3] = machine != null && machine.sides().takes(0, null);
        // Index 4 is false wherever index 2 or 3 fits; a position with no block entity passes the
        // handler test.
        fits[4] = !fits[2] && !fits[3]
                // a block that exposes an item handler does not count
                && (entity == null || !entity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent());
        fits[5] = machine != null && ImmortalWork.spender(machine) != null;
        // Index 6 is type-based: either a qi battery or an energy cube qualifies.
        fits[6] = entity instanceof QiBatteryBlockEntity || entity instanceof EnergyCubeBlockEntity;
        fits[7] = entity instanceof PowerEmitterBlockEntity;
        fits[8] = machine != null;
        return fits;
    }

    /** The word the screen draws from: the block's shown data without its private entries, plus what fits
     * and what this player may do. */
    static CompoundTag word(ServerLevel level, BlockPos pos, ImmortalBlocks.Holder holder, Player player) {
        CompoundTag data = holder.data();
        // The listed keys are removed from the tag returned by shown; Owner is then written back
        // below as this player's own flag, not the owner's identity.
        CompoundTag out = ImmortalBlocks.shown(data);
        out.m_128473_("Owner");
        out.m_128473_("Id");
        out.m_128473_("Bank");
        out.m_128473_("Worked");
        out.m_128473_("Print");
        boolean[] fits = fits(level, pos);
        byte[] packed = new byte[fits.length];
        // Fits travels as bytes, 1 for true and 0 for false, so fits {true, false, true} packs to
        // {1, 0, 1}.
        for (int i = 0; i < fits.length; i++) packed[i] = (byte) (fits[i] ? 1 : 0);
        out.m_128382_("Fits", packed);
        out.m_128379_("MaySpend", ImmortalBlocks.maySpend(data, player));
        out.m_128379_("Owner", ImmortalBlocks.isOwner(data, player));
        // offer the gift only to a creative player; the server checks again on the click
        out.m_128379_("Creative", player.m_7500_());
        // Jump buttons index into this same list, so the client's point rows must keep its order.
        out.m_128365_("Points", ImmortalTeleport.list(level, pos, data));
        return out;
    }


    public BlockPos pos() {
        return pos;
    }

    public CompoundTag shown() {
        return shown;
    }

    /** Takes a word that arrived from the server; a null word keeps the last one. */
    public void arrived(CompoundTag word) {
        if (word != null) shown = word;
    }

    public int inSlots() {
        return inSlots;
    }

    public int outSlots() {
        return outSlots;
    }

    public int satchelSlots() {
        return satchelSlots;
    }


    @Override
    public void m_38946_() { // broadcastChanges
        super.m_38946_();
        if (holder == null) return; // client side
        // not every tick: the word is rebuilt from the block's data each time
        if (++sinceSent < 10) return;
        sinceSent = 0;
        // sinceSent is already reset here, so a viewer that fails these checks waits another ten
        // broadcasts.
        if (!(viewer instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;

        CompoundTag word = word(level, pos, holder, player);
        // The whole tag is compared, so an unchanged block sends nothing; lastSent starts null,
        // which no built word equals, so the first rebuild always sends.
        if (word.equals(lastSent)) return;
        lastSent = word;
        // The server menu's own word is kept current as well.
        shown = word;
        // The menu's window id goes along as containerId, so the client can match the word to its
        // open screen.
        ImmortalNetwork.state(player, f_38840_, word);
    }

    // ---- buttons and buying ----

    private final Player viewer;

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the player passes the bound of 64.
        if (player.m_20238_(pos.m_252807_()) > 64) return false;
        // A client menu has no holder, so only the distance applies there.
        if (holder == null) return true;
        // On the server the block at pos must still be immortal and its entity, if any, not
        // removed.
        return ImmortalBlocks.isImmortal(player.m_9236_().m_8055_(pos))
                && (holder.entity() == null || !holder.entity().m_58901_());
    }

    @Override
    public boolean m_6366_(Player player, int button) {
        // Client menus return false; only the server acts on a click.
        if (holder == null || !(player instanceof ServerPlayer sender))
            return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        CompoundTag data = holder.data();
        // every button needs a player who may spend here
        if (!ImmortalBlocks.maySpend(data, player)) {
            sender.m_5661_(Component.m_237110_(
                    "message.teldavo_black_tech.immortal.not_yours",
                    ImmortalBlocks.ownerName(data)), true);
            return false;
        }

        boolean changed = false;
        // Buy ids run from 1000 to 1000 plus the catalog size, exclusive; with 20 entries, 1025
        // matches no branch, changes nothing and returns false.
        if (button >= BUY_FIRST && button < BUY_FIRST + ImmortalRules.CATALOG.size()) {
            // A refused buy falls through with changed false, so the method returns false.
            if (buy(sender, level, ImmortalRules.CATALOG.get(button - BUY_FIRST))) return true; // bought is already a save
        } else if (button >= JUMP_FIRST && button < UNNAME_FIRST) {
            // a jump writes nothing to the block, so no holder.changed()
            ListTag points = ImmortalTeleport.list(level, pos, data);
            int at = button - JUMP_FIRST;
            // An index past the end moves no one, yet the click still reports true.
            if (at < points.size())
                ImmortalTeleport.jump(sender, level, pos, points.m_128728_(at).m_128342_("Id"));
            return true;
        } else if (button >= UNNAME_FIRST) {
            // unnaming a point is for the owner only
            ListTag named = data.m_128437_("Named", 8);
            int at = button - UNNAME_FIRST;
            if (at < named.size() && ImmortalBlocks.isOwner(data, player))
                changed = ImmortalBlocks.name(data, named.m_128778_(at), false);
        } else if (button == OPEN_BUTTON && ImmortalBlocks.isOwner(data, player)) {
            // Toggled in place; a block with no Open key reads false and becomes open on the first
            // press.
            data.m_128379_("Open", !data.m_128471_("Open"));
            changed = true;
        } else if (button == COLOUR_BUTTON && ImmortalBlocks.rank(data, "aura") > 0) {
            data.m_128405_("Colour", ImmortalRules.nextColour(data.m_128451_("Colour")));
            changed = true;
        } else if (button == FACE_BUTTON && ImmortalBlocks.rank(data, "bay_hands") > 0) {
            data.m_128405_("Face",
                    ImmortalRules.nextFace(data.m_128441_("Face") ? data.m_128451_("Face") : -1));
            changed = true;
        } else if (button == GIFT_BUTTON && player.m_7500_()) {
            // a gift, not a purchase
            ImmortalRules.Record record = ImmortalBlocks.record(data);
            // The gift is added to the record directly; no purchase checks or costs apply.
            record.gain(GIFT);
            ImmortalBlocks.write(data, record);
            changed = true;
        }

        if (changed) {
            holder.changed();
            sinceSent = 10; // one word now, not ten ticks from now
        }
        return changed;
    }

    private boolean buy(ServerPlayer player, ServerLevel level, ImmortalRules.Addon addon) {
        CompoundTag data = holder.data();
        ImmortalRules.Record record = ImmortalBlocks.record(data);
        // canBuy returns 0 to allow; any other value indexes REFUSALS to choose the message key
        // suffix.
        int why = ImmortalRules.canBuy(record, addon, fits(level, pos));
        if (why != 0) {
            player.m_5661_(Component.m_237115_("message.teldavo_black_tech.immortal.refused."
                    + ImmortalRules.REFUSALS.get(why)), true);
            return false;
        }

        ImmortalRules.buy(record, addon, fits(level, pos));
        // The record is written and the holder marked changed before any messages or resends.
        ImmortalBlocks.write(data, record);
        holder.changed();
        String family = addon.family().name;
        player.m_5661_(Component.m_237110_("message.teldavo_black_tech.immortal.bought",
                Component.m_237115_("immortal.teldavo_black_tech.family." + family),
                ImmortalRules.roman(addon.rank())), true);

        // addons that change the block or its points have to reach the client
        if (holder.entity() != null && family.equals("quiet"))
            // resend the block so clients redraw it
            level.m_7260_(pos, holder.entity().m_58900_(), holder.entity().m_58900_(), 3);
        if (family.equals("planetary_teleport") || family.equals("interplanetary_teleport") || family.equals("dimensional_teleport"))
            ImmortalTeleport.repoint(level, pos, data);

        // a new bay changes the slots, so the menu is opened again
        if (family.equals("input_bay") || family.equals("output_bay") || family.equals("satchel"))
            open(player, pos);
        else {
            sinceSent = 10; // the new word goes out on the next broadcast
        }
        return true;
    }

    /** Names or unnames a point from the Points tab; only the owner may. */
    public void name(ServerPlayer player, String name, boolean add) {
        // Does nothing in a client menu.
        if (holder == null) return;
        CompoundTag data = holder.data();
        if (!ImmortalBlocks.isOwner(data, player)) return;
        // Only a change that ImmortalBlocks.name reports marks the holder and schedules a word.
        if (ImmortalBlocks.name(data, name, add)) {
            holder.changed();
            sinceSent = 10;
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returning EMPTY ends the shift-click; returning the kept copy signals that something
        // moved.
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack kept = stack.m_41777_();
        // Indices below inventoryFirst are bay slots; with 2 input, 2 output and 10 satchel slots,
        // index 3 is output slot 1 and goes to the player's slots from index 14.
        if (index < inventoryFirst) {
            // from a bay to the player
            if (!m_38903_(stack, inventoryFirst, f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            // input bay first, then the satchel; shift-click never moves anything into the output bay
            boolean moved = inSlots > 0 && m_38903_(stack, 0, inSlots, false);
            // The satchel range starts after the output slots, at inSlots + outSlots, and ends at
            // inventoryFirst.
            if (!moved && satchelSlots > 0) moved = m_38903_(stack, inSlots + outSlots, inventoryFirst, false);
            if (!moved) return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
        else slot.m_6654_();
        // An unchanged count means nothing moved, so EMPTY is returned.
        if (stack.m_41613_() == kept.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return kept;
    }


    // the tab is screen state, not saved: a reopened menu starts at the shop

    private int tab = CATALOG_TAB;

    public int tab() {
        return tab;
    }

    public void tab(int tab) { // clicking a tab — no packet, the slots on offer change with it
        this.tab = tab;
    }

    /**
     * Tab ids run from 0 to 3, TABS of them in all.
     */
    public static final int CATALOG_TAB = 0;
    public static final int BAYS_TAB = 1;
    public static final int POINTS_TAB = 2;
    public static final int BOND_TAB = 3;

    /** A bay slot. On the client it stands only while the bays tab is shown; nothing goes in or out once
     * the block entity is removed. */
    private final class BaySlot extends SlotItemHandler {

        /**
         * False for the output bay, whose slots never accept a placed item.
         */
        private final boolean takes;

        BaySlot(IItemHandler bay, int index, int x, int y, boolean takes) {
            super(bay, index, x, y);
            this.takes = takes;
        }

        @Override
        public boolean m_6659_() { // isActive
            // Server slots stay active whatever tab the client shows; on the client a bay slot is
            // active only on the bays tab, so hidden slots take no clicks.
            return holder != null || tab == BAYS_TAB;
        }

        @Override
        public boolean m_5857_(ItemStack stack) { // mayPlace
            // output slots never take a placement
            return takes && standing() && super.m_5857_(stack);
        }

        @Override
        public boolean m_8010_(Player player) { // mayPickup
            // Taking out is allowed from every bay, the output bay included, while the entity
            // stands.
            return standing() && super.m_8010_(player);
        }

        // true unless the block entity behind the bays has been removed
        private boolean standing() {
            // A client menu has no holder and always reports standing; only the server checks the
            // entity.
            return holder == null || holder.entity() == null || !holder.entity().m_58901_();
        }
    }
}
