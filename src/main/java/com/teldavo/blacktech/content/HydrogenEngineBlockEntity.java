/*
 * Burns stored hydrogen into stored energy every server tick and offers that energy to
 * neighbouring energy receivers. Store sizes and rates are scaled by machineGrade() through
 * OxygenRules. serverTick drives the cycle: first energy.tick(), then, while running(), a burn
 * step sized by OxygenRules.burn followed by push, and finally the light and chime updates driven
 * by the quiet counter. Hydrogen enters only through the fluid capability, on faces where
 * OxygenRules.engineTakesHydrogen holds, and energy leaves through the energy capability on giving
 * faces. Both amounts are saved under fixed keys and left out of the tag when they are zero.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Hydrogen Engine: burns hydrogen into Forge Energy and pushes it to energy receivers
 * on its energy-giving faces.
 */
public class HydrogenEngineBlockEntity extends MachineBlockEntity implements OxygenMachine {
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_HYDROGEN = "Hydrogen";

    /**
     * Capacity and rate are passed as suppliers over machineGrade() rather than fixed numbers.
     * running gates the store, and m_6596_ is handed in as the change callback.
     */
    private final GasEnergy energy = GasEnergy.giving(
            () -> OxygenRules.store(10000L, machineGrade()),
            () -> OxygenRules.speed(1000L, machineGrade()), this::running, this::m_6596_);
    /**
     * Uses the same grade-scaled capacity as the energy store. The first argument, 2, is also what
     * m_142466_ passes to load.
     */
    private final GasStore hydrogen = new GasStore(2, () -> OxygenRules.store(10000L, machineGrade()), this::m_6596_);
    private boolean burntLast; // whether the last tick burnt any hydrogen
    /**
     * Starts at 40. Each tick, MachineRules.quietAfter updates it from whether hydrogen burnt, and
     * MachineRules.lit turns it into the light state.
     */
    private int quiet = 40;

    /**
     * One-entry arrays pair the hydrogen store with a true flag and a false flag, and access is
     * gated by running().
     */
    private final GasStore.Faces inlet = new GasStore.Faces(new GasStore[] { hydrogen }, new boolean[] { true }, new boolean[] { false }, this::running);
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> inlet);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    public HydrogenEngineBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.ENGINE.type(), pos, state);
    }

    @Override
    public String name() {
        return "hydrogen_engine";
    }

    @Override
    protected MachineSides faces() {
        return new MachineSides(null, null, null, side -> true);
    }

    /**
     * Checks in priority order: a burn on the last tick wins, then hydrogen below one grade-scaled
     * step of 10, then energy room below one step's output of 30. If none of these apply, it falls
     * through to 107, the same code a burning tick returns.
     */
    int status() {
        int grade = machineGrade();
        if (burntLast)                                        return 107;
        if (hydrogen.amount() < OxygenRules.speed(10L, grade)) return 108;
        if (energy.room() < OxygenRules.made(30L, grade))     return 106;
        return 107;
    }

    @Override
    public MachineReadout readout() {
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity,
            hydrogen::amount, hydrogen::capacity, () -> OxygenRules.speed(10L, machineGrade()),
            () -> OxygenRules.made(30L, machineGrade())));
    }

    /**
     * Opens the shared OxygenMenu for the ENGINE machine, with this block entity behind it.
     */
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.ENGINE, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Runs every tick, even while the engine is not running.
        energy.tick();
        boolean burnt = false;
        if (running()) {
            // burn[0] = hydrogen spent, burn[1] = energy made
            long[] tick = OxygenRules.burn(hydrogen.amount(), energy.room(), machineGrade());
            if (tick[0] > 0) {
                hydrogen.spend(tick[0]);
                energy.set(energy.energy() + tick[1]);
                burnt = true;
            }
            // Runs on every running tick, even one that burnt nothing, so stored energy keeps
            // draining to neighbours.
            push();
        }
        // Set after the running check, so a stopped engine reads as not burnt in status() and in
        // the quiet update.
        burntLast = burnt;
        quiet = MachineRules.quietAfter(burnt, quiet);
        light(MachineRules.lit(quiet));
        chime(energy.energy(), energy.capacity());
    }

    /** Offers stored energy to the energy receivers on the energy-giving faces. */
    boolean push() {
        // Returns false with no side effects when there is no level or no stored energy.
        if (f_58857_ == null || energy.energy() <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            // Each neighbour is asked on the face pointing back at this engine (side.m_122424_()).
            // Neighbours without the capability, or that cannot receive, are left out.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            if (taker != null && taker.canReceive()) {
                // receiveEnergy is called with simulate false, so whatever a taker accepts is
                // committed immediately.
                takers.add(offered -> taker.receiveEnergy(offered, false));
            }
        }
        if (takers.isEmpty()) return false;
        // push returns the total actually given. That total is charged both to the per-tick budget
        // and to stored energy, keeping the two in step.
        long given = MachineRules.push(energy.energy(), energy.budget(), takers);
        energy.spendBudget(given);
        energy.set(energy.energy() - given);
        return given > 0;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "hydrogen_engine.stores", figure(hydrogen.amount()), figure(energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] {}; // no item slots
    }

    /** Gas faces show whether they take hydrogen; there are no liquid faces. */
    @Override
    protected int fluidShows(boolean gas, Direction side) {
        // Liquid queries always return 0. Gas faces are shown according to whether that face takes
        // hydrogen.
        return gas ? FaceRules.show(OxygenRules.engineTakesHydrogen(OxygenMachine.face(side)), false) : 0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A null side gets each capability without the face check.
        if (cap == ForgeCapabilities.ENERGY && (side == null || givesEnergy(side)))          return energyCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER && (side == null || OxygenRules.engineTakesHydrogen(OxygenMachine.face(side)))) return inletCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // An invalidated LazyOptional stays invalid, which is why reviveCaps must build new ones
        // for both fields.
        super.invalidateCaps();
        inletCap.invalidate();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        inletCap = LazyOptional.of(() -> inlet);
        energyCap = LazyOptional.of(() -> energy);
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        // Zero amounts are not written, yet m_142466_ reads both keys unconditionally and applies
        // whatever they return.
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        if (hydrogen.amount() > 0)  tag.m_128356_(TAG_HYDROGEN, hydrogen.amount());
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        hydrogen.load(2, tag.m_128454_(TAG_HYDROGEN));
    }
}
