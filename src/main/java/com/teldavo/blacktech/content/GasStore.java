/*
 * Keeps one machine tank as a kind number and a long amount, and turns kinds to and from fluids so
 * the tank can work with fluid handlers. Every change of contents by fill, drain, add, spend or
 * push runs the changed callback; load runs no callback. OxygenRules.storeTakes decides whether a
 * kind is accepted, from the fixed kind, the requested kind, the reported kind and the amount.
 * Faces wraps an array of these tanks as one IFluidHandler for neighbours, with per-tank in and
 * out flags and a running gate. push sends a tank's contents out to neighbouring handlers.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
import java.util.function.LongSupplier;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * One gas tank of a machine: which kind it holds, how much, and whether it
 * takes a given kind. The numbers are decided by {@link OxygenRules}; the
 * {@code changed} callback is run on every change of contents.
 */
public final class GasStore {

    /** The kind number used for water. */
    public static final int WATER = 7;

    /** Reads a fluid stack as its kind; 0 for a null or empty stack. */
    public static int kindOf(FluidStack stack) {
        // Kinds run 1 to 6 for the gases and WATER for water, and 0 means no kind, so an empty
        // stack and an unrecognised fluid read the same.
        return stack == null || stack.isEmpty() ? 0 : kindOf(stack.getFluid());
    }

    /** The fluid a kind stands for; the empty fluid for an unknown kind. */
    public static Fluid fluidOf(int kind) {
        // This is the inverse of kindOf for kinds 1 to WATER; 0 and any other number give the same
        // default fluid. A fluid that matched only by tag comes back as the registered fluid of
        // its kind, not as itself.
        return switch (kind) {
            case 1 -> BlackTechOxygen.OXYGEN.get();
            case 2 -> BlackTechOxygen.HYDROGEN.get();
            case 3 -> BlackTechOxygen.RAW_AIR.get();
            case 4 -> BlackTechOxygen.NITROGEN.get();
            case 5 -> BlackTechOxygen.ARGON.get();
            case 6 -> BlackTechOxygen.CARBON_DIOXIDE.get();
            case WATER -> Fluids.f_76193_;
            default -> Fluids.f_76191_;
        };
    }

    /** Reads a fluid as its kind, by the fluid itself or by its tag; 0 when it is none of them. */
    public static int kindOf(Fluid fluid) {
        // The checks run in order, so a fluid that matches several gases' fluids or tags gets the
        // first, lowest kind. Water is matched by its fluid only, never by a tag.
        if (fluid == null) return 0;
        if (fluid.m_6212_(BlackTechOxygen.OXYGEN.get()) || fluid.m_205067_(BlackTechOxygen.OXYGEN_TAG))
            return 1;
        if (fluid.m_6212_(BlackTechOxygen.HYDROGEN.get()) || fluid.m_205067_(BlackTechOxygen.HYDROGEN_TAG))
            return 2;
        if (fluid.m_6212_(BlackTechOxygen.RAW_AIR.get()) || fluid.m_205067_(BlackTechOxygen.RAW_AIR_TAG))
            return 3;
        if (fluid.m_6212_(BlackTechOxygen.NITROGEN.get()) || fluid.m_205067_(BlackTechOxygen.NITROGEN_TAG))
            return 4;
        if (fluid.m_6212_(BlackTechOxygen.ARGON.get()) || fluid.m_205067_(BlackTechOxygen.ARGON_TAG))
            return 5;
        if (fluid.m_6212_(BlackTechOxygen.CARBON_DIOXIDE.get())
                || fluid.m_205067_(BlackTechOxygen.CARBON_DIOXIDE_TAG)) return 6;
        if (fluid.m_6212_(Fluids.f_76193_)) return WATER;
        return 0;
    }

    /** The kind this tank is fixed to, or 0 to take whatever. */
    private final int only;

    /** Read live on every call. */
    private final LongSupplier capacity;

    /**
     * This runs only when something actually moved through fill, drain, add, spend or push; load
     * and want never run it.
     */
    private final Runnable changed;

    /**
     * Holds the last kind filled, added or loaded, and keeps it when the amount reaches zero. Read
     * it through fluid(), which hides that old kind for an unfixed tank.
     */
    private int fluid = 0;
    /**
     * drain and spend never take this below zero.
     */
    private long amount;

    /** The kind this tank has been asked to take. */
    private int wanted = 0;

    /**
     * Capacity is kept as a supplier, so a change in the machine's capacity shows at once; the
     * amount is not trimmed when capacity falls.
     */
    public GasStore(int only, LongSupplier capacity, Runnable changed) {
        this.only = only;
        this.capacity = capacity;
        this.changed = changed;
        // A tank fixed to one gas reports that gas even while empty.
        if (only != 0) this.fluid = only;
    }

    /** The kind held — 0 for an empty tank that is not fixed to a kind. */
    public int fluid() {
        // Example: an unfixed tank drained to 0 still has fluid set to its last kind but reports
        // 0, while a tank fixed to kind 1 reports 1 whether full or empty.
        return amount <= 0L && only == 0 ? 0 : fluid;
    }

