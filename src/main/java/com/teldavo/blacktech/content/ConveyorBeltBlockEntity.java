/*
 * Holds a conveyor belt's cargo as a list of loads with positions, its stored energy and a halted
 * flag, and exposes items and energy to neighbours through Forge capabilities. Stacks come in
 * through offer (from the item handler's extra slot or from dropped item entities) or through
 * arrive (handed on from another belt). Every change marks the block dirty, flags a pending client
 * update and wakes the server-side run. A belt joins its run when loaded and leaves it on removal
 * or chunk unload; tell sends the pending update. Loads are saved to disk and sent to clients, and
 * both rebuild them sorted highest position first.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * A conveyor belt block: carries a list of loads positioned along the block,
 * holds Forge energy, and belongs to a {@link BeltRuns.Run} on the server.
 */
public class ConveyorBeltBlockEntity extends BlockEntity {

    /**
     * NBT keys: Loads and ForgeEnergy go to disk; Loads, Told and Halted go in the client update
     * tag; At is stored inside each saved load entry.
     */
    public static final String TAG_LOADS = "Loads";
    public static final String TAG_AT = "At";
    public static final String TAG_TOLD = "Told";
    public static final String TAG_ENERGY = "ForgeEnergy";
    public static final String TAG_HALTED = "Halted";

    /** Cargo as plain data: the stack and how far along the body it sits. */
    public static final class Load {
        ItemStack stack;
        /**
         * Position along the belt; values read from NBT are clamped to 0..1000, the same range
         * landedAt produces.
         */
        int at;

        Load(ItemStack stack, int at) { this.stack = stack; this.at = at; }

        public ItemStack stack() { return stack; }
        public int at() { return at; }
    }

    /**
     * Insertions use the index BeltRules.placeIn returns. Item handler slot numbers are indices
     * into this list, so removing a load shifts every later slot down by one.
     */
    final List<Load> loads = new ArrayList<>();

    ConveyorBeltBlockEntity next;
    int nextTakes = -1;
    /**
     * Every wake call here checks this for null first, so a belt outside a run skips waking.
     */
    BeltRuns.Run run;

    /**
     * Set by changed and by a real change in halt; cleared only by tell once the update is sent.
     */
    private boolean untold;
    /**
     * Client side: the server game time carried in the last update tag.
     */
    private long toldAt;
    /**
     * Starts at Long.MIN_VALUE / 2; only bore changes it.
     */
    long bodyAt = Long.MIN_VALUE / 2;

    long energy;
    private boolean halted;

    private final IItemHandler handler = new BeltHandler();
    private LazyOptional<IItemHandler> handlerCap = LazyOptional.of(() -> handler);

