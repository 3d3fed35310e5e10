/*
 * Block entity for a heater that owns one RoomClimate and offers that climate's energy store as a
 * Forge energy capability on every face. Each server tick it asks the climate whether a cycle is
 * due; if so it reads the room, gives heat only while the machine is running, and reports. The
 * readout and the menu draw their figures live from the same climate. Beyond the base machine
 * data, the energy amount is the only thing it saves.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * A heater set into the room's shell, run by a {@link RoomClimate}. Energy is fed from any face.
 */
public class RoomHeaterBlockEntity extends MachineBlockEntity implements OxygenMachine {

    /** Where the heater remembers its energy. No inventory: the part does no carrying. */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    /**
     * Ticking, interaction, the readout and the energy capability all share this one instance.
     */
    private final RoomClimate climate = new RoomClimate(this, false);
    /**
     * Rebuilt in reviveCaps, because an invalidated LazyOptional cannot be handed out again.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> climate.energy);

    public RoomHeaterBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.HEATER.type(), pos, state);
    }

    @Override
    public String name() { return "room_heater"; }

    /** Fed from any face. */
    @Override
    protected MachineSides faces() {
        // Only the energy-face test is supplied, and it accepts every side.
        return new MachineSides(null, null, side -> true, null);
    }

    @Override
    public MachineReadout readout() {
        // The two item figures are fixed at zero because the heater holds no stock. The rest are
        // method references, so the readout shows the climate as it is when read, not when built.
        return controlled(new MachineReadout(climate::status,
                climate.energy::energy, climate.energy::capacity,
                () -> 0L, () -> 0L, climate::given, climate::heat));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.HEATER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Nothing runs without a level or between climate cycles. read comes before give so heat
        // is judged on current room figures, and tell runs even when the machine is not running.
        if (f_58857_ == null || !climate.due()) return;
        climate.read();
        if (running()) climate.give();
        climate.tell();
    }

    /** A hand on the heater is handed to the climate. */
    @Override
    public void interact(Player player, InteractionHand hand) {
        climate.interact(player);
    }

    @Override
    protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    /** Energy on the faces that take it. */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // A side that takes no energy falls through to the base capabilities.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidated so that holders of the energy handle drop it.
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> climate.energy);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty store writes no tag; loading then reads the missing key as 0, so the round trip
        // still holds.
        if (climate.energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, climate.energy.energy());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        climate.energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
    }
}
