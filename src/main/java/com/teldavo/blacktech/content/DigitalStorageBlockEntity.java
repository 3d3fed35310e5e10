/*
 * Holds one block's share of stored items plus a one-slot filter, and exposes them through Forge
 * item handlers and a menu. The share is sized once from the block's grade at construction. The
 * filter slot keeps a cached reading in sync so that lets can test stacks without re-reading the
 * slot. Sided queries get a per-face handler, unsided ones get the whole network, and both are
 * invalidated with the entity's capabilities. Contents are saved as a list of filled places, and
 * the static write and read helpers are shared with DigitalStorageItem for stacks carrying block
 * data.
 */
package com.teldavo.blacktech.content;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The storage block's entity. It keeps the stored things and the filter
 * slot, and offers them to item handlers.
 */
public class DigitalStorageBlockEntity extends BlockEntity implements MenuProvider, DigitalStore.Member {

    public static final String TAG_THINGS = "Things";

    public static final String TAG_FILTER = "Filter";

    static final String TAG_PLACE = "Place";
    static final String TAG_KIND = "Kind";
    static final String TAG_COUNT = "Count";

    /**
     * Sized from the grade at construction; a later grade change in the block state does not
     * resize it.
     */
    private final DigitalRules.Share<ItemKey> share;
    private final DigitalStore.Kept kept = new DigitalStore.Kept();
    /**
     * Cached view of the filter slot, refreshed whenever the slot changes or the entity loads.
     */
    private final ItemFilters.Read read = new ItemFilters.Read();

    private final ItemStackHandler filter = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ItemFilters.isFilter(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // One filter at a time, whatever the filter item's own stack size.
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Keeps the cached filter in step before marking the entity for saving.
            read.set(getStackInSlot(0));
            m_6596_();
        }
    };

    /** Offered to queries from a side. */
    private final LazyOptional<IItemHandler> faces = LazyOptional.of(() -> new DigitalStore.Faces(this));

    /** The whole network, offered to queries without a side. */
    private final DigitalStore.Whole whole = new DigitalStore.Whole(this);
    private final LazyOptional<IItemHandler> wholeOffer = LazyOptional.of(() -> whole);

    public DigitalStorageBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechLogistics.STORE_TYPE.get(), pos, state);
        // A state from any other block falls back to the grade 0 sizes.
        int grade = state.m_60734_() instanceof DigitalStorageBlock block ? block.grade() : 0;
        this.share = new DigitalRules.Share<>(DigitalRules.places(grade), DigitalRules.each(grade));
    }

    /** The grade of the block this sits in, or 0. */
    public int grade() {
        return m_58900_().m_60734_() instanceof DigitalStorageBlock block ? block.grade() : 0;
    }

    public DigitalRules.Share<ItemKey> share() {
        return share;
    }

    @Override
    public DigitalStore store() {
        return kept.of(this);
    }

    /** The handler over the whole network. */
    public DigitalStore.Whole whole() {
        return whole;
    }

    public ItemStackHandler filter() {
        return filter;
    }

    /**
     * Whether a stack may be stored: it must pass the filter and must not
     * carry contents of its own.
     */
    public boolean lets(ItemStack stack) {
        // Null and empty stacks are refused before the filter is consulted.
        return stack != null && !stack.m_41619_() && read.lets(stack) && !nests(stack);
    }

    /** Whether a stack carries contents of its own, such as a loaded battlesuit piece or block data. */
    static boolean nests(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return false;
        // A stack for which pieceOf returns 1 and which still holds anything counts as nesting,
        // whatever its other keys.
        if (BattlesuitArmorItem.pieceOf(stack) == 1 && BattlesuitRules.holdsAnything(tag)) return true;
        Set<String> keys = new HashSet<>(tag.m_128431_());
        CompoundTag block = tag.m_128469_("BlockEntityTag");
        // An empty or absent BlockEntityTag is passed on as null rather than as an empty set.
        Set<String> entry = block.m_128456_() ? null : new HashSet<>(block.m_128431_());
        return DigitalRules.nests(keys, entry);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        // Nothing is offered once the entity is removed. A null side gives the whole network, and
        // any face gives the per-face handler.
        if (capability == ForgeCapabilities.ITEM_HANDLER && !f_58859_) {
            return side == null ? wholeOffer.cast() : faces.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both offers are dropped so holders of the old handlers see them as invalid after
        // removal.
        faces.invalidate();
        wholeOffer.invalidate();
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new DigitalStorageMenu(id, inventory, this);
    }

    /** Writes the filled places to a list. */
    public static ListTag write(DigitalRules.Places<ItemKey> share) {
        ListTag list = new ListTag();
        for (int place = 0; place < share.places(); place++) {
            ItemKey kind = share.kind(place);
            // Empty places are skipped, so the list holds only filled ones, each keeping its own
            // place index.
            if (kind == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128405_(TAG_PLACE, place);
            // The kind is saved as a one-item stack. The real amount goes in Count as a long, so
            // it is not limited to an int.
            entry.m_128365_(TAG_KIND, kind.stack(1L).m_41739_(new CompoundTag()));
            entry.m_128356_(TAG_COUNT, share.count(place));
            list.add(entry);
        }
        return list;
    }

    /** Fills places from a list written by {@link #write}. */
    public static void read(ListTag list, DigitalRules.Places<ItemKey> into) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            int place = entry.m_128451_(TAG_PLACE);
            ItemStack kind = ItemStack.m_41712_(entry.m_128469_(TAG_KIND));
            long count = entry.m_128454_(TAG_COUNT);
            // Entries with an empty kind, a non-positive count or a place outside the target are
            // dropped. An entry for place 70 read into 64 places is skipped, not wrapped.
            if (kind.m_41619_() || count <= 0 || place < 0 || place >= into.places()) continue;
            into.set(place, ItemKey.of(kind), count);
        }
    }

    /** Saves the stored things and the filter, each only when present. */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty share and an empty filter write no keys, so an empty block saves no Things or
        // Filter entry.
        if (share.used() > 0) tag.m_128365_(TAG_THINGS, write(share));
        if (!filter.getStackInSlot(0).m_41619_()) tag.m_128365_(TAG_FILTER, filter.getStackInSlot(0).m_41739_(new CompoundTag()));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Every place is cleared first, so places absent from the saved list do not keep their old
        // contents.
        for (int place = 0; place < share.places(); place++) share.set(place, null, 0L);
        // 10 is the compound tag type
        read(tag.m_128437_(TAG_THINGS, 10), share);
        ItemStack held = ItemStack.m_41712_(tag.m_128469_(TAG_FILTER));
        filter.setStackInSlot(0, held);
        read.set(held);
    }
}
