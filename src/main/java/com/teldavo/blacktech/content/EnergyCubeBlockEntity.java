/*
 * Stores Forge Energy in a long and moves it through two capabilities: input fills the store and
 * output drains it. push() also drains it, handing energy to neighbours on the output faces. Every
 * fill and drain is bounded by inBudget or outBudget, which serverTick resets to perTick each tick
 * after publishing last tick's flow counters, so rates are per tick. Energy is clamped against
 * capacity on tick, load and bankHold. Faces are chosen from the front through faces(). Both input
 * and output do nothing while the machine is not running.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Stores Forge Energy: takes it in on its input faces and hands it out on its output faces, each at
 * most the grade's rate per tick. Which faces do what depends on the front (see
 * {@link MachineRules#batteryTakesEnergy}).
 */
public class EnergyCubeBlockEntity extends MachineBlockEntity implements StoreBank.Banked {

    public static final String TAG_ENERGY = "Energy";

    /**
     * Kept within capacity by the clamps in serverTick, m_142466_ and bankHold.
     */
    private long energy;

    /** What this tick may still take in, and what it may still hand out. */
    private long inBudget;
    /**
     * Both budgets start at perTick in the constructor and are reset to it at the start of every
     * serverTick.
     */
    private long outBudget;

    /** Energy moved so far this tick, and in the last tick, for the readout. */
    private long takenSince;
    private long givenSince;
    private long takenLast;
    private long givenLast;

    /**
     * Countdown fed to quietAfter and lit, deciding when the cube's light goes out after flow
     * stops.
     */
    private int quiet = 40;

    /** This machine's part in a store bank. */
    private final StoreBank bank = new StoreBank();

    /** The face that fills it. Takes nothing while the machine is not running. */
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // A machine that is not running refuses energy, even in simulated offers.
            if (!running()) return 0;
            // The amount taken is bounded by maxReceive, the room left below capacity, and what
            // remains of this tick's in budget.
            int taken = MachineRules.received(maxReceive, MachineRules.room(energy, capacity()), inBudget);
            if (!simulate && taken > 0) {
                // The store grows by bank.kept(taken), which may differ from taken, while the
                // budget and the flow counter count the full amount taken.
                energy += bank.kept(taken);
                inBudget -= taken;
                takenSince += taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, capacity());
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

    /** The face that gives energy out. */
    private final IEnergyStorage output = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (!running()) return 0;
            // The amount given is bounded by the stored energy, by maxExtract, and by the out
            // budget.
            int given = MachineRules.pushed(energy, Math.min(maxExtract, outBudget));
            if (!simulate && given > 0) {
                energy -= given;
                outBudget -= given;
                givenSince += given;
                m_6596_();
            }
            return given;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, energy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, capacity());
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

    /**
     * Cached wrappers handed to neighbours; reviveCaps replaces them after invalidateCaps.
     */
    private LazyOptional<IEnergyStorage> inputCap = LazyOptional.of(() -> input);
    private LazyOptional<IEnergyStorage> outputCap = LazyOptional.of(() -> output);

    public EnergyCubeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.ENERGY_CUBE.get(), pos, state);
        // The budgets use the grade read from the block state at construction.
        inBudget = perTick();
        outBudget = perTick();
    }

    /** What the cube holds. */
    public long energy() {
        return energy;
    }

    @Override
    public String name() {
        return "energy_cube";
    }

    @Override
    protected MachineSides faces() {
        Direction front = front();
        // Only the energy predicates are given; both use the front read once, so faces() must be
        // called again after the front turns.
        return new MachineSides(null, null,
                side -> MachineRules.batteryTakesEnergy(side, front),
                side -> MachineRules.batteryGivesEnergy(side, front));
    }

    public int grade() {
        // Any block that is not an EnergyCubeBlock gives grade 0.
        return m_58900_().m_60734_() instanceof EnergyCubeBlock cube ? cube.grade() : 0;
    }

    public long capacity() {
        // The grade's capacity passes through ImmortalBlocks.deepStore, so it may differ from the
        // base figure the item tooltip shows.
        return ImmortalBlocks.deepStore(this, MachineNumbers.energyCubeCapacity(grade()));
    }

    public long perTick() {
        return MachineNumbers.energyCubePerTick(grade());
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    int status() {
        return MachineRules.batteryStatus(takenLast, givenLast);
    }

    @Override
    public MachineReadout readout() {
        // While the cube is in a store bank, the readout shows the bank's charge, maximum and
        // store count instead of this cube's own.
        return controlled(new MachineReadout(this::status,
                () -> bank.inBank() ? bank.held() : energy,
                () -> bank.inBank() ? bank.most() : capacity(),
                () -> bank.inBank() ? bank.stores() : 0L,
                () -> 0L,
                () -> takenLast,
                () -> givenLast));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new EnergyCubeMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Publish last tick's flow, then reset the counters and budgets for this tick.
        takenLast = takenSince;
        givenLast = givenSince;
        takenSince = 0;
        givenSince = 0;
        inBudget = perTick();
        outBudget = perTick();
        // Clamped again in case the capacity dropped since the last tick.
        energy = MachineRules.clamp(energy, capacity());

        // Neighbours are pushed to only while running, and the entity is marked changed only if
        // something moved.
        if (running() && push()) m_6596_();

        // The countdown is refreshed by whether anything flowed in or out last tick.
        quiet = MachineRules.quietAfter(takenLast > 0 || givenLast > 0, quiet);
        light(MachineRules.lit(quiet));
        chime(energy, capacity());
        StoreBank.tick(this);
    }

    @Override
    public long bankHeld() {
        return energy;
    }

    @Override
    public long bankMost() {
        return capacity();
    }

    @Override
    public void bankHold(long held) {
        energy = MachineRules.clamp(held, capacity());
        m_6596_();
    }

    @Override
    public boolean banks() {
        return running();
    }

    @Override
    public StoreBank bank() {
        return bank;
    }

    /** Push what is stored out to the neighbours on the output faces, within the out budget. */
    boolean push() {
        // Nothing to do without a level, stored energy, or budget left this tick.
        if (f_58857_ == null || energy <= 0 || outBudget <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(6);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            // Each taker receives for real, not simulated; MachineRules.push decides how the offer
            // is split among them.
            if (taker != null && taker.canReceive()) takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return false;

        long given = MachineRules.push(energy, outBudget, takers);
        energy -= given;
        outBudget -= given;
        givenSince += given;
        // push does not mark the entity changed itself; serverTick does so when this returns true.
        return given > 0;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "energy_cube.stores", m_5446_(),
                figure(energy), figure(capacity()), figure(takenLast), figure(givenLast));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            // Output is checked first, so a face that both gives and takes exposes the output
            // storage.
            if (givesEnergy(side)) return outputCap.cast();
            if (takesEnergy(side)) return inputCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        inputCap.invalidate();
        outputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inputCap = LazyOptional.of(() -> input);
        outputCap = LazyOptional.of(() -> output);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Nothing is written when empty; EnergyCubeItem.charge reads this same key from the item's
        // data.
        if (energy > 0) tag.m_128356_(TAG_ENERGY, energy);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clamped against the capacity of the grade in the current block state.
        energy = MachineRules.clamp(tag.m_128454_(TAG_ENERGY), capacity());
    }
}
