/*
 * Runs a machine whose work is done entirely by one RoomExchange. On each server tick that the
 * exchange reports as due, it calls read, then give only while running() is true, then tell, in
 * that order. The exchange's energy buffer feeds the readout and is also offered as the energy
 * capability on sides that takesEnergy accepts. Its amount is written to and read back from the
 * tag under TAG_FORGE_ENERGY, and the machine holds no item handlers.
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
 * The room heat exchanger: its {@link RoomExchange} does the work and holds the energy buffer
 * that the machine exposes as a Forge energy capability.
 */
public class HeatExchangerBlockEntity extends MachineBlockEntity implements OxygenMachine {

    private final RoomExchange exchange = new RoomExchange(this, false);
    /**
     * Not final because reviveCaps replaces it after invalidateCaps has invalidated the old one;
     * both wrap the same exchange.energy, so the stored amount is unaffected by the swap.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> exchange.energy);

    public HeatExchangerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.EXCHANGER.type(), pos, state);
    }

    @Override
    public String name() {
        return "heat_exchanger";
    }

    RoomExchange exchange() {
        return exchange;
    }

    @Override
    protected MachineSides faces() {
        // Only the third predicate is given, and it accepts every direction; the other three are
        // left null.
        return new MachineSides(null, null, s -> true, null);
    }

    @Override
    public MachineReadout readout() {
        // The two 0L suppliers fill readout slots this machine has no value for; the method
        // references are evaluated each time the readout asks, so the values follow the exchange.
        return controlled(new MachineReadout(exchange::status, exchange.energy::energy,
                exchange.energy::capacity, () -> 0L, () -> 0L, exchange::moved, exchange::heats));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.EXCHANGER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Returns early while f_58857_ is null or the exchange is not due; when running() is false
        // only give is skipped, and tell still runs.
        if (f_58857_ == null || !exchange.due()) return;
        exchange.read();
        if (running()) exchange.give();
        exchange.tell();
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        exchange.interact(player);
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[0];
    }

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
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
        energyCap = LazyOptional.of(() -> exchange.energy);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An amount of zero writes no key, so an empty buffer leaves TAG_FORGE_ENERGY out of the
        // tag.
        if (exchange.energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, exchange.energy.energy());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Set from the tag unconditionally, whether or not the save wrote the key.
        exchange.energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
    }
}
