/*
 * Runs a machine that, each server tick while running, spends grade-scaled energy to advance
 * progress on one oxygen atom in its single input slot. When progress reaches needed(), it
 * consumes the atom and adds one atom's worth of oxygen to a one-slot gas store. The stored oxygen
 * is pushed every running tick to neighbours on the non-front faces and is also exposed there as a
 * fluid capability. status() checks the same conditions as work(), in the same order, to report
 * why the machine is idle. The tick records whether any work happened, which drives the indicator
 * light and workedLast.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * 再原子化器：消耗电能，把氧原子逐个化成氧气，从正面以外的各面输出。
 */
public class ReatomizerBlockEntity extends MachineBlockEntity implements OxygenMachine {
    /** 每刻耗电的基数。 */
    private static final int COST = 80;

    /**
     * Capacity and transfer rate are supplied as lambdas over machineGrade(), and running() is
     * passed in as well. Energy capacity uses the same 10,000 base as the oxygen store.
     */
    private final GasEnergy energy = GasEnergy.taking(
            () -> OxygenRules.store(10_000, machineGrade()),
            () -> OxygenRules.speed(1000, machineGrade()),
            this::running, this::m_6596_);
    private final GasStore oxygen =
            new GasStore(1, () -> OxygenRules.store(10_000, machineGrade()), this::m_6596_);
    /**
     * Counts paid ticks toward needed(). It is reset to 0 when an atom completes or the input slot
     * empties.
     */
    private int progress;
    /**
     * Holds the previous tick's work() result. status() reports 121 whenever it is set, before
     * checking anything else.
     */
    private boolean workedLast;
    /**
     * Fed back through MachineRules.quietAfter every tick, and MachineRules.lit(quiet) decides the
     * light, so the start value of 40 sets the light state before the first tick.
     */
    private int quiet = 40;

