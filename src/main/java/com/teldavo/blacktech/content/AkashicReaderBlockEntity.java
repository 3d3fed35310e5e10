/*
 * Holds the reader's drives in an ItemStackHandler and keeps a working copy of each slot's
 * item-drive, liquid-drive and power-drive state in parallel per-slot arrays. reread loads a
 * slot's copy whenever a new stack object appears; driveChanged and powerChanged mark slots dirty;
 * write puts dirty copies back onto the very ItemStack they were read from. Extraction, clicks,
 * syncs, saving and takeAll all call write. Power is pooled across slots and exposed as one
 * IEnergyStorage, whose per-tick intake and output are capped by budgets that serverTick resets to
 * rate(). The item, fluid and energy views are handed out as capabilities and invalidated
 * together.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Akashic drive-reader: a row of drive slots, each accepting an item-drive, a
 * liquid-drive or a power-drive. The drives are offered to the digital network as
 * item, liquid and energy stores.
 */
public class AkashicReaderBlockEntity extends BlockEntity implements MenuProvider, DigitalStore.Member, LiquidStore.Member {

    /**
     * Load reads the drives back from the same key.
     */
    public static final String TAG_DRIVES = "Drives";

    private final ItemStackHandler drives;

    /**
     * Each per-slot list is null where the slot holds no drive of that kind, and always has
     * exactly one entry per slot.
     */
    private final List<DriveRules.Drive<ItemKey>> itemDrives;
    private final List<DriveRules.Drive<FluidKey>> liquidDrives;
    /** The exact drive item each kept copy was read from, kept so the copy is written
     *  back to that item. */
    private final ItemStack[] readFrom;
    /**
     * A slot is dirty while its working copy may differ from its item; write and reread clear the
     * flag.
     */
    private final boolean[] dirty;

    /** Per-slot power-drive charge and capacity. */
    private final long[] charge;
    /**
     * Capacity is zero for any slot without a power drive, which is how the bank and write tell
     * power drives apart.
     */
    private final long[] capacity;

    /**
     * These are the energy the bank may still take in and give out this tick; serverTick resets
     * both to rate(), and every real transfer subtracts from them.
     */
    private long inBudget;
    private long outBudget;

