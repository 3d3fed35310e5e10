/*
 * Machine block entity that turns ice-valued items, or water vapour piped in, into water held in a
 * GasStore and pushed out through the front face. Each server tick charges energy; then, while the
 * machine is running, work() starts a new batch in melting whenever the previous batch is used up,
 * converts part of it to water as room and energy allow, and pushes water to neighbours. Vapour
 * enters through every non-front side by a fill-only fluid handler, and water leaves only through
 * the front outlet. Capacities and rates scale with machineGrade, and status(), figureA() and
 * readout() report the state that work() updates.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

public class WaterPurifierBlockEntity extends MachineBlockEntity implements OxygenMachine {
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_WATER = "Water";
    static final String TAG_MELTING = "Melting";
    static final String TAG_INPUT = "Input";
    static final String TAG_VAPOUR = "WaterVapour";

    /**
     * Energy capacity and intake both scale with machineGrade through OxygenRules, intake is gated
     * by running, and m_6596_ is passed in as the change callback.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10000L, this.machineGrade()),
            () -> OxygenRules.speed(1000L, this.machineGrade()),
            this::running, this::m_6596_);
    private final GasStore water = new GasStore(7,
            () -> OxygenRules.store(10000L, this.machineGrade()), this::m_6596_);
    /**
     * melting is the water still owed by the current batch, and vapour is the buffered inlet
     * amount; both are clamped to non-negative on load.
     */
    private long melting;
    private long vapour;
    private boolean workedLast;
    private int quiet = 40;

    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only stacks that iceOf values above 0 can be inserted through this handler.
            return iceOf(stack) > 0L;
        }

        @Override
        protected void onContentsChanged(int slot) {
            WaterPurifierBlockEntity.this.m_6596_();
        }
    };

    private final GasStore.Faces outlet = new GasStore.Faces(new GasStore[]{this.water},
            new boolean[]{false},
            new boolean[]{true}, this::running);

    private final IFluidHandler inlet = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // FluidStack amounts are ints while the buffer is a long, so the reported amount is
            // capped at Integer.MAX_VALUE.
            return vapour > 0L
                    ? new FluidStack(BlackTechOxygen.WATER_VAPOUR.get(), (int) Math.min(Integer.MAX_VALUE, vapour))
                    : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return (int) Math.min(Integer.MAX_VALUE, vapourCapacity());
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return isVapour(stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Fills are refused while the machine is not running, or when the fluid is neither the
            // vapour fluid nor tagged as vapour.
            if (!running() || !isVapour(resource)) {
                return 0;
            }
            // Takes at most the free space: with 500 free, a 1000 offer yields 500. A simulated
            // fill reports the same amount without storing it.
            int taken = (int) Math.min(resource.getAmount(), Math.max(0L, vapourCapacity() - vapour));
            if (taken > 0 && action.execute()) {
                vapour += taken;
                m_6596_();
            }
            return Math.max(0, taken);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // Vapour can never be drained back out; both drain forms return empty.
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    };

    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> this.outlet);
    private LazyOptional<IFluidHandler> inletCap = LazyOptional.of(() -> this.inlet);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> this.energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> this.input);

    public WaterPurifierBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.PURIFIER.type(), pos, state);
    }

    @Override
    public String name() {
        return "water_purifier";
    }

    /**
     * Looks up the item's registry id string in OxygenRules.iceWater; empty stacks and
     * unregistered items are worth 0.
     */
    static long iceOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0L;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? 0L : OxygenRules.iceWater(key.toString());
    }

    static boolean isVapour(FluidStack stack) {
        return stack != null && !stack.isEmpty()
                && (stack.getFluid().m_6212_(BlackTechOxygen.WATER_VAPOUR.get())
                || stack.getFluid().m_205067_(BlackTechOxygen.WATER_VAPOUR_TAG));
    }

    long vapourCapacity() {
        return OxygenRules.store(10000L, this.machineGrade());
    }

    @Override
    protected MachineSides faces() {
        // Front is read once, and both predicates reject only the front face.
        Direction front = front();
        return new MachineSides(side -> side != front, null, side -> side != front, null);
    }

    @Override
    public IItemHandler windowSlot() {
        return this.input;
    }

    /**
     * Checks run in priority order. Working last tick returns 128 at once; otherwise no batch and
     * nothing to open gives 129, a full water store gives 106, and energy below speed(20, grade),
     * the per-tick cost that work() deducts, gives 105.
     */
    int status() {
        int grade = this.machineGrade();
        if (this.workedLast) {
            return 128;
        }
        if (melting <= 0L && OxygenRules.opened(iceOf(this.input.getStackInSlot(0)), vapour) <= 0L) {
            return 129;
        }
        if (water.room() <= 0L) {
            return 106;
        }
        if (energy.energy() < OxygenRules.speed(20L, grade)) {
            return 105;
        }
        return 128;
    }

    /**
     * Reports speed(20, grade) while status is 105, and speed(10, grade) otherwise.
     */
    long figureA() {
        if (this.status() == 105) {
            return OxygenRules.speed(20L, this.machineGrade());
        }
        return OxygenRules.speed(10L, this.machineGrade());
    }

    @Override
    public MachineReadout readout() {
        return this.controlled(new MachineReadout(this::status, this.energy::energy, this.energy::capacity,
                this.water::amount, this.water::capacity, this::figureA,
                () -> OxygenRules.pack(this.melting, this.vapour)));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.PURIFIER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Energy is ticked even when the machine is not running.
        this.energy.tick();
        boolean worked = false;
        if (this.running()) {
            worked = work();
            int front = this.front().m_122411_();
            this.water.push(this.f_58857_, this.f_58858_,
                    face -> OxygenRules.givesFront(face, front),
                    OxygenRules.speed(1000L, this.machineGrade()));
        }
        // workedLast feeds the next status() call, so a machine that just worked reports 128 until
        // a tick passes without work.
        this.workedLast = worked;
        this.quiet = MachineRules.quietAfter(worked, this.quiet);
        this.light(MachineRules.lit(this.quiet));
        this.chime(this.water.amount(), this.water.capacity());
    }

    boolean work() {
        // A new batch starts only after the previous one has been fully converted.
        if (melting <= 0L) {
            ItemStack ice = this.input.getStackInSlot(0);
            // OxygenRules.opened sizes the batch from the ice value and the vapour buffer; a
            // result of 0 means nothing can start.
            long held = OxygenRules.opened(iceOf(ice), vapour);
            if (held <= 0L) {
                return false;
            }
            // Ice takes priority: one item is consumed when present; otherwise the batch comes
            // from vapour and 1000 is taken from the buffer.
            if (iceOf(ice) > 0L) {
                ice.m_41774_(1);
                // Writing the shrunk stack back through setStackInSlot fires onContentsChanged.
                this.input.setStackInSlot(0, ice);
            } else {
                vapour -= 1000L;
            }
            melting = held;
            this.m_6596_();
        }
        int grade = this.machineGrade();
        // OxygenRules.melted limits this tick's output by the remaining batch, free room,
        // available energy and grade; a result of 0 stops work without spending energy.
        long made = OxygenRules.melted(melting, water.room(), energy.energy(), grade);
        if (made <= 0L) {
            return false;
        }
        // The same per-tick cost is charged no matter how much water was made.
        energy.set(energy.energy() - OxygenRules.speed(20L, grade));
        water.add(7, made);
        // melting counts down, so the next batch is opened on the first tick after it reaches 0.
        melting -= made;
        this.m_6596_();
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Reports the input stack's count, not its ice value, alongside the stored amounts.
        this.say(player, "water_purifier.stores",
                this.figure(this.input.getStackInSlot(0).m_41613_()),
                this.figure(this.vapour), this.figure(this.melting),
                this.figure(this.water.amount()), this.figure(this.energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{this.input};
    }

    @Override
    protected int fluidShows(boolean gas, Direction side) {
        // For gas, FaceRules.show receives whether this side is the front; for other fluids it
        // always returns 0.
        boolean front = OxygenRules.givesFront(OxygenMachine.face(side), this.front().m_122411_());
        return gas ? FaceRules.show(!front, front) : 0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY && this.takesEnergy(side)) {
            return this.energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER && this.takesItems(side)) {
            return this.inputCap.cast();
        }
        // Any non-front side gets the vapour inlet, while the front and a null side get the water
        // outlet.
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            if (side != null && !OxygenRules.givesFront(OxygenMachine.face(side), this.front().m_122411_())) {
                return this.inletCap.cast();
            }
            return this.outletCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // All four optionals are invalidated so neighbours drop the handlers they cached;
        // reviveCaps builds fresh ones because an invalidated LazyOptional stays invalid.
        super.invalidateCaps();
        this.outletCap.invalidate();
        this.inletCap.invalidate();
        this.energyCap.invalidate();
        this.inputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.outletCap = LazyOptional.of(() -> this.outlet);
        this.inletCap = LazyOptional.of(() -> this.inlet);
        this.energyCap = LazyOptional.of(() -> this.energy);
        this.inputCap = LazyOptional.of(() -> this.input);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Zero amounts are not written, and load treats a missing key as 0, so saving and loading
        // round-trip.
        if (this.energy.energy() > 0L) {
            tag.m_128356_(TAG_FORGE_ENERGY, this.energy.energy());
        }
        if (this.water.amount() > 0L) {
            tag.m_128356_(TAG_WATER, this.water.amount());
        }
        if (this.melting > 0L) {
            tag.m_128356_(TAG_MELTING, this.melting);
        }
        if (this.vapour > 0L) {
            tag.m_128356_(TAG_VAPOUR, this.vapour);
        }
        tag.m_128365_(TAG_INPUT, this.input.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        this.water.load(7, tag.m_128454_(TAG_WATER));
        // Negative saved values are clamped to 0.
        this.melting = Math.max(0L, tag.m_128454_(TAG_MELTING));
        this.vapour = Math.max(0L, tag.m_128454_(TAG_VAPOUR));
        // The input slot is restored only when the tag contains it; otherwise the handler keeps
        // its current contents.
        if (tag.m_128441_(TAG_INPUT)) {
            this.input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
    }
}
