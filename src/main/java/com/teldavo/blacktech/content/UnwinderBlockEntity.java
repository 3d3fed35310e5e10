/*
 * A machine that takes spiritual stones and spiritual energy, turns the energy into forge energy,
 * and sends that out to its neighbours. Two long counters are the shared state. Stones and the
 * spiritual capability fill spiritualEnergy, each server tick's unwind() moves from it into
 * forgeEnergy, and push() or a neighbour's extract empties forgeEnergy. The inner handlers are
 * exposed as capabilities chosen per face through faces(), and new optionals are made in
 * reviveCaps after invalidateCaps. Both counters and the stone slot go into the saved tag and are
 * clamped to the grade's limits when read back.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Takes spiritual stones and spiritual energy, turns that energy into forge energy at a set rate, and pushes it out to whatever is
 * around it.
 *
 * <p>Stones go in on the faces that take items, forge energy leaves on the faces that give it, and spiritual energy is taken on any
 * other side.
 */
public class UnwinderBlockEntity extends MachineBlockEntity {
    /**
     * Keys in the saved tag; the save and load methods below must use the same ones.
     */
    static final String TAG_SPIRITUAL_ENERGY = "SpiritualEnergy";
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_STONES = "Stones";

    /** Spiritual energy waiting to be turned. */
    private long spiritualEnergy;

    /** Forge energy made and not yet pushed out. */
    private long forgeEnergy;

