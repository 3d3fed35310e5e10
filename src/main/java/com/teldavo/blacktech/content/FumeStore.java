/*
 * Keeps one machine's fume level as a long and changes it along two paths. fill and drain answer
 * outside offers and change the level only when execute is set, while add, spend and load adjust
 * it directly. Every change except load runs the changed callback, so the owner saves after each
 * real move. push hands fume to neighbouring fluid handlers through OxygenRules.push and then
 * spends what was given. Faces puts several stores behind one IFluidHandler, gated by a running
 * flag and per-store in and out switches.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * One machine's fume store: a single fluid (or a fluid tag) held as a long
 * amount up to a capacity the machine supplies.
 *
 * <p>The fluid is found by a supplier the block hands in, and the fluid tag is
 * held as the tag itself.
 */
public final class FumeStore {
    /** The fume this store takes and offers. */
    private final Supplier<? extends Fluid> fluid;
    /** A tag whose fluids it also takes - null when it takes one fluid only. */
    private final TagKey<Fluid> tag;
    /** The room the tank has. */
    private final LongSupplier capacity;
    /** Run when the store's level moves; the machine saves through it. */
    private final Runnable changed;

    /** What the tank holds now. */
    private long amount;

    /**
     * None of the arguments is checked. fluid, capacity and changed are called later on every
     * path, and tag may be null. The amount starts at zero until load or add sets it.
     */
    public FumeStore(Supplier<? extends Fluid> fluid,
                     TagKey<Fluid> tag, LongSupplier capacity,
                     Runnable changed) {
        this.fluid = fluid;
        this.tag = tag;
        this.capacity = capacity;
        this.changed = changed;
    }

    public Fluid fluid() {
        return fluid.get();
    }

    /** Whether this is a fluid the store takes. */
    public boolean takes(Fluid offered) {
        if (offered == null) {
            return false;
        }
        // The offered fluid is compared with the supplied fluid first. The tag test runs only when
        // a tag was given, so a null tag limits the store to that one fluid.
        return offered.m_6212_(fluid.get())
                || tag != null && offered.m_205067_(tag);
    }

    public long amount() {
        return amount;
    }

    /** The room the tank has, never below zero. */
    public long capacity() {
        // The supplier is read on every call, so a capacity that shrinks takes effect at once; a
        // supplied value of -50 reads as 0.
        return Math.max(0, capacity.getAsLong());
    }

    public long room() {
        // Worked out afresh from the current amount and capacity(). fill relies on this value to
        // bound what it takes.
        return MachineRules.room(amount, capacity());
    }

    /** What of a fume to take in; {@code execute} keeps it. */
    public long fill(FluidStack offered, boolean execute) {
        // Null, empty or refused stacks are turned away before room is read, so the callback never
        // runs for them.
        if (offered == null || offered.isEmpty() || !takes(offered.getFluid())) {
            return 0;
        }
        // Example: 500 offered with room() at 300 gives 300, and a negative room gives 0. Because
        // the stack amount is an int, the result always fits back into an int.
        long taken = Math.max(0, Math.min(offered.getAmount(), room()));
        if (execute && taken > 0) {
            amount += taken;
            // Only an executed, non-zero fill touches the level, so simulated calls from Faces
            // leave the amount unchanged.
            changed.run();
        }
        return taken;
    }

    /** What of the fume to give up to {@code asked}; {@code execute} gives it. */
    public long drain(long asked, boolean execute) {
        // Bounded by both the request and the current amount: asking 1000 of 250 gives 250, and a
        // negative ask gives 0.
        long given = Math.max(0, Math.min(asked, amount));
        if (execute && given > 0) {
            amount -= given;
            changed.run();
        }
        return given;
    }

    /** Puts made fume in, clamped to the capacity. */
    public void add(long made) {
        // Zero or negative production is ignored, so the callback does not run for nothing.
        if (made <= 0) {
            return;
        }
        // The sum is passed through MachineRules.clamp together with the current capacity().
        amount = MachineRules.clamp(amount + made, capacity());
        changed.run();
    }

    /** Takes spent fume out, never below zero. */
    public void spend(long spent) {
        if (spent <= 0) {
            return;
        }
        // Spending more than is held empties the store instead of going negative; for example, 40
        // spent from 25 leaves 0.
        amount = Math.max(0, amount - spent);
        changed.run();
    }

    /** After a save is read - without reporting a change. */
    public void load(long saved) {
        // A negative saved value becomes 0 before it is clamped to capacity().
        amount = MachineRules.clamp(Math.max(0, saved), capacity());
    }

    /** The tank as a stack, for whoever reads its level. */
    public FluidStack stack() {
        // An empty store reports FluidStack.EMPTY rather than a zero-sized stack of its fluid.
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        // Amounts past the int range are shown capped: 3,000,000,000 held reads as 2147483647.
        return new FluidStack(fluid.get(),
                (int) Math.min(Integer.MAX_VALUE, amount));
    }

