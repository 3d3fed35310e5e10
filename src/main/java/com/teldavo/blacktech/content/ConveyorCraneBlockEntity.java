/*
 * Runs a crane machine that moves one stack at a time from the item handler at source() to a
 * handler or open floor at target(), both reach() steps from the block along opposite directions
 * from front(). serverTick() calls work() while running(). work() is a small state machine driven
 * by swing: at -1 it checks energy, lifts with lift() and pays CraneRules.swingCost. swing then
 * counts up, set() unloads once CraneRules.atMiddle passes, and CraneRules.over ends the swing.
 * Energy enters only through the input storage and is capped at CraneRules.store for the grade.
 * m_5995_ and handleUpdateTag copy swing, swing length, a tick value and a held flag into
 * toldTicks, toldAt and toldHeld, which the class itself only stores and returns.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

public class ConveyorCraneBlockEntity extends MachineBlockEntity {
    /**
     * Keys shared by the saved tag and the update tag. TAG_FORGE_ENERGY and TAG_FILTER are only
     * saved, TAG_SWING_TICKS, TAG_TOLD and TAG_HELD are only sent, and the rest appear in both.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_HAND = "Hand";
    static final String TAG_FILTER = "Filter";
    static final String TAG_SWING = "Swing";
    static final String TAG_REACH = "Reach";
    static final String TAG_MODE = "Mode";
    static final String TAG_SWING_TICKS = "SwingTicks";
    static final String TAG_TOLD = "Told";
    static final String TAG_HELD = "Held";

    /**
     * Kept as a long. It falls by swingCost on each lift, rises only through input.receiveEnergy,
     * and m_142466_ clamps it to the grade's store.
     */
    private long forgeEnergy;
    // Ticks into the current swing; -1 while idle.
    private int swing = -1;
    /**
     * Raw chosen reach. reach() passes it through CraneRules.reach with the grade, so the number
     * stored here can differ from the one actually used.
     */
    private int reach = 1;
    /**
     * Raw mode index; every reader goes through mode(), which runs it through CraneRules.mode.
     */
    private int mode = 0;
    // 700 idle, 701 swinging, 702 target blocked, 703 short of energy, 704 waiting to set down.
    private int status = 700;
    /**
     * Swing length last set or received. It defaults to 20 until the first swing on the server or
     * the first update tag on the client.
     */
    private int toldTicks = 20;
    private long toldAt;
    private boolean toldHeld;
    /**
     * Last running() value seen by serverTick. A change calls tell(), because m_5995_ sends
     * !running() as TAG_HELD.
     */
    private boolean ranLast = true;

    public ConveyorCraneBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) BlackTechConveyors.CRANE_TYPE.get(), pos, state);
        // A new crane starts with CraneRules.born energy for its grade; a saved tag replaces this
        // in m_142466_.
        forgeEnergy = CraneRules.born(machineGrade());
    }

    @Override
    public String name() {
        return "conveyor_crane";
    }

    public ItemStackHandler filter() {
        return filter;
    }

    public ItemStack holding() {
        return hand.getStackInSlot(0);
    }

    public int reach() {
        return CraneRules.reach(reach, machineGrade());
    }

    public int mode() {
        return CraneRules.mode(mode);
    }

    public int swing() {
        return swing;
    }

    public long toldAt() {
        return toldAt;
    }

    public int toldTicks() {
        return toldTicks;
    }

    public boolean toldHeld() {
        return toldHeld;
    }

    /**
     * Adds three tooltip lines for a grade: swings per minute with the greatest reach, then the
     * fixed figure 50 beside the grade's store, then the born-energy line from
     * BlackTechConveyors.bornLine.
     */
    public static void gradeLines(int grade,List<Component> tooltip){var ns="teldavo_black_tech";tooltip.add(Component.m_237110_("tooltip."+ns+".conveyor_crane.grade",figure(CraneRules.swingsAMinute(grade)),figure(CraneRules.mostReach(grade))).m_130940_(ChatFormatting.GRAY));tooltip.add(Component.m_237110_("tooltip."+ns+".conveyor_crane.store",figure(50L),figure(CraneRules.store(grade))).m_130940_(ChatFormatting.DARK_GRAY));BlackTechConveyors.bornLine(CraneRules.born(grade),tooltip);}

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, side -> true, null);
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    int status() {
        return status;
    }

    @Override
    public MachineReadout readout() {
        // The rate figure shows swingCost while short of energy (703). Otherwise it shows 1200
        // divided by the swing length, e.g. 20-tick swings give 60; Math.max keeps a zero length
        // from dividing by zero.
        return controlled(new MachineReadout(this::status, () -> forgeEnergy, () -> CraneRules.store(machineGrade()), () -> 0L, () -> 0L,
                () -> status == 703 ? CraneRules.swingCost(overclock())
                        : 1200L / Math.max(1, CraneRules.swingTicks(machineGrade(), overclock())),
                this::reach));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new CraneMenu(id, inventory, this);
    }

    /**
     * Cycles from the effective reach() rather than the raw field, so an out-of-range stored value
     * is normalized first. tell() resends the new value.
     */
    void nextReach() {
        reach = CraneRules.nextReach(reach(), machineGrade());
        m_6596_();
        tell();
    }

    void nextMode() {
        mode = CraneRules.nextMode(mode());
        m_6596_();
        tell();
    }

    @Override
    public void serverTick() {
        // No level yet, so there is nothing to reach.
        if (f_58857_ == null)
            return;
        if (running() != ranLast) {
            ranLast = running();
            tell();
        }
        if (running())
            work();
        // The light stays on for the whole swing, including the wait at mid-swing.
        light(swing >= 0);
        signal(CraneRules.lampStatus(status), forgeEnergy, CraneRules.store(machineGrade()));
    }

    private void work() {
        int grade = machineGrade();
        // Recomputed every tick from grade and overclock, so changing the overclock mid-swing
        // moves the midpoint and the end.
        int ticks = CraneRules.swingTicks(grade, overclock());
        // Idle branch. Energy is checked before lifting and paid only after a successful lift, so
        // a blocked or empty lift costs nothing.
        if (swing < 0) {
            long cost = CraneRules.swingCost(overclock());
            if (forgeEnergy < cost) {
                status = 703;
                return;
            }
            // lift() returns -1 when an allowed item had no room at the target, 0 when nothing was
            // offered, and otherwise the number of items taken.
            int lifted = lift();
            if (lifted < 0) {
                status = 702;
                return;
            }
            if (lifted == 0) {
                status = 700;
                return;
            }
            forgeEnergy -= cost;
            swing = 0;
            toldTicks = ticks;
            status = 701;
            m_6596_();
            tell();
            return;
        }
        // Advance first, then test the midpoint, so set() never runs on the tick the swing starts.
        swing++;
        if (!holding().m_41619_() && CraneRules.atMiddle(0, swing, ticks)) {
            ItemStack before = holding().m_41777_();
            set();
            if (!holding().m_41619_()) {
                status = 704;
                // Resend only when some items were set down, so a fully blocked target doesn't
                // push an update every tick.
                if (holding().m_41613_() != before.m_41613_())
                    tell();
                // Hold at mid-swing until the rest can be set down.
                swing = Math.max(1, ticks) / 2;
                return;
            }
            // Everything was set down, so clients get the emptied hand.
            tell();
        }
        status = 701;
        // The swing ends only after the hand was emptied or was already empty at mid-swing.
        if (CraneRules.over(0, swing, ticks)) {
            swing = -1;
            status = 700;
            tell();
        }
        m_6596_();
    }

    private BlockPos source() {
        return f_58858_.m_5484_(front().m_122424_(), reach());
    }

    private BlockPos target() {
        return f_58858_.m_5484_(front(), reach());
    }

    /**
     * Returns null when there is no level, the m_46749_ check fails, no block entity stands there,
     * or it offers no item handler on the given side.
     */
    private IItemHandler handlerAt(BlockPos pos, Direction toward) {
        if (f_58857_ == null || !f_58857_.m_46749_(pos))
            return null;
        BlockEntity there = f_58857_.m_7702_(pos);
        if (there == null)
            return null;
        return there.getCapability(ForgeCapabilities.ITEM_HANDLER, toward).orElse(null);
    }

    /**
     * Open floor means no block entity at the position and a shape that passes m_83281_. It is the
     * fallback target when no handler is there.
     */
    private boolean openFloor(BlockPos pos) {
        if (f_58857_ == null || !f_58857_.m_46749_(pos) || f_58857_.m_7702_(pos) != null)
            return false;
        return f_58857_.m_8055_(pos).m_60812_(f_58857_, pos).m_83281_();
    }

    /**
     * With a handler, a simulated insert gives the count that fits: 64 offered with 40 left over
     * means 24 fit. Open floor takes the whole stack, and anything else takes 0.
     */
    private int fits(ItemStack stack) {
        IItemHandler into = handlerAt(target(), front().m_122424_());
        if (into != null)
            return stack.m_41613_() - ItemHandlerHelper.insertItem(into, stack, true).m_41613_();
        return openFloor(target()) ? stack.m_41613_() : 0;
    }

    /**
     * Scans slots in order and takes from the first slot that passes the filter and has room at
     * the target. The extract is simulated first, and the real one is capped to what fits: wanted
     * 16 with room for 10 extracts 10.
     */
    private int lift() {
        IItemHandler from = handlerAt(source(), front());
        if (from == null)
            return 0;
        boolean blocked = false;
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack offered = from.getStackInSlot(slot);
            if (offered.m_41619_() || !read.lets(offered))
                continue;
            int wanted = CraneRules.lifts(mode(), offered.m_41613_(), offered.m_41741_());
            ItemStack trial = from.extractItem(slot, wanted, true);
            if (trial.m_41619_())
                continue;
            int fit = fits(trial);
            if (fit <= 0) {
                blocked = true;
                continue;
            }
            ItemStack lifted = from.extractItem(slot, Math.min(wanted, fit), false);
            if (!lifted.m_41619_()) {
                hand.setStackInSlot(0, lifted);
                return lifted.m_41613_();
            }
        }
        // -1 only when nothing was lifted and at least one allowed stack found no room.
        return blocked ? -1 : 0;
    }

    /**
     * With a handler the remainder stays in the hand. Open floor drops the whole stack centred on
     * the block, 0.1 up and with no motion. If neither applies the hand is left unchanged, and
     * work() reports 704.
     */
    private void set() {
        ItemStack held = holding();
        IItemHandler into = handlerAt(target(), front().m_122424_());
        if (into != null)
            hand.setStackInSlot(0, ItemHandlerHelper.insertItem(into, held.m_41777_(), false));
        else if (openFloor(target()) && f_58857_ != null) {
            BlockPos at = target();
            ItemEntity set = new ItemEntity(f_58857_, at.m_123341_() + 0.5, at.m_123342_() + 0.1, at.m_123343_() + 0.5, held.m_41777_(), 0, 0, 0);
            set.m_32060_();
            f_58857_.m_7967_(set);
            hand.setStackInSlot(0, ItemStack.f_41583_);
        }
    }

    /**
     * Called after each visible change so the data from m_5995_ is resent. It does nothing when
     * f_58857_ is null or m_5776_() is true.
     */
    private void tell() {
        if (f_58857_ == null || f_58857_.m_5776_())
            return;
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "conveyor_crane.stores", figure(forgeEnergy), figure(reach()), Component.m_237115_("crane.teldavo_black_tech.mode." + CraneRules.MODE_WORDS[mode()]));
    }

    private final ItemStackHandler hand = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /**
     * Holds one item, which must pass ItemFilters.isFilter. Each change refreshes read, which
     * lift() consults.
     */
    private final ItemStackHandler filter = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ItemFilters.isFilter(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
            read.set(getStackInSlot(0));
        }
    };
    private final ItemFilters.Read read = new ItemFilters.Read();
    /**
     * Energy input that accepts only while running(), takes at most MachineRules.room of the
     * store, never gives energy out, and reports values capped at Integer.MAX_VALUE.
     */
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running())
                return 0;
            if (maxReceive <= 0)
                return 0;
            int taken = (int) Math.min(maxReceive, MachineRules.room(forgeEnergy, CraneRules.store(machineGrade())));
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                m_6596_();
            }
            return Math.max(0, taken);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, CraneRules.store(machineGrade()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };
    /**
     * Rebuilt in reviveCaps because invalidateCaps leaves the old LazyOptional permanently
     * invalid.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] { filter, hand };
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Energy is offered only on sides that takesEnergy accepts; everything else falls to the
        // superclass.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side))
            return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> input);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Grown by reach() + 1 so the box covers the source and target blocks.
        return new AABB(f_58858_).m_82400_(reach() + 1.0);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128365_(TAG_HAND, hand.serializeNBT());
        tag.m_128365_(TAG_FILTER, filter.serializeNBT());
        tag.m_128405_(TAG_SWING, swing);
        tag.m_128405_(TAG_REACH, reach);
        tag.m_128405_(TAG_MODE, mode);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), CraneRules.store(machineGrade()));
        if (tag.m_128441_(TAG_HAND))
            hand.deserializeNBT(tag.m_128469_(TAG_HAND));
        if (tag.m_128441_(TAG_FILTER))
            filter.deserializeNBT(tag.m_128469_(TAG_FILTER));
        // Called directly, so the filter rule matches the loaded stack.
        read.set(filter.getStackInSlot(0));
        swing = tag.m_128441_(TAG_SWING) ? Math.max(-1, tag.m_128451_(TAG_SWING)) : -1;
        // A swing saved with an empty hand would have nothing to set down, so it resumes as idle.
        if (holding().m_41619_() && swing >= 0)
            swing = -1;
        // Stored raw with no clamp; reach() normalizes it when used.
        reach = tag.m_128441_(TAG_REACH) ? tag.m_128451_(TAG_REACH) : 1;
        mode = CraneRules.mode(tag.m_128451_(TAG_MODE));
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        tag.m_128365_(TAG_HAND, hand.serializeNBT());
        tag.m_128405_(TAG_SWING, swing);
        // Sends effective values and the current swing length, plus the tick from m_46467_ (0
        // without a level), so clients can time the swing themselves.
        tag.m_128405_(TAG_SWING_TICKS, CraneRules.swingTicks(machineGrade(), overclock()));
        tag.m_128356_(TAG_TOLD, f_58857_ == null ? 0 : f_58857_.m_46467_());
        tag.m_128379_(TAG_HELD, !running());
        tag.m_128405_(TAG_REACH, reach());
        tag.m_128405_(TAG_MODE, mode());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        if (tag == null)
            return;
        if (tag.m_128441_(TAG_HAND))
            hand.deserializeNBT(tag.m_128469_(TAG_HAND));
        // Taken as sent, with no lower bound, unlike m_142466_.
        swing = tag.m_128441_(TAG_SWING) ? tag.m_128451_(TAG_SWING) : -1;
        // Kept at least 1 so a zero or missing length never reaches a division.
        toldTicks = Math.max(1, tag.m_128451_(TAG_SWING_TICKS));
        toldAt = tag.m_128454_(TAG_TOLD);
        toldHeld = tag.m_128471_(TAG_HELD);
        reach = Math.max(1, tag.m_128451_(TAG_REACH));
        mode = CraneRules.mode(tag.m_128451_(TAG_MODE));
    }
}