    private final ItemStackHandler input = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The slot accepts only oxygen atoms, so work() never has to check the item type.
            return stack.m_150930_(BlackTechOxygen.OXYGEN_ATOMS.get());
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };

    /**
     * Wraps the single oxygen store for the fluid capability and passes running() as its gate.
     */
    private final GasStore.Faces outlet =
            new GasStore.Faces(new GasStore[]{oxygen}, new boolean[]{false}, new boolean[]{true},
                    this::running);

    /**
     * These LazyOptionals are invalidated and then rebuilt in reviveCaps, so they cannot be final.
     */
    private LazyOptional<IFluidHandler> outletCap = LazyOptional.of(() -> outlet);
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> energy);
    private LazyOptional<IItemHandler> inputCap = LazyOptional.of(() -> input);

    public ReatomizerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechOxygen.Machine.REATOMIZER.type(), pos, state);
    }

    @Override
    public String name() {
        return "reatomizer";
    }

    @Override
    protected MachineSides faces() {
        // The front face is excluded from the first and third side rules, and both of the other
        // rules are left null.
        Direction front = front();
        return new MachineSides(side -> side != front, null,
                side -> side != front, null);
    }

    @Override
    public IItemHandler windowSlot() {
        return input;
    }

    int needed() {
        return OxygenRules.ticks(100, machineGrade());
    }

    /** 机器当前的状态码。 */
    int status() {
        // The checks follow work()'s order: an empty slot gives 122, too little room for one
        // atom's oxygen gives 106, and energy below one tick's cost gives 105. This way the code
        // names the first condition that stopped work. Falling through to 121 covers an idle tick
        // where every check passes, for example when the machine is not running.
        int grade = machineGrade();
        if (workedLast) {
            return 121;
        }
        if (input.getStackInSlot(0).m_41619_()) {
            return 122;
        }
        if (oxygen.room() < OxygenRules.atomOxygen(grade)) {
            return 106;
        }
        if (energy.energy() < OxygenRules.speed(COST, grade)) {
            return 105;
        }
        return 121;
    }

    /** 缺电时显示每刻耗电，否则显示每个原子产出的氧气。 */
    long figureA() {
        // Because this calls status(), a shortage of energy takes precedence over space in what
        // the readout shows.
        if (status() == 105) {
            return OxygenRules.speed(COST, machineGrade());
        }
        return OxygenRules.atomOxygen(machineGrade());
    }

    @Override
    public MachineReadout readout() {
        // The oxygen amount and capacity are combined by OxygenRules.pack into one readout value.
        return controlled(new MachineReadout(this::status, energy::energy, energy::capacity, () -> progress,
                this::needed, this::figureA, () -> OxygenRules.pack(oxygen.amount(), oxygen.capacity())));
    }

    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OxygenMenu(BlackTechOxygen.Machine.REATOMIZER, id, inventory, this);
    }

    @Override
    public void serverTick() {
        // The energy store ticks every tick, whether or not the machine is running.
        energy.tick();
        boolean worked = false;
        if (running()) {
            // work() runs before push, so oxygen produced this tick can leave on the same tick.
            worked = work();
            int front = front().m_122411_();
            // Output goes to every face that givesFront allows relative to the front's index. The
            // rate scales from 1000 with the machine's grade.
            oxygen.push(f_58857_, f_58858_, side -> OxygenRules.givesFront(side, front),
                    OxygenRules.speed(1000, machineGrade()));
        }
        workedLast = worked;
        quiet = MachineRules.quietAfter(worked, quiet);
        light(MachineRules.lit(quiet));
        // chime is fed the oxygen fill level after this tick's production and push.
        chime(oxygen.amount(), oxygen.capacity());
    }

    boolean work() {
        ItemStack atom = input.getStackInSlot(0);
        int grade = machineGrade();
        long cost = OxygenRules.speed(COST, grade);
        // 没有原子时清空进度。
        if (atom.m_41619_()) {
            if (progress != 0) {
                progress = 0;
                m_6596_();
            }
            return false;
        }
        // 氧气装不下一个原子的产出或电不够时停下。
        if (oxygen.room() < OxygenRules.atomOxygen(grade) || energy.energy() < cost) {
            return false;
        }
        // Energy is paid before progress advances. If needed() is 100, one atom costs 100 times
        // the per-tick cost.
        energy.set(energy.energy() - cost);
        progress++;
        if (progress >= needed()) {
            atom.m_41774_(1);
            // Writing the shrunk stack back into the slot goes through the handler, so
            // onContentsChanged fires.
            input.setStackInSlot(0, atom);
            oxygen.add(1, OxygenRules.atomOxygen(grade));
            progress = 0;
        }
        // Every paid tick changes energy and progress, so the block is marked changed on each one.
        m_6596_();
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        // Shows the input count, the stored oxygen and the stored energy, in that order.
        say(player, "reatomizer.stores", figure(input.getStackInSlot(0).m_41613_()),
                figure(oxygen.amount()), figure(energy.energy()));
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[]{input};
    }

    @Override
    protected int fluidShows(boolean sealed, Direction side) {
        // Shows nothing when not sealed. Otherwise it shows the outlet only on faces that
        // givesFront accepts.
        return sealed ? FaceRules.show(false, OxygenRules.givesFront(OxygenMachine.face(side),
                front().m_122411_())) : 0;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return inputCap.cast();
        }
        // A null side always gets the outlet, even though no real face is involved.
        if (cap == ForgeCapabilities.FLUID_HANDLER
                && (side == null || OxygenRules.givesFront(OxygenMachine.face(side),
                front().m_122411_()))) {
            return outletCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating all three lets holders drop their references. reviveCaps must then build
        // new ones, because an invalidated optional stays empty.
        outletCap.invalidate();
        energyCap.invalidate();
        inputCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        outletCap = LazyOptional.of(() -> outlet);
        energyCap = LazyOptional.of(() -> energy);
        inputCap = LazyOptional.of(() -> input);
    }

    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_OXYGEN = "Oxygen";
    static final String TAG_PROGRESS = "Progress";
    static final String TAG_INPUT = "Input";

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Zero energy, oxygen and progress are not written. Loading therefore has to read an
        // absent key as zero, and so treats it as empty.
        if (energy.energy() > 0) {
            tag.m_128356_(TAG_FORGE_ENERGY, energy.energy());
        }
        if (oxygen.amount() > 0) {
            tag.m_128356_(TAG_OXYGEN, oxygen.amount());
        }
        if (progress > 0) {
            tag.m_128405_(TAG_PROGRESS, progress);
        }
        tag.m_128365_(TAG_INPUT, input.serializeNBT());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy.set(tag.m_128454_(TAG_FORGE_ENERGY));
        oxygen.load(1, tag.m_128454_(TAG_OXYGEN));
        // A negative stored progress is clamped to 0.
        progress = Math.max(0, tag.m_128451_(TAG_PROGRESS));
        // Without the Input tag, the slot keeps whatever it already held, rather than being
        // cleared.
        if (tag.m_128441_(TAG_INPUT)) {
            input.deserializeNBT(tag.m_128469_(TAG_INPUT));
        }
    }
}