    public long amount() {
        return amount;
    }

    /** How much of a <em>given</em> gas this tank holds — zero when the gas it
     *  holds is another's. */
    public long amountOf(int kind) {
        // Example: a tank holding 200 of kind 2 gives 200 for amountOf(2) and 0 for amountOf(1).
        return fluid() == kind ? amount : 0L;
    }

    public long capacity() {
        // A negative reading from the supplier is treated as 0.
        return Math.max(0L, capacity.getAsLong());
    }

    public long room() {
        // This uses the live capacity, so room can shrink without the amount changing.
        return MachineRules.room(amount, capacity());
    }

    /** Whether this tank would take {@code kind}. */
    public boolean takes(int kind) {
        // It passes the reported kind from fluid(), not the raw field, so an emptied unfixed tank
        // does not keep its old kind.
        return OxygenRules.storeTakes(only, wanted, fluid(), amount, kind);
    }

    /** What this tank is currently <em>asking</em> for. */
    public int wanted() {
        return wanted;
    }

    /** Sets the request, folded through {@link OxygenRules#tankTakes}. */
    public void want(int gas) {
        // The stored request is whatever OxygenRules.tankTakes makes of gas, which need not equal
        // gas itself.
        wanted = OxygenRules.tankTakes(gas);
    }

    /**
     * Takes up to {@code offered} of {@code kind}, as far as the tank allows.
     * Returns how much was (or would be) taken, whether or not {@code execute}.
     */
    public long fill(int kind, long offered, boolean execute) {
        // A refused kind or a non-positive offer takes nothing, before any capacity math. With
        // execute false the same amount is worked out, but nothing is stored and changed does not
        // run, so simulated fills report what a real fill would take.
        if (!takes(kind) || offered <= 0L) return 0L;
        long taken = OxygenRules.taken(offered, amount, capacity());
        if (execute && taken > 0L) {
            // The kind is overwritten only when some amount went in, so a zero fill leaves an
            // empty tank's kind alone.
            fluid = kind;
            amount += taken;
            changed.run();
        }
        return taken;
    }

    /** Removes {@code asked}, but never more than is held. */
    public long drain(long asked, boolean execute) {
        // The result is clamped on both sides: asking 500 with 300 held gives 300, and a negative
        // ask gives 0. The kind is not checked here; Faces.drain does that before calling.
        long given = Math.max(0L, Math.min(asked, amount));
        if (execute && given > 0L) {
            amount -= given;
            changed.run();
        }
        return given;
    }

    /** Adds what the machine made; the made kind becomes the tank's kind. */
    public void add(int kind, long made) {
        if (made <= 0L) return;
        // Unlike fill, add does not ask takes(), and it replaces fluid even on a tank fixed to a
        // kind.
        fluid = kind;
        // The sum goes through MachineRules.clamp against the live capacity rather than being
        // checked against room first.
        amount = MachineRules.clamp(amount + made, capacity());
        changed.run();
    }

    /** Removes what a machine used up. */
    public void spend(long spent) {
        if (spent <= 0L) return;
        // Spending more than is held leaves 0, not a negative amount: with 50 held, spending 80
        // gives 0.
        amount = Math.max(0L, amount - spent);
        changed.run();
    }

    /**
     * Restores {@code saved} of {@code kind}, clamped to the capacity. A tank
     * fixed to a kind keeps that kind; any other tank becomes empty when
     * nothing is left.
     */
    public void load(int kind, long saved) {
        // No changed callback runs here. Example: load(3, 0) on an unfixed tank leaves kind 0, and
        // on a tank fixed to 1 the kind argument is ignored.
        amount = MachineRules.clamp(saved, capacity());
        if (only == 0) fluid = amount > 0L ? kind : 0;
    }

    /** What is held, as a fluid stack. */
    public FluidStack stack() {
        int kind = fluid();
        // FluidStack takes an int, so amounts are capped at Integer.MAX_VALUE: 3000000000 held
        // shows as 2147483647.
        if (kind == 0 || amount <= 0L) return FluidStack.EMPTY;
        return new FluidStack(fluidOf(kind), (int) Math.min(Integer.MAX_VALUE, amount));
    }

