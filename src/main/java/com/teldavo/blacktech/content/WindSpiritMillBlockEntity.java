/*
 * Makes Forge Energy from wind and never accepts energy, fluid or items. Each running tick, turn
 * banks the current rate (tenths of FE, scaled by grade, height, sky and weather), carrying
 * leftover tenths to the next tick, up to the grade-scaled buffer. Then push offers the stored
 * energy, up to pushBudget, to neighbours on the sides that give energy. Neighbours can also pull
 * through the extract-only capability, and both routes draw on the same forgeEnergy. The readout,
 * lamp signal and chat report share status, rate, height and weather.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Wind Spirit Mill -- a Forge Energy source. Turns height- and weather-scaled wind into
 * energy and pushes it to every adjacent tile that takes Forge Energy from that side. It
 * does not accept FE, fluid, or items.
 */
public class WindSpiritMillBlockEntity extends MachineBlockEntity {
    /**
     * Keys shared by save and load.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy", TAG_TENTHS = "WindTenths";

    /**
     * Whole FE banked, held between zero and buffer.
     */
    private long forgeEnergy;
    /** Fractional FE carried between ticks. */
    private int tenths;

    private final IEnergyStorage energy = new IEnergyStorage() {
        // Always refuses, which makes the capability extract-only.
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }
        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            if (!running()) return 0;
            // Limited to the smaller of maxExtract and pushBudget, with MachineRules.pushed
            // bounding it by what is stored. A simulated call reports the amount without changing
            // it.
            int given = MachineRules.pushed(forgeEnergy, Math.min(maxExtract, pushBudget()));
            if (!simulate && given > 0) {
                forgeEnergy -= given;
                m_6596_();
            }
            return given;
        }
        // Clamped so a long store never wraps when reported through the int API.
        @Override public int getEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, forgeEnergy); }
        @Override public int getMaxEnergyStored() { return (int) Math.min(Integer.MAX_VALUE, buffer()); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return false; }
    };
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);

    public WindSpiritMillBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGenerators.WIND_SPIRIT_MILL_TYPE.get(), pos, state);
    }

    @Override public String name() { return "wind_spirit_mill"; }

    /** Display name: the block's own name. */
    @Override public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    @Override protected MachineSides faces() {
        // Only the fourth predicate is set, so energy is given on the sides
        // GeneratorRules.givesEnergy allows.
        return new MachineSides(null, null, null, GeneratorRules::givesEnergy);
    }

    /** The grade-scaled stored-energy ceiling. */
    long buffer() { return GeneratorRules.windBufferAt(machineGrade()); }

    /** The grade-scaled per-tick push quota. */
    long pushBudget() { return GeneratorRules.windPushAt(machineGrade()); }

    /** True when the block above the mill sees the sky. */
    boolean sky() {
        // Checks the block above the mill, not the mill's own position.
        return f_58857_ != null && f_58857_.m_45527_(f_58858_.m_7494_());
    }

    /** Actual Y height shown to the player. */
    int height() {
        return f_58858_.m_123342_();
    }

    /** Current vanilla weather index shown in the readout. */
    int weather() {
        // Reads 0 when there is no level; the value indexes WEATHER_WORDS in interact.
        return f_58857_ == null ? 0 : GeneratorRules.weather(f_58857_.m_46471_(), f_58857_.m_46470_());
    }

    /** Current rate in tenths of FE per tick, after altitude and weather scaling. */
    long rate() {
        // The result is in tenths, so 25 means 2.5 FE per tick.
        return GeneratorRules.windTenths(GeneratorRules.windPerTickAt(machineGrade()), height(),
                GeneratorRules.windLow, GeneratorRules.windHigh, sky(), weather(),
                GeneratorRules.windRainPercent, GeneratorRules.windStormPercent);
    }

    int status() {
        // Status depends on sky, height against windLow, and the room left in the buffer.
        return GeneratorRules.windStatus(sky(), height(), GeneratorRules.windLow, MachineRules.room(forgeEnergy, buffer()));
    }

    @Override public MachineReadout readout() {
        // Height and windLow are floored at zero before entering the readout, so a mill below Y 0
        // reports 0.
        return controlled(new MachineReadout(this::status, () -> forgeEnergy, this::buffer,
                () -> Math.max(0, height()), this::weather, this::rate,
                () -> Math.max(0, GeneratorRules.windLow)));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new WindSpiritMillMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Changes from turn and push are merged so m_6596_ runs at most once per tick; the lamp
        // signal updates on every tick.
        boolean changed = false;
        if (running()) {
            changed = turn();
            changed |= push();
        }
        if (changed) m_6596_();
        signal(GeneratorRules.lampStatus(status()), forgeEnergy, buffer());
    }

    /** One tick's credit. Tenths carry between ticks so a fractional rate banks over time;
        the whole FE gained is capped by the room left. Returns true whenever the wind
        turned with room to bank, so the BE saves. */
    boolean turn() {
        // No wind, or a full buffer, returns false and leaves tenths unchanged.
        long got = rate();
        if (got <= 0) return false;
        long room = MachineRules.room(forgeEnergy, buffer());
        if (room <= 0) return false;
        // The whole FE from the carried and new tenths is capped by the room; tenths advance by
        // the full rate whatever the cap took.
        long gained = Math.min(MachineRules.bankedWhole(tenths, got), room);
        tenths = MachineRules.carriedTenths(tenths, got);
        if (gained > 0) forgeEnergy = MachineRules.clamp(forgeEnergy + gained, buffer());
        return true;
    }

    /** Supports cables, batteries, and machines alike because the side and reverse-side
        Forge Energy capabilities are what decide the recipient. */
    boolean push() {
        // Nothing is offered without a level or stored energy.
        if (f_58857_ == null || forgeEnergy <= 0) return false;
        List<MachineRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!givesEnergy(side)) continue;
            BlockEntity neighbour = f_58857_.m_7702_(f_58858_.m_121945_(side));
            if (neighbour == null) continue;
            // Asks the neighbour for its capability on the face pointing back at the mill, so
            // cables, batteries and machines are handled alike.
            IEnergyStorage taker = neighbour.getCapability(ForgeCapabilities.ENERGY, side.m_122424_()).orElse(null);
            // Only receivers are listed, and each Taker hands energy over for real, not simulated.
            if (taker != null && taker.canReceive()) takers.add(offered -> taker.receiveEnergy(offered, false));
        }
        if (takers.isEmpty()) return false;
        // MachineRules.push shares at most pushBudget among the takers and returns the total
        // taken, which leaves the store.
        long given = MachineRules.push(forgeEnergy, pushBudget(), takers);
        forgeEnergy -= given;
        return given > 0;
    }

    @Override public void interact(Player player, InteractionHand hand) {
        // Reports the store, the rate in tenths, the height and the weather word.
        say(player, "wind_spirit_mill.stores", figure(forgeEnergy), MachineMenu.tenths(rate()), height(),
                Component.m_237115_("weather.teldavo_black_tech." + GeneratorRules.WEATHER_WORDS[weather()]));
    }

    @Override protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Offered only on sides that give energy; every other request goes to super.
        if (cap == ForgeCapabilities.ENERGY && givesEnergy(side)) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override public void invalidateCaps() { super.invalidateCaps(); energyCap.invalidate(); }

    @Override public void reviveCaps() { super.reviveCaps(); energyCap = LazyOptional.of(() -> energy); }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        // Tenths are clamped on save and again on load, and a negative saved energy loads as zero.
        tag.m_128405_(TAG_TENTHS, MachineRules.clampTenths(tenths));
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        forgeEnergy = Math.max(0, tag.m_128454_(TAG_FORGE_ENERGY));
        tenths = MachineRules.clampTenths(tag.m_128451_(TAG_TENTHS));
    }
}
