/*
 * Runs a boiler that turns water into spirit steam by spending burn value from spirit-stone fuel
 * and Forge Energy, both priced by cost(), and pushes the steam into whatever sits above it. Each
 * server tick resets the energy intake budget, then, while running, lights a new stone if
 * TurbineRules allows, boils one tick's worth, and pushes steam upward. The quiet counter then
 * decides the light state. Water, steam, energy and fuel are long fields shared by the tick logic,
 * the fluid and energy handlers, the player interaction and the menu readout. All of them are
 * persisted in NBT.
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

public class QiBoilerBlockEntity extends MachineBlockEntity {

    /**
     * NBT keys used by both saveAdditional and load; renaming one stops existing saves from
     * restoring that value.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_WATER = "Water";
    static final String TAG_STEAM = "Steam";
    static final String TAG_FUEL_LEFT = "FuelLeft";
    static final String TAG_FUEL_TOTAL = "FuelTotal";
    static final String TAG_FUEL = "Fuel";

    /** 攒着的 FE（不可外放）。 */
    private long forgeEnergy;
    /** 液态水。 */
    private long water;
    /** 精气蒸汽（内罐）。 */
    private long steam;
    /**
     * burn value still held from kindled stones; boil() lowers it, and it is reset to zero
     * together with fuelTotal once it runs out.
     */
    private long fuelLeft;
    /**
     * fuelLeft as it stood right after the last kindle, kept as the full mark that the fuel
     * readout measures against.
     */
    private long fuelTotal;
    /**
     * FE that input may still accept this tick; serverTick refills it from boilerReceive and each
     * real receive lowers it, so the per-tick intake is capped no matter how many neighbours push
     * energy.
     */
    private long inBudget;
    /**
     * amount boiled in the previous tick, shown by figureA when the boiler is not in status 9.
     */
    private long boiledLast;

    /** 无火后的计时，决定何时息火。不入 readout。 */
    private int quiet = 40;

    /**
     * single fuel slot that accepts only items whose burn time is above zero; any change marks the
     * block entity dirty so the slot is saved.
     */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return SpiritStoneGeneratorBlockEntity.burnsFor(stack) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * receive-only energy face: it refuses everything while the machine is not running, and a
     * simulated receive reports the same amount but changes neither the store nor the tick budget.
     */
    private final IEnergyStorage input = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (!running()) {
                return 0;
            }
            // the amount taken is limited by the request, the free room in the grade's buffer and
            // what is left of this tick's budget.
            int taken = MachineRules.received(maxReceive,
                    MachineRules.room(forgeEnergy, MachineNumbers.boilerBuffer(machineGrade())),
                    inBudget);
            if (!simulate && taken > 0) {
                forgeEnergy += taken;
                inBudget -= taken;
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
            // the store is a long, so values above Integer.MAX_VALUE are reported as
            // Integer.MAX_VALUE instead of wrapping negative.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, MachineNumbers.boilerBuffer(machineGrade()));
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

    /** a view of the water and steam stores, allowing filling, draining, or both. */
    private final class Tanks implements IFluidHandler {
        private final boolean inlet;
        private final boolean outlet;

        private Tanks(boolean inlet, boolean outlet) {
            this.inlet = inlet;
            this.outlet = outlet;
        }

        /**
         * index 0 is the water tank and every other index reads as the steam tank.
         */
        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            if (tank == 0) {
                return water > 0 ? new FluidStack(Fluids.f_76193_, (int) water) : FluidStack.EMPTY;
            }
            return steam > 0 ? new FluidStack(BlackTechFluids.SPIRIT_STEAM.get(), (int) steam) : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return (int) (tank == 0
                    ? MachineNumbers.boilerWater(machineGrade())
                    : MachineNumbers.boilerSteam(machineGrade()));
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 ? isWater(stack) : Turbines.isSpiritSteam(stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (!inlet || resource.isEmpty() || !isWater(resource)) {
                return 0;
            }
            // takes at most the free room left in the grade's water capacity; simulate reports the
            // amount without adding it.
            int taken = (int) Math.min(resource.getAmount(),
                    MachineRules.room(water, MachineNumbers.boilerWater(machineGrade())));
            if (action.execute() && taken > 0) {
                water += taken;
                m_6596_();
            }
            // the result is floored at zero so a caller never sees a negative fill.
            return Math.max(0, taken);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (!outlet || resource.isEmpty() || !Turbines.isSpiritSteam(resource.getFluid())) {
                return FluidStack.EMPTY;
            }
            // only spirit steam can be drained by type; the requested amount is then handled by
            // the amount-based drain.
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (!outlet || maxDrain <= 0 || steam <= 0) {
                return FluidStack.EMPTY;
            }
            // gives the smaller of the request and the steam held, e.g. steam 300 and a request of
            // 1000 give 300 and leave the tank empty.
            int given = (int) Math.min(maxDrain, steam);
            if (action.execute()) {
                steam -= given;
                m_6596_();
            }
            return new FluidStack(BlackTechFluids.SPIRIT_STEAM.get(), given);
        }
    }

    /**
     * three views over the same stores: water in only, steam out only, and both for side-less
     * queries.
     */
    private final Tanks inlet = new Tanks(true, false);
    private final Tanks outlet = new Tanks(false, true);
    private final Tanks both = new Tanks(true, true);
    /**
     * LazyOptionals are recreated in reviveCaps because an invalidated one stays invalid.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);
    private LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuel);
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> inlet);
    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> outlet);
    private LazyOptional<IFluidHandler> bothCap = LazyOptional.of(() -> both);

    public QiBoilerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMachines.QI_BOILER.get(), pos, state);
    }

    // only fluids that count as vanilla water are accepted.
    static boolean isWater(FluidStack stack) {
        return !stack.isEmpty() && stack.getFluid().m_6212_(Fluids.f_76193_);
    }

    /** the fuel slot, shared with the menu. */
    public ItemStackHandler fuel() {
        return fuel;
    }

    @Override
    public String name() {
        return "qi_boiler";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    /** tooltip lines for a grade: boil rate, stores, and receive/push rates. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".qi_boiler.grade",
                figure(MachineNumbers.boilerPerTick(grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".qi_boiler.store",
                figure(MachineNumbers.boilerWater(grade)),
                figure(MachineNumbers.boilerSteam(grade)),
                figure(MachineNumbers.boilerBuffer(grade))).m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".qi_boiler.out",
                figure(MachineNumbers.boilerReceive(grade)),
                figure(MachineNumbers.boilerPush(grade))).m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** item and energy sides follow MachineRules; fluid sides are handled in getCapability. */
    @Override
    protected MachineSides faces() {
        // only the item and energy rules are given here; fluid sides are chosen in getCapability.
        return new MachineSides(MachineRules::boilerTakesStones, null, MachineRules::boilerTakesEnergy, null);
    }

    static long cost() {
        return MachineNumbers.boilerCost();
    }

    long room() {
        return MachineRules.room(steam, MachineNumbers.boilerSteam(machineGrade()));
    }

    int status() {
        // fuel and stored FE together pay for boiling; the sum is capped at Long.MAX_VALUE so it
        // cannot overflow, e.g. fuelLeft = Long.MAX_VALUE - 5 with 10 FE gives Long.MAX_VALUE.
        long paid = fuelLeft > Long.MAX_VALUE - forgeEnergy ? Long.MAX_VALUE : fuelLeft + forgeEnergy;
        return MachineRules.boilerStatus(water, paid, cost(), room());
    }

    /** while boiling (status 9), the cost at the full per-tick rate; otherwise what boiled last tick. */
    long figureA() {
        return status() == 9
                ? TurbineRules.boilCost(MachineNumbers.boilerPerTick(machineGrade()), cost())
                : boiledLast;
    }

    @Override
    public MachineReadout readout() {
        // each value is a supplier read at the time it is asked for, so the readout follows the
        // live fields and the current grade.
        return controlled(new MachineReadout(
                this::status,
                () -> forgeEnergy,
                () -> MachineNumbers.boilerBuffer(machineGrade()),
                () -> fuelLeft,
                () -> fuelTotal,
                this::figureA,
                () -> steam));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new QiBoilerMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // the budget is refilled every tick, even when the boiler is not running.
        inBudget = MachineNumbers.boilerReceive(machineGrade());
        boolean changed = false;

        long boiled = 0;
        if (running()) {
            // kindling comes before boil so a stone lit this tick is burned at once, and boil
            // comes before push so fresh steam can leave in the same tick.
            changed = kindle();
            boiled = boil();
            changed |= boiled > 0;
            changed |= push();
        }

        // these updates run even when the boiler is stopped, so boiledLast drops to zero and the
        // quiet counter keeps counting toward putting the light out.
        boiledLast = boiled;
        quiet = MachineRules.quietAfter(boiled > 0, quiet);
        light(MachineRules.lit(quiet));

        if (changed) {
            m_6596_();
        }
        chime(steam, MachineNumbers.boilerSteam(machineGrade()));
    }

    boolean kindle() {
        ItemStack stack = fuel.getStackInSlot(0);
        long worth = SpiritStoneGeneratorBlockEntity.burnsFor(stack);
        // TurbineRules.lights weighs the current fuel, what one stone would boil, water, steam
        // room, stored FE, cost and the grade's per-tick rate to decide whether to consume a
        // stone.
        if (!TurbineRules.lights(fuelLeft, TurbineRules.stoneBoils(worth, cost()),
                water, room(), forgeEnergy, cost(), MachineNumbers.boilerPerTick(machineGrade()))) {
            return false;
        }
        // setStackInSlot after shrinking routes the change through onContentsChanged, which marks
        // the entity dirty.
        stack.m_41774_(1);
        fuel.setStackInSlot(0, stack);
        fuelLeft += worth;
        // the total is reset to the new fuelLeft, so the fuel gauge starts again from full after
        // each stone.
        fuelTotal = fuelLeft;
        return true;
    }

    long boil() {
        // TurbineRules.boil returns the amount boiled, the fuel spent and the FE spent, in that
        // order.
        long[] tick = TurbineRules.boil(water, fuelLeft, forgeEnergy, cost(),
                MachineNumbers.boilerPerTick(machineGrade()), room());
        long boiled = tick[0];
        if (boiled <= 0) {
            return 0;
        }
        water -= boiled;
        // steam is clamped to the grade's steam capacity.
        steam = MachineRules.clamp(steam + boiled, MachineNumbers.boilerSteam(machineGrade()));
        fuelLeft -= tick[1];
        forgeEnergy -= tick[2];
        // running out of fuel clears both counters, so the next kindle starts from a clean total.
        if (fuelLeft <= 0) {
            fuelLeft = 0;
            fuelTotal = 0;
        }
        return boiled;
    }

    boolean push() {
        if (f_58857_ == null || steam <= 0) {
            return false;
        }
        // steam only ever goes to the block entity directly above, using its fluid handler for the
        // down face.
        BlockEntity above = f_58857_.m_7702_(f_58858_.m_7494_());
        if (above == null) {
            return false;
        }
        IFluidHandler taker = above.getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.DOWN).orElse(null);
        if (taker == null) {
            return false;
        }
        // offers the smaller of the steam held and the grade's push rate, e.g. 500 held and a rate
        // of 200 offers 200; if the receiver takes 150, 350 remain.
        int offered = (int) Math.min(steam, MachineNumbers.boilerPush(machineGrade()));
        int taken = taker.fill(new FluidStack(BlackTechFluids.SPIRIT_STEAM.get(), offered),
                IFluidHandler.FluidAction.EXECUTE);
        if (taken <= 0) {
            return false;
        }
        // the subtraction is capped at the amount offered, so a receiver reporting more than it
        // was offered cannot remove extra steam.
        steam -= Math.min(taken, offered);
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);

        if (held.m_150930_(Items.f_42447_)) {
            // a bucket is poured only if at least 1000 units of room are free, and it always adds
            // exactly 1000; in creative mode the player keeps the full bucket.
            if (MachineRules.room(water, MachineNumbers.boilerWater(machineGrade())) < 1000) {
                say(player, "qi_boiler.no_room");
                return;
            }
            water += 1000;
            if (!player.m_150110_().f_35937_) {
                player.m_21008_(hand, new ItemStack(Items.f_42446_));
            }
            say(player, "qi_boiler.poured", figure(water));
            m_6596_();
            return;
        }

        if (SpiritStoneGeneratorBlockEntity.burnsFor(held) > 0) {
            int before = held.m_41613_();
            // a copy is inserted and the leftover replaces the hand stack; held keeps its old
            // count, so the difference gives the number of items taken.
            ItemStack rest = fuel.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "qi_boiler.took", taken, held.m_41786_(),
                        figure(TurbineRules.stoneBoils(SpiritStoneGeneratorBlockEntity.burnsFor(held), cost())));
                m_6596_();
            } else {
                say(player, "qi_boiler.full");
            }
            return;
        }

        // any other held item just reports the stores and the count in the fuel slot.
        say(player, "qi_boiler.stores", figure(water), figure(steam), figure(forgeEnergy),
                fuel.getStackInSlot(0).m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] {fuel};
    }

    @Override
    protected int fluidShows(boolean gas, Direction side) {
        // the gas query shows the steam-output sides and the liquid query shows the water-input
        // sides.
        return gas
                ? FaceRules.show(false, MachineRules.boilerGivesSteam(side))
                : FaceRules.show(MachineRules.boilerTakesWater(side), false);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return fuelCap.cast();
        }
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            // a query with no side gets the combined view; the steam rule is checked before the
            // water rule, so a side that matches both only gives steam out.
            if (side == null) {
                return bothCap.cast();
            }
            if (MachineRules.boilerGivesSteam(side)) {
                return outletCap.cast();
            }
            if (MachineRules.boilerTakesWater(side)) {
                return inletCap.cast();
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
        fuelCap.invalidate();
        inletCap.invalidate();
        outletCap.invalidate();
        bothCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> input);
        fuelCap = LazyOptional.of(() -> fuel);
        inletCap = LazyOptional.of(() -> inlet);
        outletCap = LazyOptional.of(() -> outlet);
        bothCap = LazyOptional.of(() -> both);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_WATER, water);
        tag.m_128356_(TAG_STEAM, steam);
        tag.m_128356_(TAG_FUEL_LEFT, fuelLeft);
        tag.m_128356_(TAG_FUEL_TOTAL, fuelTotal);
        tag.m_128365_(TAG_FUEL, fuel.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // stored amounts are clamped to the current grade's capacities, and fuelTotal is raised to
        // at least fuelLeft; a missing fuel tag leaves the slot as it is.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), MachineNumbers.boilerBuffer(machineGrade()));
        water = MachineRules.clamp(tag.m_128454_(TAG_WATER), MachineNumbers.boilerWater(machineGrade()));
        steam = MachineRules.clamp(tag.m_128454_(TAG_STEAM), MachineNumbers.boilerSteam(machineGrade()));
        fuelLeft = Math.max(0L, tag.m_128454_(TAG_FUEL_LEFT));
        fuelTotal = Math.max(fuelLeft, tag.m_128454_(TAG_FUEL_TOTAL));
        if (tag.m_128441_(TAG_FUEL)) {
            fuel.deserializeNBT(tag.m_128469_(TAG_FUEL));
        }
    }
}