    /**
     * Offers what the tank holds to the fluid handlers on its {@code gives}
     * faces, up to {@code budget}, and spends what they took. Returns what moved.
     */
    public long push(Level level, BlockPos pos, IntPredicate gives, long budget) {
        // Nothing moves without a level, some contents and a positive budget.
        if (level == null || amount <= 0L || budget <= 0L) return 0L;
        int kind = fluid();
        if (kind == 0) return 0L;
        Fluid made = fluidOf(kind);
        // The list is sized for at most one taker per direction.
        List<OxygenRules.Taker> takers = new ArrayList<>(Direction.values().length);
        for (Direction side : Direction.values()) {
            if (!gives.test(side.m_122411_())) continue;
            BlockEntity neighbour = level.m_7702_(pos.m_121945_(side));
            if (neighbour == null) continue;
            IFluidHandler taker =
                    neighbour.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
            if (taker != null) {
                // Each taker fills for real with EXECUTE, not as a simulation. The total that
                // OxygenRules.push returns is then spent from this tank in one step, which also
                // runs changed.
                takers.add(offered -> taker.fill(
                        new FluidStack(made, (int) Math.min(Integer.MAX_VALUE, offered)),
                        IFluidHandler.FluidAction.EXECUTE));
            }
        }
        if (takers.isEmpty()) return 0L;
        long given = OxygenRules.push(amount, budget, takers);
        spend(given);
        return given;
    }

    /**
     * A set of tanks seen as one fluid handler. {@code in} and {@code out}
     * say which tanks may be filled and drained from outside; {@code running}
     * gates every fill and drain.
     */
    public static final class Faces implements IFluidHandler {
        /**
         * stores, in and out are read in parallel by index, so in and out need at least
         * stores.length entries.
         */
        private final GasStore[] stores;
        private final boolean[] in, out;
        private final BooleanSupplier running;
        /**
         * Only the amount-based drain uses this; a drain that names a fluid always goes in array
         * order.
         */
        private final boolean fullestFirst;

        public Faces(GasStore[] stores, boolean[] in, boolean[] out, BooleanSupplier running) {
            this(stores, in, out, running, false);
        }

        public Faces(GasStore[] stores, boolean[] in, boolean[] out, BooleanSupplier running,
                boolean fullestFirst) {
            this.stores = stores;
            this.in = in;
            this.out = out;
            this.running = running;
            this.fullestFirst = fullestFirst;
        }

        /** The order to drain in: fullest first when asked for, otherwise
         *  the tanks' own order. */
        private int[] order() {
            // Without fullestFirst the order is simply 0 to n-1, for example [0, 1, 2] for three
            // tanks.
            if (!fullestFirst) return IntStream.range(0, stores.length).toArray();
            long[] held = new long[stores.length];
            long[] capacity = new long[stores.length];
            for (int i = 0; i < stores.length; i++) {
                // A tank closed to draining counts as empty.
                held[i] = out[i] ? stores[i].amount() : 0L;
                capacity[i] = stores[i].capacity();
            }
            return OxygenRules.fullestFirst(held, capacity);
        }

        @Override
        public int getTanks() { return stores.length; }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // A tank number out of range gives an empty stack instead of throwing.
            return tank < 0 || tank >= stores.length ? FluidStack.EMPTY : stores[tank].stack();
        }

        @Override
        public int getTankCapacity(int tank) {
            // The capacity is capped at Integer.MAX_VALUE to fit the int the interface returns.
            return tank < 0 || tank >= stores.length
                    ? 0 : (int) Math.min(Integer.MAX_VALUE, stores[tank].capacity());
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // An unknown fluid reads as kind 0, so its validity rests on what storeTakes says
            // about kind 0.
            return tank >= 0 && tank < stores.length && stores[tank].takes(GasStore.kindOf(stack));
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // While running reports false, every fill and drain from outside is refused.
            if (!running.getAsBoolean()) return 0;
            int kind = GasStore.kindOf(resource);
            for (int i = 0; i < stores.length; i++) {
                // Only the first tank that is open for input and takes the kind is filled. If it
                // has no room, the fill returns 0 without trying later tanks.
                if (!in[i] || !stores[i].takes(kind)) continue;
                return (int) stores[i].fill(kind, resource.getAmount(), action.execute());
            }
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!running.getAsBoolean() || resource.isEmpty()) return FluidStack.EMPTY;
            int kind = GasStore.kindOf(resource);
            for (int i = 0; i < stores.length; i++) {
                // This matches on the reported kind, and the amount check skips a tank that is
                // fixed to the kind but empty.
                if (out[i] && stores[i].fluid() == kind && stores[i].amount() > 0L) {
                    long given = stores[i].drain(resource.getAmount(), action.execute());
                    // The first matching tank answers alone, so asking for 500 from two tanks of
                    // 300 each returns 300.
                    return given <= 0L ? FluidStack.EMPTY
                            : new FluidStack(GasStore.fluidOf(kind), (int) given);
                }
            }
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            if (!running.getAsBoolean() || maxDrain <= 0) return FluidStack.EMPTY;
            for (int i : order()) {
                if (out[i] && stores[i].amount() > 0L) {
                    // The kind is read before draining because an unfixed tank emptied by this
                    // drain would report 0 afterwards, and the returned stack would then name the
                    // default fluid.
                    int kind = stores[i].fluid();
                    long given = stores[i].drain(maxDrain, action.execute());
                    return given <= 0L ? FluidStack.EMPTY
                            : new FluidStack(GasStore.fluidOf(kind), (int) given);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