    /** Receive-only energy storage; accepting energy wakes the run. */
    private final IEnergyStorage power = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // A zero or negative offer takes nothing and changes no state.
            if (maxReceive <= 0) return 0;
            // BeltRules.takes decides how much fits, given the energy already held and the grade.
            int taken = (int) BeltRules.takes(maxReceive, energy, grade());
            if (!simulate && taken > 0) {
                energy += taken;
                m_6596_();
                if (run != null) run.wake();
            }
            // Clamps the result at zero even if takes returns a negative amount.
            return Math.max(0, taken);
        }
        @Override
        public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
        // Energy is a long, but the Forge interface is int, so larger values report as
        // Integer.MAX_VALUE.
        @Override
        public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, energy); }
        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, BeltRules.store(grade()));
        }
        @Override
        public boolean canExtract() { return false; }
        @Override
        public boolean canReceive() { return true; }
    };
    private LazyOptional<IEnergyStorage> powerCap = LazyOptional.of(() -> power);

    public ConveyorBeltBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechConveyors.BELT_TYPE.get(), pos, state);
        // Starting energy depends on the grade of the block state passed to the constructor.
        energy = BeltRules.born(grade());
    }

    /** Read from the block. */
    public int grade() {
        BlockState state = m_58900_();
        // Reads grade 0 when the state is not a ConveyorBeltBlock; shape, facing, held and stalled
        // below also fall back (0, NORTH, false) when the property is missing.
        return state.m_60734_() instanceof ConveyorBeltBlock belt ? belt.grade() : 0;
    }

    public int shape() {
        BlockState state = m_58900_();
        return state.m_61138_(ConveyorBeltBlock.SHAPE)
            ? state.m_61143_(ConveyorBeltBlock.SHAPE).rule() : 0;
    }

    public Direction facing() {
        BlockState state = m_58900_();
        return state.m_61138_(ConveyorBeltBlock.FACING)
            ? state.m_61143_(ConveyorBeltBlock.FACING) : Direction.NORTH;
    }

    public boolean held() {
        BlockState state = m_58900_();
        return state.m_61138_(ConveyorBeltBlock.POWERED)
            && state.m_61143_(ConveyorBeltBlock.POWERED);
    }

    public boolean stalled() {
        BlockState state = m_58900_();
        return state.m_61138_(ConveyorBeltBlock.STALLED)
            && state.m_61143_(ConveyorBeltBlock.STALLED);
    }

    /** Held, halted for want of energy, or stalled. */
    public boolean stopped() { return held() || halted || stalled(); }

    public long energy() { return energy; }

    void bore(long point) { bodyAt = point; }

    void halt(boolean unpaid) {
        // Repeated calls with the same value do nothing; only a real change schedules a client
        // update.
        if (halted == unpaid) return;
        halted = unpaid;
        untold = true;
    }

    void tellPower(Player player) {
        // Index 0 of the run figures appears in both messages; indexes 1 and 2 appear only in the
        // normal power message.
        long[] run = BeltRuns.figures(this);
        String id = "teldavo_black_tech";
        Component line = stalled()
            ? Component.m_237110_("message." + id + ".conveyor_belt.stalled",
                MachineMenu.figure(energy), MachineMenu.figure(BeltRules.store(grade())),
                MachineMenu.figure(run[0])).m_130940_(ChatFormatting.RED)
            : Component.m_237110_("message." + id + ".conveyor_belt.power",
                MachineMenu.figure(energy), MachineMenu.figure(BeltRules.store(grade())),
                MachineMenu.figure(run[0]), MachineMenu.figure(run[1]),
                MachineMenu.figure(run[2])).m_130940_(ChatFormatting.GRAY);
        // The second argument sends the line to the action bar instead of chat.
        player.m_5661_(line, true);
    }

    public List<Load> loads() { return loads; }
    public long toldAt() { return toldAt; }

    /** Positions of the loads as plain numbers, the shape BeltRules speaks. */
    int[] places() {
        // Built in the same order as loads, so an index placeIn computes from it is a valid
        // insertion index into loads.
        int[] at = new int[loads.size()];
        for (int i = 0; i < at.length; i++) at[i] = loads.get(i).at;
        return at;
    }

    /**
     * Place a copy of a stack on the belt at a position, if there is room
     * there. Returns whether it fits.
     */
    boolean offer(ItemStack stack, int at, boolean simulate) {
        // Null or empty stacks are never placed.
        if (stack == null || stack.m_41619_()) return false;
        int[] places = places();
        if (!BeltRules.roomAt(places, places.length, at)) return false;
        // Simulate only checks room. A real insert stores a copy of the stack, so the caller keeps
        // its own.
        if (!simulate) {
            loads.add(BeltRules.placeIn(places, places.length, at),
                new Load(stack.m_41777_(), at));
            changed();
        }
        return true;
    }

    /** Take a stack handed on from another belt; -1 from BeltRules means no room. */
    boolean arrive(ItemStack stack, int entry, int leftOver) {
        // Unlike offer, the stack is stored as given without copying, and there is no simulate
        // path.
        int[] places = places();
        // BeltRules.arrives picks the landing position from the entry point and the leftover
        // amount.
        int at = BeltRules.arrives(places, places.length, entry, leftOver);
        if (at == -1) return false;
        loads.add(BeltRules.placeIn(places, places.length, at), new Load(stack, at));
        changed();
        return true;
    }

    /**
     * An item entity on the belt becomes a load if it finds room, and the
     * entity is then discarded.
     */
    boolean takeDropped(ItemEntity drop) {
        ItemStack thrown = drop.m_32055_();
        if (thrown.m_41619_()) return false;
        // Offset of the entity from the block's corner on x and z.
        int at = landedAt(drop.m_20185_() - f_58858_.m_123341_(),
                          drop.m_20189_() - f_58858_.m_123343_());
        // The entity is discarded only after offer succeeds; on failure it stays in the world
        // untouched.
        if (!offer(thrown, at, false)) return false;
        drop.m_146870_();
        return true;
    }

    /**
     * Where a landing item sits: shapes 1 and 2 take the middle, others map
     * the position along the facing onto 0..1000.
     */
    int landedAt(double px, double pz) {
        int shape = shape();
        if (shape == 1 || shape == 2) {
            return 500;
        }
        // Rotates the offset back by the facing's quarter turns, so body[1] is measured along the
        // belt.
        double[] body = BeltRules.turned(px, pz, -ConveyorBeltBlock.quarters(facing()));
        double across = 1.0 - body[1];
        // Example: body[1] = 0.25 gives across 0.75 and position 750; body[1] = 1.2 gives -0.2,
        // rounded to -200 and clamped to 0.
        return (int) Math.max(0L, Math.min(1000L,
            Math.round(across * 1000.0)));
    }

    void changed() {
        m_6596_();
        untold = true;
        if (run != null) run.wake();
    }

    /** Sends a block update to clients when something changed, server side only. */
    void tell() {
        // Does nothing when no update is pending, when there is no level, or on the client.
        if (!untold || f_58857_ == null || f_58857_.m_5776_()) return;
        untold = false;
        // Old and new state are the same, so flag 2 just has the server resend this block entity's
        // update data to clients.
        f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
    }

    /** Break guard: return every stack to the world rather than void it. */
    void spill() {
        // Only the server drops items.
        if (f_58857_ == null || f_58857_.m_5776_()) return;
        for (Load load : loads) {
            if (!load.stack.m_41619_()) {
                Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5,
                    f_58858_.m_123342_() + 0.3, f_58858_.m_123343_() + 0.5, load.stack);
            }
        }
        // Cleared so a later save or spill cannot drop the same stacks twice.
        loads.clear();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server levels register with BeltRuns; the matching leave happens on both removal
        // and chunk unload.
        if (f_58857_ instanceof ServerLevel server) BeltRuns.join(server, this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel server) BeltRuns.leave(server, this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ instanceof ServerLevel server) BeltRuns.leave(server, this);
    }

    private ListTag saveLoads() {
        ListTag out = new ListTag();
        for (Load load : loads) {
            // Each entry is the stack's own NBT with the At key added.
            CompoundTag entry = load.stack.m_41739_(new CompoundTag());
            entry.m_128405_(TAG_AT, load.at);
            out.add(entry);
        }
        return out;
    }

    private void loadLoads(CompoundTag tag) {
        // Cleared first, so a tag without Loads leaves the belt empty.
        loads.clear();
        if (!tag.m_128441_(TAG_LOADS)) return;
        // Type 10 reads the list as compound tags.
        ListTag list = tag.m_128437_(TAG_LOADS, 10);
        List<Load> read = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(entry);
            // Empty stacks are dropped and positions clamped to 0..1000.
            if (!stack.m_41619_()) read.add(new Load(stack,
                Math.max(0, Math.min(1000, entry.m_128451_(TAG_AT)))));
        }
        // Sorted highest position first, whatever the saved order: saved 100, 700, 400 reads back
        // as 700, 400, 100.
        read.sort((a, b) -> Integer.compare(b.at, a.at));
        loads.addAll(read);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Loads are omitted when empty, energy is written only when BeltRules.savesEnergy allows
        // it, and the halted flag is never saved.
        if (!loads.isEmpty()) tag.m_128365_(TAG_LOADS, saveLoads());
        if (BeltRules.savesEnergy(grade(), energy)) tag.m_128356_(TAG_ENERGY, energy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        loadLoads(tag);
        // energyOf is told whether the key exists; a missing key reads as 0.
        energy = BeltRules.energyOf(grade(),
            tag.m_128441_(TAG_ENERGY), tag.m_128454_(TAG_ENERGY));
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Always written, even when empty, so clients clear cargo that has left the belt.
        tag.m_128365_(TAG_LOADS, saveLoads());
        tag.m_128356_(TAG_TOLD, f_58857_ == null ? 0L : f_58857_.m_46467_());
        tag.m_128379_(TAG_HALTED, halted);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet carries the update tag built above.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        if (tag == null) return;
        loadLoads(tag);
        // Missing keys read as 0 and false.
        toldAt = tag.m_128454_(TAG_TOLD);
        halted = tag.m_128471_(TAG_HALTED);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        handleUpdateTag(pkt.m_131708_());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side is ignored; every face gets the same handler and energy storage.
        if (cap == ForgeCapabilities.ITEM_HANDLER) return handlerCap.cast();
        if (cap == ForgeCapabilities.ENERGY) return powerCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        handlerCap.invalidate();
        powerCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New LazyOptionals are built because invalidated ones cannot be reused.
        handlerCap = LazyOptional.of(() -> handler);
        powerCap = LazyOptional.of(() -> power);
    }

    /**
     * One slot per load plus one extra slot past the cargo, which accepts
     * inserts placed at the middle of the belt.
     */
    private final class BeltHandler implements IItemHandler {
        @Override
        public int getSlots() { return loads.size() + 1; }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // Out-of-range slots, including the extra slot, read as empty.
            return slot >= 0 && slot < loads.size() ? loads.get(slot).stack : ItemStack.f_41583_;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Only the extra slot at index loads.size() accepts items; any other slot returns the
            // stack unchanged.
            if (stack.m_41619_() || slot != loads.size()) return stack;
            // At most one full stack goes on per insert: 100 items with a max stack of 64 places
            // 64 at position 500 and returns 36.
            int whole = Math.min(stack.m_41613_(), stack.m_41741_());
            ItemStack take = ItemHandlerHelper.copyStackWithSize(stack, whole);
            // If the middle has no room, the whole stack is refused.
            if (!offer(take, 500, simulate)) return stack;
            if (whole >= stack.m_41613_()) return ItemStack.f_41583_;
            return ItemHandlerHelper.copyStackWithSize(stack, stack.m_41613_() - whole);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (slot < 0 || slot >= loads.size() || amount <= 0) return ItemStack.f_41583_;
            Load load = loads.get(slot);
            int whole = Math.min(amount, load.stack.m_41613_());
            ItemStack out = ItemHandlerHelper.copyStackWithSize(load.stack, whole);
            if (!simulate) {
                // Shrinks the live stack in place; an emptied load is removed, which shifts later
                // slot numbers down.
                load.stack.m_41774_(whole);
                if (load.stack.m_41619_()) loads.remove(slot);
                changed();
            }
            return out;
        }

        @Override
        public int getSlotLimit(int slot) { return 64; }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Matches insertItem: only the extra slot accepts items.
            return slot == loads.size();
        }
    }
}