    /** The reader's energy bank - the drives' charge as one capacity any energy user can
     *  pour into or draw from. */
    private final IEnergyStorage bank = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // DriveRules.bankIn decides how much of maxReceive the slots accept, given the
            // remaining inBudget; a simulated or empty result spends no budget and marks nothing
            // dirty.
            long accepted = DriveRules.bankIn(charge, capacity, maxReceive, inBudget, simulate);
            if (simulate || accepted <= 0) return (int) accepted;
            inBudget -= accepted;
            powerChanged();
            return (int) accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Extraction is limited by outBudget in the same way; only a real, positive draw
            // spends budget and marks the power slots dirty.
            long given = DriveRules.bankOut(charge, maxExtract, outBudget, simulate);
            if (simulate || given <= 0) return (int) given;
            outBudget -= given;
            powerChanged();
            return (int) given;
        }

        @Override
        public int getEnergyStored() {
            // The summed charge is capped because the interface reports an int: three slots of
            // 1,000,000,000 each report 2,147,483,647.
            return (int) Math.min(Integer.MAX_VALUE, DriveRules.sum(charge));
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, DriveRules.sum(capacity));
        }

        @Override
        public boolean canExtract() {
            // Both directions are refused when no slot holds a power drive, since every capacity
            // is then zero.
            return DriveRules.sum(capacity) > 0;
        }

        @Override
        public boolean canReceive() {
            return DriveRules.sum(capacity) > 0;   // without a power drive it is not a battery
        }
    };
    /**
     * The bank gets a single lazy wrapper so that invalidateCaps can revoke it.
     */
    private final LazyOptional<IEnergyStorage> bankOffer = LazyOptional.of(() -> bank);

    /** Game time of the last rate-limited write-back from {@link #writeSoon}. */
    private long writtenAt = Long.MIN_VALUE;

    private final DigitalStore.Kept kept = new DigitalStore.Kept();
    private final LiquidStore.Kept liquidKept = new LiquidStore.Kept();
    private final LiquidStore.Handler liquidHandler = new LiquidStore.Handler(this);
    private final LazyOptional<IFluidHandler> liquidOffer = LazyOptional.of(() -> liquidHandler);
    /**
     * Sided item requests get a fresh DigitalStore.Faces; unsided ones get the shared whole.
     */
    private final LazyOptional<IItemHandler>  faces = LazyOptional.of(() -> new DigitalStore.Faces(this));
    private final DigitalStore.Whole  whole = new DigitalStore.Whole(this);
    private final LazyOptional<IItemHandler>  wholeOffer = LazyOptional.of(() -> whole);

    public AkashicReaderBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechLogistics.READER_TYPE.get(), pos, state);
        // The slot count is fixed here from the block passed in; a state whose block is not a
        // reader gets grade 0.
        int grade = state.m_60734_() instanceof AkashicReaderBlock ab ? ab.grade() : 0;
        int slots = DriveRules.slots(grade);
        this.itemDrives = new ArrayList<>(slots);
        this.liquidDrives = new ArrayList<>(slots);
        // The lists are filled with nulls so that set(slot, ...) works for every index.
        for (int i = 0; i < slots; i++) { itemDrives.add(null); liquidDrives.add(null); }
        this.readFrom = new ItemStack[slots];
        this.dirty = new boolean[slots];
        this.charge = new long[slots];
        this.capacity = new long[slots];
        this.drives = new ItemStackHandler(slots) {
            @Override public boolean isItemValid(int s, ItemStack stack) {
                return AkashicReaderBlockEntity.isDrive(stack);
            }
            @Override public int getSlotLimit(int s) { return 1; }
            /** Write the held copy back before the drive leaves the slot. */
            @Override public ItemStack extractItem(int s, int amount, boolean simulate) {
                // The copy is written before super removes the stack, while the slot still holds
                // the object it was read from, so the removed drive leaves carrying its current
                // contents.
                if (!simulate) write(s);
                return super.extractItem(s, amount, simulate);
            }
            @Override protected void onContentsChanged(int s) {
                // reread runs first, so the network signal and the neighbour update that follow
                // see the new slot state.
                reread(s);
                AkashicReaderBlockEntity.this.m_6596_();
                // A drive swap changes what the network holds.
                DigitalStore.changed(AkashicReaderBlockEntity.this.f_58857_);
                // Neighbours are updated only when a level exists and its m_5776_() is false.
                if (AkashicReaderBlockEntity.this.f_58857_ != null
                        && !AkashicReaderBlockEntity.this.f_58857_.m_5776_()) {
                    AkashicReaderBlockEntity.this.f_58857_.m_46672_(
                            AkashicReaderBlockEntity.this.f_58858_,
                            AkashicReaderBlockEntity.this.m_58900_().m_60734_());
                }
            }
        };
    }

    public static boolean isDrive(ItemStack s) {
        return ItemDriveItem.is(s) || LiquidDriveItem.is(s) || PowerDriveItem.is(s);
    }

    // ── Power (Forge energy as the drives' charge, one pooled capacity) ───────

    public IEnergyStorage bank() { return bank; }

    /**
     * The rate follows the live block state's grade on each call, not the slot count fixed at
     * construction.
     */
    public long rate() { return DriveRules.powerRate(grade()); }

    private void powerChanged() {
        // Every power slot is marked, because a bank transfer is not traced to a single slot.
        for (int i = 0; i < capacity.length; i++) {
            if (capacity[i] > 0) dirty[i] = true;
        }
        m_6596_();
    }

    /** The reader's machine clock: reset the tier's budgets and send charge onward to
     *  the neighbouring energy receivers. */
    public void serverTick() {
        if (f_58857_ == null) return;
        // The budgets refill before the early return on zero charge, so the bank can still take in
        // up to rate() this tick.
        inBudget = rate();
        outBudget = rate();
        long held = DriveRules.sum(charge);
        if (held <= 0) return;
        List<MachineRules.Taker> takers = new ArrayList<>(6);
        for (Direction side : Direction.values()) {
            BlockPos next = f_58858_.m_121945_(side);
            // Positions failing m_46749_ are skipped, so no neighbour entity is read there.
            if (!f_58857_.m_46749_(next)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(next);
            // Other readers are never fed.
            if (neighbour == null || neighbour instanceof AkashicReaderBlockEntity) continue;
            IEnergyStorage taker = neighbour
                    .getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker == null || !taker.canReceive()) continue;
            // Each taker receives for real, with simulate false; MachineRules.push chooses what to
            // offer each one.
            takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return;
        // push sees the held charge and the remaining outBudget; whatever it reports as given is
        // then drawn from the slots with no budget cap, and outBudget drops by the amount actually
        // drawn.
        long given = MachineRules.push(held, outBudget, takers);
        if (given <= 0) return;
        long drawn = DriveRules.bankOut(charge, given, Long.MAX_VALUE, false);
        outBudget -= drawn;
        powerChanged();
    }

    public int grade() {
        // The grade is read from the current state on each call and is 0 once the state's block is
        // no longer a reader.
        return m_58900_().m_60734_() instanceof AkashicReaderBlock ab ? ab.grade() : 0;
    }

    public ItemStackHandler drives()           { return drives; }
    public int driveSlots()                    { return drives.getSlots(); }
    public DriveRules.Drive<ItemKey> itemDrive(int slot)  {
        // An out-of-range slot gives null, the same as a slot without such a drive.
        return slot >= 0 && slot < itemDrives.size() ? itemDrives.get(slot) : null;
    }
    public DriveRules.Drive<FluidKey> liquidDrive(int slot) {
        return slot >= 0 && slot < liquidDrives.size() ? liquidDrives.get(slot) : null;
    }

    // ── LiquidStore.Member ────────────────────────────────────────────────────

    @Override public LiquidStore liquids() { return liquidKept.of(this); }
    /**
     * A liquid change is handled like any drive change: the slot is marked dirty and m_6596_ is
     * called.
     */
    void liquidChanged(int slot) { driveChanged(slot); }

    // ── DigitalStore.Member ───────────────────────────────────────────────────

    @Override public DigitalStore store() { return kept.of(this); }
    public DigitalStore.Whole whole() { return whole; }
    public boolean lets(ItemStack stack) {
        // Empty stacks and anything DigitalStorageBlockEntity.nests accepts are refused.
        return stack != null && !stack.m_41619_() && !DigitalStorageBlockEntity.nests(stack);
    }

    /** Called when a drive's held contents change - mark this drive dirty so the
     *  pending NBT write lands at the next write-back. */
    void driveChanged(int slot) {
        // An out-of-range slot marks nothing, but m_6596_ still runs.
        if (slot >= 0 && slot < dirty.length) dirty[slot] = true;
        m_6596_();
    }

    /** Recompose the slot's held drive from whatever item is currently in the slot. The
     *  item is remembered so {@link #write} can put the copy back on the right object. */
    private void reread(int slot) {
        ItemStack stack = drives.getStackInSlot(slot);
        // An empty or non-drive stack clears every per-slot value, so the slot contributes
        // nothing.
        if (!isDrive(stack)) {
            itemDrives.set(slot, null);
            liquidDrives.set(slot, null);
            // A removed power drive stores nothing; its charge left with it.
            capacity[slot] = 0;
            charge[slot] = 0;
            readFrom[slot] = null;
            dirty[slot] = false;
        } else if (stack != readFrom[slot]) {
            itemDrives.set(slot, ItemDriveItem.held(stack));
            liquidDrives.set(slot, LiquidDriveItem.held(stack));
            capacity[slot] = PowerDriveItem.capacity(stack);
            charge[slot] = PowerDriveItem.charge(stack);
            readFrom[slot] = stack;
            // A fresh read matches the item, so nothing is pending.
            dirty[slot] = false;
            // A different drive in the slot changes the liquid store.
            LiquidStore.moved();
        }
    }

    /** Write this slot's held drive contents and charge back into the drive item, if the
     *  slot still holds the item they were read from. */
    void write(int slot) {
        if (slot < 0 || slot >= dirty.length || !dirty[slot]) return;
        ItemStack stack = drives.getStackInSlot(slot);
        // If the slot now holds a different object, the copy is dropped unwritten, though the flag
        // is still cleared.
        if (stack == readFrom[slot]) {
            if (itemDrives.get(slot) != null)
                ItemDriveItem.hold(stack, itemDrives.get(slot));
            if (liquidDrives.get(slot) != null)
                LiquidDriveItem.hold(stack, liquidDrives.get(slot));
            // Only power drives carry a charge.
            if (capacity[slot] > 0) PowerDriveItem.charge(stack, charge[slot]);
        }
        dirty[slot] = false;
    }

    /** Flush every pending drive write-back. */
    public void writeAll() {
        for (int s = 0; s < dirty.length; s++) write(s);
    }

    /** Flush pending write-backs, at most once every 20 game ticks. */
    void writeSoon() {
        Level world = f_58857_;
        long now = world == null ? 0 : world.m_46467_();
        // A flush is skipped when the last write was fewer than 20 ticks ago, unless time ran
        // backward (now < writtenAt). With writtenAt at 100, now 115 skips and now 120 writes;
        // without a level, now is 0.
        if (writtenAt != Long.MIN_VALUE && now - writtenAt < 20 && now >= writtenAt) return;
        writtenAt = now;
        writeAll();
    }

    /** Flush and hand back copies of the drives held, for the block breaking. */
    public List<ItemStack> takeAll() {
        writeAll();
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < drives.getSlots(); i++) {
            ItemStack s = drives.getStackInSlot(i);
            // Copies are returned, and the originals stay in the handler.
            if (!s.m_41619_()) out.add(s.m_41777_());
        }
        return out;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        DigitalStore.changed(f_58857_);   // a reader arrives — reconcile the network
    }

    // Unsided queries get the whole store, sided ones the faced item handler.
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // While f_58859_ is set, every request falls through to super.
        if (cap == ForgeCapabilities.ITEM_HANDLER && !f_58859_)
            return side == null ? wholeOffer.cast() : faces.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER && !f_58859_)
            return liquidOffer.cast();
        if (cap == ForgeCapabilities.ENERGY && !f_58859_)
            return bankOffer.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // All four offers are invalidated, so outside holders stop resolving them.
        faces.invalidate();
        wholeOffer.invalidate();
        liquidOffer.invalidate();
        bankOffer.invalidate();
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
        return new AkashicReaderMenu(id, inv, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Pending copies are flushed first, so the saved stacks hold current contents and charge.
        writeAll();
        // Only save the drives tag when a slot holds something.
        boolean any = false;
        for (int i = 0; i < drives.getSlots(); i++) any |= !drives.getStackInSlot(i).m_41619_();
        // When every slot is empty, no drives tag is written at all.
        if (any) tag.m_128365_(TAG_DRIVES, drives.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Keep the handler at this block's slot count whatever size was saved.
        CompoundTag padded = tag.m_128469_(TAG_DRIVES).m_6426_();
        // The Size entry is overwritten with this entity's slot count before deserializing, so a
        // tag saved at another grade still gives a handler of this size.
        padded.m_128405_("Size", itemDrives.size());
        drives.deserializeNBT(padded);
        for (int i = 0; i < itemDrives.size(); i++) {
            readFrom[i] = null;   // recompose even if nothing answers onContentsChanged
            dirty[i] = false;
            // Because readFrom was nulled, reread loads every non-empty drive slot from its stack
            // and calls LiquidStore.moved for it.
            reread(i);
        }
    }
}
