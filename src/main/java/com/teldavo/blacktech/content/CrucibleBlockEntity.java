/*
 * Melts items from a single input slot into a molten fluid, pays for the heat in energy and hands
 * the fluid out through the front face only. Each server tick charges the energy buffer, lets
 * work() load one item into pool and move part of it into molten, then lets give() push molten
 * into the block in front. The fields melt, pool and molten hold the state shared by the tick, the
 * Outlet handler, the status readout and the save and load methods. melt returns to -1 once pool
 * and molten are both used up. Energy and items are offered on the non-front sides, fluid only at
 * the front.
 */
package com.teldavo.blacktech.content;

import com.teldavo.blacktech.config.OxygenConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/** Melts tagged items into molten fluid, paid for in energy, and pours it out the front. */
public class CrucibleBlockEntity extends MachineBlockEntity implements OxygenMachine
{
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_OPEN = "Open";
    static final String TAG_MELT = "Melt";
    static final String TAG_MOLTEN = "Molten";
    static final String TAG_INPUT = "Input";

    /**
     * Buffer size and transfer rate both scale with machineGrade through OxygenRules. The running
     * gate and the m_6596_ callback are handed to the buffer as well.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10000L, machineGrade()),
            () -> OxygenRules.speed(1000L, machineGrade()),
            this::running, this::m_6596_);

    /** Index of the melt being worked; -1 is empty. */
    private int melt = -1;
    /** What the crucible still has to melt. */
    private long pool;
    /** What it holds, already liquid. */
    private long molten;
    /** Whether the last tick did any work. */
    private boolean workedLast;
    /**
     * Fed through MachineRules.quietAfter on every tick, and read back by MachineRules.lit for the
     * light.
     */
    private int quiet = 40;

    private final ItemStackHandler input = new ItemStackHandler(1)
    {
        // Only stacks that carry one of the KEYS tags are accepted, so the slot never holds
        // anything that sourceOf would reject.
        @Override
        public boolean isItemValid(int slot, ItemStack stack)
        {
            return sourceOf(stack) != null;
        }

        @Override
        protected void onContentsChanged(int slot)
        {
            m_6596_();
        }
    };

    private final IFluidHandler outlet = new Outlet();