    /**
     * Pushes up to {@code budget} into the neighbouring fluid handlers on the
     * sides {@code gives} accepts (by side index), filling them for real.
     *
     * @return what was handed out and spent from this store
     */
    public long push(Level level, BlockPos pos, IntPredicate gives, long budget) {
        // Nothing is looked up or spent when there is no level, nothing held or no budget.
        if (level == null || amount <= 0 || budget <= 0) {
            return 0;
        }
        // The fluid is read once, so every neighbour is offered the same one.
        Fluid made = fluid.get();
        List<OxygenRules.Taker> takers =
                new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            // gives is asked with each direction's m_122411_ index, so the caller's side numbering
            // must match it.
            if (!gives.test(side.m_122411_())) {
                continue;
            }
            BlockEntity neighbour = level.m_7702_(pos.m_121945_(side));
            if (neighbour == null) {
                continue;
            }
            // Sides without a block entity, or whose block entity gives no fluid handler, are
            // skipped rather than counted.
            IFluidHandler taker = neighbour
                    .getCapability(ForgeCapabilities.FLUID_HANDLER,
                            side.m_122424_())
                    .orElse(null);
            if (taker == null) {
                continue;
            }
            // Each taker fills for real with the amount it is handed, capped to int, and returns
            // what the neighbour accepted. The amounts handed in come from OxygenRules.push.
            takers.add(offered -> taker.fill(
                    new FluidStack(made,
                            (int) Math.min(Integer.MAX_VALUE, offered)),
                    IFluidHandler.FluidAction.EXECUTE));
        }
        // When no neighbour can take fume, the store is left untouched and no change is reported.
        if (takers.isEmpty()) {
            return 0;
        }
        // The store's amount and the budget both go to OxygenRules.push. Whatever it reports as
        // given is then spent, which runs the changed callback when the amount is positive.
        long given = OxygenRules.push(amount, budget, takers);
        spend(given);
        return given;
    }

    /**
     * A machine with several fume contacts and one store apiece.
     *
     * <p>Extraction by amount walks the fullest store first.  Insertion walks
     * the stores in order and takes the first one that keeps the fluid.
     */
    public static final class Faces implements IFluidHandler {
        /**
         * Indexes line up across stores, in and out. in and out must be at least as long as
         * stores, or the lookups throw an index error.
         */
        private final FumeStore[] stores;
        /** Whether each store may be filled from outside. */
        private final boolean[] in;
        /** Whether each store may be drained from outside. */
        private final boolean[] out;
        /**
         * Checked first by fill and by both drains. While it reads false nothing goes in or out,
         * though the tank queries still answer.
         */
        private final BooleanSupplier running;

        public Faces(FumeStore[] stores, boolean[] in, boolean[] out,
                     BooleanSupplier running) {
            this.stores = stores;
            this.in = in;
            this.out = out;
            this.running = running;
        }

        private int[] order() {
            long[] held = new long[stores.length];
            long[] capacity = new long[stores.length];
            for (int i = 0; i < stores.length; i++) {
                // Stores closed to draining enter OxygenRules.fullestFirst with a held amount of
                // 0, while every capacity is passed as it is.
                held[i] = out[i] ? stores[i].amount() : 0;
                capacity[i] = stores[i].capacity();
            }
            return OxygenRules.fullestFirst(held, capacity);
        }

        @Override
        public int getTanks() {
            return stores.length;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // Out-of-range tank indexes give an empty stack instead of throwing. The level is
            // shown even for stores closed to draining.
            return tank >= 0 && tank < stores.length
                    ? stores[tank].stack() : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank >= 0 && tank < stores.length
                    ? (int) Math.min(Integer.MAX_VALUE,
                    stores[tank].capacity()) : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // A tank is valid for a stack only when it is open for filling and its store takes
            // that fluid; a null stack gives false.
            return tank >= 0 && tank < stores.length && in[tank]
                    && stack != null && stores[tank].takes(stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!running.getAsBoolean() || resource == null
                    || resource.isEmpty()) {
                return 0;
            }
            // Only the first store that is open and takes the fluid is tried. If that store is
            // full the answer is 0, and later stores are not asked.
            for (int i = 0; i < stores.length; i++) {
                if (in[i] && stores[i].takes(resource.getFluid())) {
                    return (int) stores[i].fill(resource, action.execute());
                }
            }
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource,
                                IFluidHandler.FluidAction action) {
            if (!running.getAsBoolean() || resource == null
                    || resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            for (int i = 0; i < stores.length; i++) {
                // Empty stores are passed over, so the request moves on to a later store that
                // holds the same fluid.
                if (out[i] && stores[i].amount() > 0
                        && stores[i].takes(resource.getFluid())) {
                    long given = stores[i].drain(
                            resource.getAmount(), action.execute());
                    // The returned stack is built from the store's own fluid rather than the
                    // requested one. The two can differ when the match came through the tag.
                    return given <= 0
                            ? FluidStack.EMPTY
                            : new FluidStack(stores[i].fluid(),
                            (int) given);
                }
            }
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain,
                                IFluidHandler.FluidAction action) {
            if (!running.getAsBoolean() || maxDrain <= 0) {
                return FluidStack.EMPTY;
            }
            // Stores are visited in the order from order(), and the first open, non-empty one
            // answers alone. No further store is drained to make up the rest of maxDrain.
            for (int i : order()) {
                if (out[i] && stores[i].amount() > 0) {
                    long given = stores[i].drain(maxDrain, action.execute());
                    return given <= 0
                            ? FluidStack.EMPTY
                            : new FluidStack(stores[i].fluid(),
                            (int) given);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
