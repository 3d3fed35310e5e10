/*
 * Stores energy as joules in a long and exchanges it as forge energy through two face handlers
 * built from one inner class. The front face only gives, every other face only takes, and both
 * refuse while the machine is not running. Conversion both ways goes through PowerRules with
 * Energies.joulesPerHundredFe, while rate and capacity come from the machine grade, and joules
 * arriving from outside pass through the store bank. Each server tick resets the last output,
 * pushes out the front, lets the bank tick, then sets light and signal from what was given.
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The joule cell: a sided energy block that stores joules and speaks
 * forge energy at its faces.
 *
 * The front face only gives out of the store; every other face only
 * takes energy into it.
 */
public class JouleCellBlockEntity extends MachineBlockEntity implements StoreBank.Banked {

    /**
     * NBT key shared by save and load.
     */
    static final String TAG_JOULES = "Joules";

    /**
     * Stored energy in joules. Receiving, bank writes and load all clamp it to the grade's
     * capacity, and give subtracts only a cost it has checked is no more than this value.
     */
    private long joules;
    /**
     * FE given out of the front in the current tick; zero unless push succeeded. Status, readout
     * and lamp all read it.
     */
    private long givenLast;
    private final StoreBank bank = new StoreBank();

    /**
     * The IEnergyStorage that neighbours see; front decides which half of the exchange this face
     * allows.
     */
    private final class Face implements IEnergyStorage {
        private final boolean front;
        Face(boolean front) { this.front = front; }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) return 0;
            if (front) return 0;
            // Room left in joules, then the FE that fits into it within the grade's FE rate and
            // the amount requested.
            long room = MachineRules.room(joules,
                    PowerRules.cellJoulesAt(machineGrade()));
            long taken = PowerRules.feTaken(maxReceive, room,
                    PowerRules.cellFeAt(machineGrade()), Energies.joulesPerHundredFe);
            // A simulated call only reports. A real one converts the accepted FE to joules, lets
            // bank.kept adjust the amount and clamps the result to capacity.
            if (!simulate && taken > 0) {
                joules = MachineRules.clamp(
                        joules + bank.kept(PowerRules.joulesOfFe(taken, Energies.joulesPerHundredFe)),
                        PowerRules.cellJoulesAt(machineGrade()));
                m_6596_();
            }
            return (int) taken;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (!running()) return 0;
            if (!front) return 0;
            return (int) give(maxExtract, simulate);
        }

        @Override
        public int getEnergyStored() {
            // The joule store is a long and can hold more FE than an int; the report is capped at
            // Integer.MAX_VALUE rather than wrapping to a negative number.
            return (int) Math.min(Integer.MAX_VALUE,
                    PowerRules.feOfJoules(joules, Energies.joulesPerHundredFe));
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE,
                    PowerRules.feOfJoules(PowerRules.cellJoulesAt(machineGrade()),
                            Energies.joulesPerHundredFe));
        }

        @Override public boolean canExtract() {
            return front;
        }

        @Override public boolean canReceive() {
            return !front;
        }
    }

    private final Face frontFace = new Face(true);
    private final Face backFace = new Face(false);
    /**
     * Each face is handed out through its own LazyOptional so both can be invalidated and rebuilt
     * together.
     */
    private LazyOptional<IEnergyStorage> frontCap = LazyOptional.of(() -> frontFace);
    private LazyOptional<IEnergyStorage> backCap = LazyOptional.of(() -> backFace);

    public JouleCellBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechPower.JOULE_CELL_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "joule_cell";
    }

    /** The cell's grade lines: its capacity, its rate and the store bank note. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        // Capacity and rate are each shown in both joules and FE, worked out from the grade passed
        // in rather than from a placed cell.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".joule_cell.grade",
                figure(PowerRules.cellJoulesAt(grade)),
                figure(PowerRules.feOfJoules(PowerRules.cellJoulesAt(grade),
                        Energies.joulesPerHundredFe)))
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".joule_cell.rate",
                figure(PowerRules.joulesOfFe(PowerRules.cellFeAt(grade),
                        Energies.joulesPerHundredFe)),
                figure(PowerRules.cellFeAt(grade)))
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".store_bank")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Give up to the asked FE out of what is stored, returning the FE given. */
    long give(long asked, boolean simulate) {
        // feGiven bounds the FE by the request, the stored joules and the grade's rate. Converting
        // back can round the cost above the store, so the loop steps the FE down one at a time
        // until its cost fits. Say 5 joules are stored and feGiven yields 3 FE that cost 6: the
        // loop tries 2 FE, and if that costs 4 it stops, and 4 joules are taken. At worst it stops
        // at 0 FE.
        long fe = PowerRules.feGiven(asked, joules,
                PowerRules.cellFeAt(machineGrade()), Energies.joulesPerHundredFe);
        long cost = PowerRules.joulesFor(fe, Energies.joulesPerHundredFe);
        while (fe > 0 && cost > joules) {
            fe--;
            cost = PowerRules.joulesFor(fe, Energies.joulesPerHundredFe);
        }
        // Only a real call subtracts; simulate returns the same FE and leaves the store untouched,
        // which push relies on for its offer.
        if (!simulate && fe > 0) {
            joules -= cost;
            m_6596_();
        }
        return fe;
    }

    /**
     * Two status codes: 210 after a tick that gave energy, 209 otherwise. Both the readout and
     * PowerRules.lampStatus read this.
     */
    int status() {
        return givenLast > 0 ? 210 : 209;
    }

    @Override
    public MachineReadout readout() {
        // While the bank is in use, the menu shows the bank's held and most figures in place of
        // this cell's own store and capacity; the last output is shown both in joules and in FE.
        return controlled(new MachineReadout(this::status,
                () -> bank.inBank() ? bank.held() : joules,
                () -> bank.inBank() ? bank.most() : PowerRules.cellJoulesAt(machineGrade()),
                () -> bank.inBank() ? bank.stores() : 0,
                () -> 0L,
                () -> PowerRules.joulesOfFe(givenLast, Energies.joulesPerHundredFe),
                () -> givenLast));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new JouleCellMenu(id, inventory, this);
    }

    /** Push out the front while running, bank, then update the light and signal. */
    public void serverTick() {
        // Reset before pushing, so status, light and signal describe only this tick.
        givenLast = 0;
        if (running()) push();
        // The bank ticks after the push, so banking sees the store already drained by this tick's
        // output.
        StoreBank.tick(this);
        light(givenLast > 0);
        signal(PowerRules.lampStatus(status()), joules,
                PowerRules.cellJoulesAt(machineGrade()));
    }

    /**
     * Push stored energy out the front face into the neighbour there, if it
     * takes forge energy. Returns whether anything was given.
     */
    boolean push() {
        // A null level means the cell is not placed in a world; an empty store has nothing to
        // offer.
        if (f_58857_ == null || joules <= 0) return false;
        Direction front = front();
        // The neighbour is asked for its face that touches this cell, which is the opposite of
        // this cell's front.
        BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(front));
        IEnergyStorage taker = neighbour == null ? null
                : neighbour.getCapability(ForgeCapabilities.ENERGY,
                        front.m_122424_()).orElse(null);
        if (taker == null || !taker.canReceive()) return false;

        // offer, learn what took, take exactly that — never the offer
        long offer = give(PowerRules.cellFeAt(machineGrade()), true);
        // The long offer is capped to an int for the forge call. The real give then repeats the
        // rounding check on the amount the neighbour accepted, and its result becomes this tick's
        // output.
        int taken = taker.receiveEnergy((int) Math.min(Integer.MAX_VALUE, offer), false);
        if (taken > 0) givenLast = give(taken, false);
        return givenLast > 0;
    }

    // what the store bank reads and writes
    @Override public long bankHeld() { return joules; }
    /**
     * Capacity at the current grade; bankHold clamps to it.
     */
    @Override public long bankMost() { return PowerRules.cellJoulesAt(machineGrade()); }
    @Override public void bankHold(long held) {
        // Writes from the bank are clamped to capacity and marked changed so they are saved.
        joules = MachineRules.clamp(held, bankMost());
        m_6596_();
    }

    @Override
    public boolean banks() {
        // Banks only while running, just as both faces stop working when the machine is not
        // running.
        return running();
    }

    @Override
    public StoreBank bank() {
        return bank;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Tells the player the store in joules and its FE equivalent.
        say(player, "joule_cell.stores", figure(joules),
                figure(PowerRules.feOfJoules(joules, Energies.joulesPerHundredFe)));
    }

    @Override
    protected ItemStackHandler[] held() {
        // The cell has no item slots, so there are no handlers to return.
        return new ItemStackHandler[0];
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side is a query not tied to a face; it falls through to super and gets neither
        // face.
        if (cap == ForgeCapabilities.ENERGY && side != null) {
            // the front serves the store, and takes nothing; every other side
            // takes energy and serves nothing
            return side == front() ? frontCap.cast() : backCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both face handlers are invalidated so neighbours drop the references they cached.
        frontCap.invalidate();
        backCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional stays invalid, so revival builds new ones around the same
        // face objects.
        frontCap = LazyOptional.of(() -> frontFace);
        backCap = LazyOptional.of(() -> backFace);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only the joule count is added here; super writes the rest.
        tag.m_128356_(TAG_JOULES, joules);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // getLong gives 0 when the tag is absent. The value is clamped to the grade's capacity
        // after super has loaded its own data.
        joules = MachineRules.clamp(tag.m_128454_(TAG_JOULES),
                PowerRules.cellJoulesAt(machineGrade()));
    }
}