    /**
     * These three are invalidated in invalidateCaps and rebuilt in reviveCaps. A neighbour that
     * cached an old one loses it.
     */
    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> outlet);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);

    public CrucibleBlockEntity(BlockPos pos, BlockState state)
    {
        super(BlackTechOxygen.Machine.CRUCIBLE.type(), pos, state);
    }

    @Override
    public String name()
    {
        return "crucible";
    }

    // One item tag per melt source, in the same order as MeltRules.SOURCES.
    private static final List<TagKey<Item>> KEYS = MeltRules.SOURCES.stream()
            .map(s -> ItemTags.create(new ResourceLocation(s.tag()))).toList();

    /** What this item melts into, or null if it does not melt. */
    static MeltRules.Source sourceOf(ItemStack stack)
    {
        if (stack.m_41619_()) return null;
        // KEYS index i pairs with SOURCES index i. An item carrying several tags melts as the
        // first one in list order.
        for (int i = 0; i < KEYS.size(); i++)
            if (stack.m_204117_(KEYS.get(i))) return MeltRules.SOURCES.get(i);
        return null;
    }

    long capacity()
    {
        return OxygenRules.store(4000L, machineGrade());
    }

    private long rate()
    {
        return OxygenRules.speed(OxygenConfig.crucibleRate(), machineGrade());
    }

    /**
     * The graded power is multiplied by MeltRules.heatSteps of the melt's kelvin. With no melt,
     * heatSteps(0) is used.
     */
    private long cost()
    {
        MeltRules.Melt melt = MeltRules.melt(this.melt);
        return OxygenRules.speed(OxygenConfig.cruciblePower(), machineGrade())
                * MeltRules.heatSteps(melt == null ? 0 : melt.kelvin());
    }

    @Override
    protected MachineSides faces()
    {
        Direction front = front();
        return new MachineSides(side -> side != front, null, side -> side != front, null);
    }

    @Override
    public IItemHandler windowSlot()
    {
        return input;
    }

    /**
     * Checks run in a fixed order. A tick that did work always reports 146, even if energy has
     * since dropped. Then come an empty charge with nothing meltable in the slot (147), no room
     * left in the tank (106) and too little energy for cost() (105).
     */
    int status()
    {
        if (workedLast) return 146;
        if (pool <= 0 && sourceOf(input.getStackInSlot(0)) == null) return 147;
        if (MachineRules.room(molten, capacity()) <= 0) return 106;
        if (energy.energy() < cost()) return 105;
        return 146;
    }

    /**
     * Packs melt + 1, so an empty crucible (-1) sends 0. When status is 105 the required cost is
     * sent instead.
     */
    long figureA()
    {
        if (status() == 105) return cost();
        return OxygenRules.pack(melt + 1L, rate());
    }

    @Override
    public MachineReadout readout()
    {
        return controlled(new MachineReadout(
                this::status,
                energy::energy, energy::capacity,
                () -> molten, this::capacity,
                this::figureA,
                () -> OxygenRules.pack(pool, input.getStackInSlot(0).m_41613_())));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player)
    {
        return new OxygenMenu(BlackTechOxygen.Machine.CRUCIBLE, id, inventory, this);
    }

    /**
     * Energy is ticked first so that work() sees this tick's charge. The reset below runs even
     * when the machine is not running.
     */
    @Override
    public void serverTick()
    {
        energy.tick();
        boolean worked = false;
        if (running())
        {
            worked = work();
            give();
        }
        // Once nothing is left to melt or pour, the crucible forgets its melt.
        if (melt >= 0 && pool <= 0 && molten <= 0)
        {
            melt = -1;
            m_6596_();
        }
        // Stored after the work so that status() reports on the tick just finished.
        workedLast = worked;
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        chime(molten, capacity());
    }

    /**
     * Loads at most one item per tick, and only when the previous charge has run out, so a charge
     * is never topped up part-way.
     */
    boolean work()
    {
        // Load the next piece only once the current charge is used up.
        if (pool <= 0)
        {
            ItemStack stack = input.getStackInSlot(0);
            MeltRules.Source source = sourceOf(stack);
            // MeltRules.opens gets the current melt, pool and molten along with the new source's
            // melt. A refusal leaves the item in the slot and ends the tick.
            if (source == null || !MeltRules.opens(melt, pool, molten, source.melt()))
                return false;
            stack.m_41774_(1);
            // Writing the shrunk stack back through setStackInSlot fires the handler's
            // onContentsChanged.
            input.setStackInSlot(0, stack);
            melt = source.melt();
            pool = MeltRules.worth(source, OxygenConfig.crucibleIngotMb(), OxygenConfig.cruciblePearlMb());
            m_6596_();
        }

        MeltRules.Melt melt = MeltRules.melt(this.melt);
        if (melt == null) return false;

        // MeltRules.pour weighs what is left of the charge, free tank room, stored energy, rate,
        // graded power and kelvin. It returns how much is poured and its energy price.
        MeltRules.Poured tick = MeltRules.pour(pool, MachineRules.room(molten, capacity()),
                energy.energy(), rate(), OxygenRules.speed(OxygenConfig.cruciblePower(), machineGrade()),
                melt.kelvin());
        // Nothing poured means no energy is spent and the tick does not count as work.
        if (tick.poured() <= 0) return false;

        energy.set(energy.energy() - tick.fe());
        pool -= tick.poured();
        molten += tick.poured();
        m_6596_();
        return true;
    }

    /** The registered fluid for the current melt, or the empty fluid. */
    private Fluid fluid()
    {
        MeltRules.Melt melt = MeltRules.melt(this.melt);
        if (melt == null) return Fluids.f_76191_;
        // A fluid missing from the registry falls back to f_76191_. give() and Outlet treat that
        // as nothing to hand out.
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(new ResourceLocation("teldavo_black_tech", melt.fluid()));
        return fluid == null ? Fluids.f_76191_ : fluid;
    }

    private void give()
    {
        if (molten <= 0 || f_58857_ == null) return;
        Fluid fluid = fluid();
        if (fluid == Fluids.f_76191_) return;
        Direction front = front();
        BlockPos at = f_58858_.m_121945_(front);
        if (!f_58857_.m_46749_(at)) return;
        BlockEntity neighbour = f_58857_.m_7702_(at);
        if (neighbour == null) return;
        IFluidHandler target = neighbour.getCapability(ForgeCapabilities.FLUID_HANDLER, front.m_122424_()).resolve().orElse(null);
        if (target == null) return;
        // The offer is molten, capped by the graded speed and by int range. For example, if speed
        // gives 1000 with 2500 molten, 1000 is offered, and if the neighbour takes 600, molten
        // drops to 1900.
        int budget = (int) Math.min(Math.min(molten, OxygenRules.speed(1000, machineGrade())), Integer.MAX_VALUE);
        // The neighbour's reply decides how much leaves. Only the amount it actually accepts is
        // taken off molten.
        int given = target.fill(new FluidStack(fluid, budget), IFluidHandler.FluidAction.EXECUTE);
        if (given > 0)
        {
            molten -= given;
            m_6596_();
        }
    }

    @Override
    public void interact(Player player, InteractionHand hand)
    {
        MeltRules.Melt melt = MeltRules.melt(this.melt);
        // An idle crucible names the "nothing" text in place of a fluid.
        Component what = melt == null
                ? Component.m_237115_("oxygen.teldavo_black_tech.nothing")
                : Component.m_237115_("fluid_type.teldavo_black_tech." + melt.fluid());
        say(player, "crucible.stores",
                figure(input.getStackInSlot(0).m_41613_()),
                figure(pool), what, figure(molten), figure(energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held()
    {
        return new ItemStackHandler[]{input};
    }

    @Override
    protected int fluidShows(boolean gas, Direction side)
    {
        // Only gas queries produce a face marking. Every other query returns 0.
        boolean front = OxygenRules.givesFront(OxygenMachine.face(side), front().m_122411_());
        return gas ? FaceRules.show(false, front) : 0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side)
    {
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) return energyCap.cast();
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) return inputCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER)
        {
            // Out the front, and into nothing else.
            if (side == null || OxygenRules.givesFront(OxygenMachine.face(side), front().m_122411_()))
                return outletCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps()
    {
        super.invalidateCaps();
        outletCap.invalidate();
        energyCap.invalidate();
        inputCap.invalidate();
    }

    @Override
    public void reviveCaps()
    {
        super.reviveCaps();
        outletCap = LazyOptional.of(() -> outlet);
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
    }

    @Override
    protected void m_183515_(CompoundTag tag)
    {
        super.m_183515_(tag);
        // Zero values are left out of the tag. The melt is written by its fluid name rather than
        // its index.
        if (energy.energy() > 0) tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        MeltRules.Melt melt = MeltRules.melt(this.melt);
        if (melt != null) tag.m_128359_(TAG_MELT, melt.fluid());
        if (pool > 0) tag.m_128356_(TAG_OPEN, pool);
        if (molten > 0) tag.m_128356_(TAG_MOLTEN, molten);
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag)
    {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        // An unknown melt fluid leaves the crucible empty.
        melt = MeltRules.ofFluid(tag.m_128461_(TAG_MELT));
        // pool and molten are kept only when the stored fluid maps back to a known melt. pool is
        // floored at 0, and molten is clamped to the capacity for the current grade.
        pool = melt < 0 ? 0 : Math.max(0, tag.m_128454_(TAG_OPEN));
        molten = melt < 0 ? 0 : MachineRules.clamp(tag.m_128454_(TAG_MOLTEN), capacity());
        // The slot keeps its contents when the tag has no Input entry.
        if (tag.m_128441_(TAG_INPUT)) input.deserializeNBT(tag.m_128469_(TAG_INPUT));
    }

    /**
     * A drain-only view of molten. isFluidValid and fill turn everything away, so the tank can
     * only empty.
     */
    private final class Outlet implements IFluidHandler
    {
        @Override
        public int getTanks()
        {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank)
        {
            Fluid fluid = fluid();
            if (molten <= 0 || fluid == Fluids.f_76191_) return FluidStack.EMPTY;
            // Reported amounts are capped at int range, since molten is a long.
            return new FluidStack(fluid, (int) Math.min(molten, Integer.MAX_VALUE));
        }

        @Override
        public int getTankCapacity(int tank)
        {
            return (int) Math.min(capacity(), Integer.MAX_VALUE);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack)
        {
            return false;
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action)
        {
            return 0; // nothing is poured in
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action)
        {
            // A drain by stack succeeds only for the current melt's fluid. Any other fluid returns
            // the EMPTY stack.
            if (resource.isEmpty() || resource.getFluid() != fluid()) return FluidStack.EMPTY;
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action)
        {
            // Draining is refused while the machine is not running, just as give() is skipped
            // then.
            if (!running() || molten <= 0 || maxDrain <= 0) return FluidStack.EMPTY;
            Fluid fluid = fluid();
            if (fluid == Fluids.f_76191_) return FluidStack.EMPTY;
            // Gives what was asked, or all of molten if less. For example, asking 1000 from 300
            // returns 300. A simulate call reports the amount without changing molten.
            int out = (int) Math.min(molten, maxDrain);
            if (action.execute())
            {
                molten -= out;
                m_6596_();
            }
            return new FluidStack(fluid, out);
        }
    }
}
