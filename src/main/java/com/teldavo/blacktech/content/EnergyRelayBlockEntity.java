/*
 * Relays energy taken in on any face into a pot for that face, then pushes the pots out to
 * neighbouring receivers. Each server tick first rolls the running intake and output counts into
 * last-tick figures, refills the in and out budgets to perTick and clamps the pots, then pushes.
 * Receives between ticks draw down inBudget, and pushing draws down outBudget. Capacity equals
 * perTick, which comes from the grade of the EnergyRelayBlock in the current block state; any
 * other block gives grade 0.
 */
package com.teldavo.blacktech.content;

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
 * Relays energy: each face takes into its own pot, and the pots together hold
 * at most one tick's flow.
 */
public class EnergyRelayBlockEntity extends MachineBlockEntity {

    public static final String TAG_POTS = "Pots";

    /**
     * Six faces plus the side-less slot; faces, faceCaps and pots all share this index.
     */
    private static final int POTS = 7;

    /** Indexed by {@link MachineRules#relayPot}: one per face and one for no face. */
    private final long[] pots = new long[POTS];

    /**
     * Per-tick allowances, reset at the start of every serverTick; every receive and push made
     * between two ticks shares them.
     */
    private long inBudget;
    private long outBudget;
    /**
     * Running totals since the last serverTick. takenLast and givenLast hold the previous window
     * and feed status, the readout and the chat message.
     */
    private long takenSince;
    private long givenSince;
    private long takenLast;
    private long givenLast;
    /**
     * Passed through MachineRules.quietAfter each tick; the result decides the light.
     */
    private int quiet = 40;

    private final IEnergyStorage[] faces = new IEnergyStorage[POTS];
    private LazyOptional<IEnergyStorage>[] faceCaps = new LazyOptional[POTS];

    public EnergyRelayBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.ENERGY_RELAY.get(), pos, state);
        for (int pot = 0; pot < POTS; pot++) {
            faces[pot] = face(pot);
            IEnergyStorage face = faces[pot];
            // Each storage is created once and reused, and only these LazyOptional wrappers are
            // rebuilt on revive.
            faceCaps[pot] = LazyOptional.of(() -> face);
        }
        inBudget = perTick();
        outBudget = perTick();
    }

    /** A face takes into its own pot and gives nothing. */
    private IEnergyStorage face(int pot) {
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                if (!running()) {
                    return 0;
                }
                // Nothing is taken while the relay is not running. MachineRules.received weighs
                // maxReceive against the free room across all pots and what is left of inBudget.
                int taken = MachineRules.received(maxReceive, MachineRules.room(stored(), capacity()), inBudget);
                if (!simulate && taken > 0) {
                    // A real receive lands only in this face's pot, so energy stays sorted by the
                    // face it entered through.
                    pots[pot] += taken;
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
                return (int) Math.min(Integer.MAX_VALUE, stored());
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
    }

    @Override
    public String name() {
        return "energy_relay";
    }

    public int grade() {
        return m_58900_().m_60734_() instanceof EnergyRelayBlock relay ? relay.grade() : 0;
    }

    public long perTick() {
        return MachineNumbers.relayPerTick(grade());
    }

    /** The relay holds at most one tick's flow. */
    public long capacity() {
        return perTick();
    }

    public long stored() {
        return MachineRules.relayHeld(pots);
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    int status() {
        return MachineRules.relayStatus(takenLast, givenLast);
    }

    @Override
    public MachineReadout readout() {
        // The two zero suppliers fill the lower-unit slots, since this relay has no lower unit.
        return controlled(new MachineReadout(this::status, this::stored, this::capacity,
                () -> 0L, () -> 0L, () -> takenLast, () -> givenLast));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new EnergyRelayMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // The rates are last tick's totals, then the pots move.
        takenLast = takenSince;
        givenLast = givenSince;
        takenSince = 0;
        givenSince = 0;
        inBudget = perTick();
        outBudget = perTick();
        // Keep the pots within this tier's capacity.
        MachineRules.relayClamp(pots, capacity());
        // The entity is marked changed only when a push gave something.
        if (running() && push()) {
            m_6596_();
        }
        quiet = MachineRules.quietAfter(takenLast > 0 || givenLast > 0, quiet);
        light(MachineRules.lit(quiet));
        chime(stored(), capacity());
    }

    /** Offers the pots to every neighbour that takes energy; true if any was given. */
    boolean push() {
        if (f_58857_ == null || outBudget <= 0 || stored() <= 0) {
            return false;
        }
        // One slot per face, indexed by the side's m_122411_ value. Faces without a receiving
        // neighbour stay null in the array handed to relayPush.
        MachineRules.Taker[] takers = new MachineRules.Taker[POTS - 1];
        boolean any = false;
        for (Direction side : Direction.values()) {
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) {
                continue;
            }
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker != null && taker.canReceive()) {
                takers[side.m_122411_()] = offered -> taker.receiveEnergy(offered, false);
                any = true;
            }
        }
        if (!any) {
            return false;
        }
        // push never lowers the pots itself. relayPush gets the pots, the remaining outBudget and
        // the takers and returns the amount given, which is charged to outBudget and givenSince.
        long given = MachineRules.relayPush(pots, outBudget, takers);
        outBudget -= given;
        givenSince += given;
        return given > 0;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "energy_relay.stores", m_5446_(), figure(stored()), figure(capacity()),
                figure(takenLast), figure(givenLast));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    // --- capabilities ------------------------------------------------------

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            // A null side is mapped through -1 to the side-less pot.
            return faceCaps[MachineRules.relayPot(side == null ? -1 : side.m_122411_())].cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        for (LazyOptional<IEnergyStorage> cap : faceCaps) {
            cap.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        for (int pot = 0; pot < POTS; pot++) {
            IEnergyStorage face = faces[pot];
            faceCaps[pot] = LazyOptional.of(() -> face);
        }
    }

    // --- persistence -------------------------------------------------------

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty relay writes no pots entry.
        if (stored() > 0) {
            tag.m_128388_(TAG_POTS, pots.clone());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        long[] saved = tag.m_128467_(TAG_POTS);
        // Pots beyond the saved array read as 0 and extra saved entries are ignored. The clamp
        // then fits the pots to this grade's capacity.
        for (int pot = 0; pot < POTS; pot++) {
            pots[pot] = pot < saved.length ? saved[pot] : 0;
        }
        MachineRules.relayClamp(pots, capacity());
    }
}