    /** One slot, for spiritual stones only. Anything else is handed straight back. */
    private final ItemStackHandler stones = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // insertItem refuses any stack StoneWorth rejects, handing it back whole.
            return StoneWorth.isStone(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Every slot change, including takeStone's setStackInSlot, reaches the machine through
            // m_6596_, the same call the counters use after they change.
            UnwinderBlockEntity.this.m_6596_();
        }
    };

    /**
     * Forge energy leaves through this handler on the giving faces, and it never accepts any.
     */
    private final IEnergyStorage output = new IEnergyStorage() {
        /** Forge energy only leaves. */
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // A stopped machine gives nothing to pullers, just as push() only runs while running.
            if (!running()) return 0;
            // Capped by both the request and pushPerTick(). The cap applies to each call and does
            // not draw on push()'s per-tick budget.
            int given = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, pushPerTick()));
            // A simulated pull reports the amount without touching the counter.
            if (!simulate && given > 0) {
                forgeEnergy -= given;
                m_6596_();
            }
            return given;
        }

        /** {@code int} because that is what {@code IEnergyStorage} speaks - clamped, never wrapped. */
        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            // Clamped like the stored amount, so a grade buffer above Integer.MAX_VALUE reports
            // the largest int.
            return (int) Math.min(Integer.MAX_VALUE, MachineNumbers.unwinderBuffer(machineGrade()));
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return false;
        }
    };

    /** Spiritual energy taken in on the faces that give no forge energy. */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override
        public long stored() {
            return spiritualEnergy;
        }

        @Override
        public long capacity() {
            return MachineNumbers.unwinderStore(machineGrade());
        }

        @Override
        public long receive(long amount, boolean raw, boolean simulate) {
            // Refuses while stopped, and whenever SpiritRules.machineTakes rejects the given raw
            // flag.
            if (!running() || !SpiritRules.machineTakes(raw)) return 0;
            // Limited by the room left between spiritualEnergy and the grade's store, as worked
            // out by SpiritRules.taken.
            long taken = SpiritRules.taken(amount, MachineRules.room(spiritualEnergy, capacity()), Long.MAX_VALUE);
            if (!simulate && taken > 0) {
                spiritualEnergy += taken;
                m_6596_();
            }
            return taken;
        }

        /** Nothing is given back out. */
        @Override
        public long extract(long amount, boolean simulate) {
            return 0;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /**
     * Each capability is a LazyOptional over one inner handler, and reviveCaps replaces them after
     * they are invalidated.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> output);
    private LazyOptional<IItemHandler> stoneCap = LazyOptional.of(() -> stones);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spiritIn);

    public UnwinderBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.UNWINDER.get(), pos, state);
    }

    /** How much spiritual energy is kept here. */
    public long spiritualEnergy() {
        return spiritualEnergy;
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    public ItemStackHandler stones() {
        return stones;
    }

    @Override
    public String name() {
        return "unwinder";
    }

    @Override
    public Component m_5446_() {
        // Titled from the block in the current state rather than from a fixed key.
        return m_58900_().m_60734_().m_49954_();
    }

    /**
     * Static, so the lines can be built from a grade alone without a placed machine. The first
     * line shows the spiritual energy turned per tick and the forge energy that makes. The second
     * shows the store, the buffer and the push per tick.
     */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".unwinder.grade",
                        figure(MachineNumbers.unwinderPerTick(grade)),
                        figure(Energies.forgeEnergyOf(MachineNumbers.unwinderPerTick(grade))))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".unwinder.store",
                        figure(MachineNumbers.unwinderStore(grade)),
                        figure(MachineNumbers.unwinderBuffer(grade)),
                        figure(MachineNumbers.unwinderPushPerTick(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    protected MachineSides faces() {
        // Only two roles are filled: the faces that take stones and the faces that give forge
        // energy. The two nulls leave the other roles unset. Spiritual energy is offered on every
        // face that does not give.
        return new MachineSides(MachineRules::unwinderTakesStones, null, null, MachineRules::unwinderGivesEnergy);
    }

    /** The forge energy that would fit, counted back in the spiritual energy it stands for - which is what the cycle is paid in. */
    private long roomInSe() {
        // Integer division rounds down, so a cycle never makes more forge energy than fits. With
        // 250 of room and a rate of 10 per spiritual energy, up to 25 spiritual energy's worth may
        // be made.
        return MachineRules.room(forgeEnergy, MachineNumbers.unwinderBuffer(machineGrade()))
                / Energies.Rules.rate(Energies.forgeEnergyPerSpiritualEnergy);
    }

    /** What the next cycle turns, before it is counted in forge energy - bounded by the spiritual energy in hand and by {@link #roomInSe()}. */
    long made() {
        // Reads the live counters, so it must be asked before unwind() changes them.
        return OverclockRules.made(spiritualEnergy, MachineNumbers.unwinderPerTick(machineGrade()), roomInSe(), overclock());
    }

    /** The spiritual energy the next cycle spends. */
    long rate() {
        // Calls made() again itself, so the two agree only while neither counter changes between
        // the calls.
        return OverclockRules.spent(made(), spiritualEnergy, roomInSe(), overclock());
    }

    @Override
    protected boolean overclockable() {
        return true;
    }

    /** The most it hands over in a single tick, however much it makes. */
    long pushPerTick() {
        // Overclock raises the push cap through the same OverclockRules used for the cycle.
        return OverclockRules.faster(MachineNumbers.unwinderPushPerTick(machineGrade()), overclock());
    }

    @Override
    public MachineReadout readout() {
        // Every value is a supplier, so the readout follows the counters and the grade as they
        // change; the whole readout is passed through controlled().
        return controlled(new MachineReadout(() -> MachineRules.unwinderStatus(rate()),
                () -> spiritualEnergy, () -> MachineNumbers.unwinderStore(machineGrade()),
                () -> forgeEnergy, () -> MachineNumbers.unwinderBuffer(machineGrade()),
                this::rate, () -> Energies.forgeEnergyOf(made())));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new UnwinderMenu(id, inventory, this);
    }

    /** Feeds, then cycles, then spills, once a tick. */
    @Override
    public void serverTick() {
        boolean changed = false;
        // Nothing is fed, made or pushed while stopped, but the signal below still goes out on
        // every tick.
        if (running()) {
            // The order matters. A stone taken now pays for this tick's cycle, and energy made now
            // can leave in the same tick's push.
            changed = takeStone();
            changed |= unwind();
            changed |= push();
        }
        // One mark for the whole tick rather than one per step; the capability paths mark on their
        // own.
        if (changed) m_6596_();
        // Status, fill and buffer are sent on every tick, whether the machine runs or not.
        signal(MachineRules.unwinderStatus(rate()), forgeEnergy, MachineNumbers.unwinderBuffer(machineGrade()));
    }

    /**
     * Eats one stone when the pool has room for all it is worth.
     *
     * <p>Refuses, then, when the pool is nearly full rather than when it is exactly full - a stone is taken whole or not at all.
     */
    boolean takeStone() {
        ItemStack stack = stones.getStackInSlot(0);
        long qi = StoneWorth.qiOf(stack);
        // An empty slot or a non-stone is worth no qi, so nothing is eaten.
        if (qi <= 0) return false;
        long worth = MachineRules.stoneWorth(qi, Energies.qiPerSpiritualEnergy);
        // The whole worth must fit. With a store of 1000 holding 950, a stone worth 80 waits in
        // the slot until 80 of room opens.
        if (!MachineRules.takesStone(worth, MachineRules.room(spiritualEnergy, MachineNumbers.unwinderStore(machineGrade())))) return false;
        stack.m_41774_(1);
        // Putting the shrunk stack back goes through the handler, so its change hook runs.
        stones.setStackInSlot(0, stack);
        // Clamped to the store as a last guard, although takesStone has already checked room for
        // the whole worth.
        spiritualEnergy = MachineRules.clamp(spiritualEnergy + worth, MachineNumbers.unwinderStore(machineGrade()));
        return true;
    }

    /** Turns spiritual energy into forge energy at the configured rate, for as long as both have room for it. */
    boolean unwind() {
        long units = made();
        long spent = rate();
        // A cycle that would spend nothing changes neither counter and reports no change.
        if (spent <= 0) return false;
        spiritualEnergy -= spent;
        // units is counted in spiritual energy and becomes forge energy only here. The clamp holds
        // the buffer at its grade limit.
        forgeEnergy = MachineRules.clamp(forgeEnergy + Energies.forgeEnergyOf(units),
                MachineNumbers.unwinderBuffer(machineGrade()));
        return true;
    }

    /** Hands forge energy, up to {@link #pushPerTick()}, to neighbours on the faces that give energy. */
    boolean push() {
        // With no level, or nothing to give, the method ends before any neighbour is looked up.
        if (f_58857_ == null || forgeEnergy <= 0) return false;
        // One budget is shared by all six faces, so no more than pushPerTick leaves through this
        // path in a tick, however many neighbours take.
        long budget = pushPerTick();
        boolean changed = false;
        for (Direction side : Direction.values()) {
            // Once the budget or the counter runs out, the remaining faces are skipped, which ends
            // the pushing just as a break would.
            if (!givesEnergy(side) || budget <= 0 || forgeEnergy <= 0) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker == null || !taker.canReceive()) continue;
            int offered = MachineRules.pushed(forgeEnergy, budget);
            // Not simulated: the neighbour takes what it will, and only what it reports taken
            // comes off forgeEnergy and the budget.
            int taken = taker.receiveEnergy(offered, false);
            if (taken > 0) {
                forgeEnergy -= taken;
                budget -= taken;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (StoneWorth.isStone(held)) {
            // Counted before insertion, because insertion works on a copy and the hand is replaced
            // below.
            int before = held.m_41613_();
            // insertItem hands back the remainder, which is what the player keeps in his hand.
            ItemStack rest = stones.insertItem(0, held.m_41777_(), false);
            // The hand always gets the remainder, even when nothing was taken.
            player.m_21008_(hand, rest);
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                // held still names the stone, since insertion worked on a copy of it.
                say(player, "unwinder.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "unwinder.full");
            }
        } else {
            // Any other item, or an empty hand, reports both counters and how many stones wait in
            // the slot.
            say(player, "unwinder.stores", figure(spiritualEnergy), figure(forgeEnergy),
                    stones.getStackInSlot(0).m_41613_());
        }
    }

    // ===== capabilities =================================================================================

    @Override
    protected ItemStackHandler[] held() {
        // The stone slot is the only inventory the base class is given.
        return new ItemStackHandler[] {stones};
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Forge energy only on the faces that give it.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
        // Spiritual energy on every other face.
        if (cap == BlackTechSpirit.SPIRIT && side != null && !givesEnergy(side)) return spiritCap.cast();
        // Stones only where items are taken.
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) return stoneCap.cast();
        // Any other capability, or a face that matches none of the three rules, falls back to the
        // base class.
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Each optional is invalidated so that holders of the old ones let go of them.
        energyCap.invalidate();
        stoneCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional stays invalid, so revival needs new ones over the same
        // handlers.
        energyCap = LazyOptional.of(() -> output);
        stoneCap = LazyOptional.of(() -> stones);
        spiritCap = LazyOptional.of(() -> spiritIn);
    }
    // ===== saving a game ================================================================================

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Stored as longs, so nothing is cut to int when saving.
        tag.m_128356_(TAG_SPIRITUAL_ENERGY, spiritualEnergy);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128365_(TAG_STONES, stones.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded amounts are clamped to the current grade's limits, so a saved amount above the
        // store or buffer is cut down to it.
        spiritualEnergy = MachineRules.clamp(tag.m_128454_(TAG_SPIRITUAL_ENERGY), MachineNumbers.unwinderStore(machineGrade()));
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), MachineNumbers.unwinderBuffer(machineGrade()));
        // A tag without a stones entry leaves the slot as it is.
        if (tag.m_128441_(TAG_STONES)) stones.deserializeNBT(tag.m_128469_(TAG_STONES));
    }
}
