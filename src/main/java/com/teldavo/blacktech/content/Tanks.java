/*
 * Groups connected casings into one tank and exposes that tank to Forge as a single-slot
 * IFluidHandler. joined walks neighbours breadth-first and fixes one fluid. live narrows the list
 * from a casing's tank() to the casings that fit its fluid. shares and capacities turn that list
 * into parallel arrays for TankRules, and share writes the results back in the same order. Handler
 * rebuilds the list on every call instead of caching it, so each query sees the casings as they
 * are now. A per-dimension counter records fluid changes for other code to compare against.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

/**
 * Everything the casings agree on together.
 *
 * <p>A tank is found by walking from one casing through loaded neighbouring casings of the same
 * kind that hold the same fluid or none.
 */
public final class Tanks {

    private Tanks() {}

    // ── What holds what ─────────────────────────────────────────────────────

    /** A gas is a fluid tagged {@code gases} or one whose type is lighter than air. */
    public static boolean isGas(Fluid fluid) {
        // f_76191_ is treated throughout this file as the no-fluid value, so it is never a gas.
        // The tag is checked first, and the fluid type decides for untagged fluids.
        if (fluid == null || fluid == Fluids.f_76191_) {
            return false;
        }
        return fluid.m_205067_(GASES) || fluid.getFluidType().isLighterThanAir();
    }

    /** Whether a tank of this kind takes this fluid. */
    public static boolean takes(int kind, Fluid fluid) {
        if (fluid == null || fluid == Fluids.f_76191_) {
            return false;
        }
        // Liquid and gas are complementary: every kind other than GAS takes the liquid branch, so
        // such a tank takes any fluid that is not a gas, and no tank takes the no-fluid value.
        return kind == TankRules.GAS ? isGas(fluid) : !isGas(fluid);
    }

    /** Fluids counted as gases whatever their type says. */
    public static final TagKey<Fluid> GASES =
            FluidTags.create(new ResourceLocation("teldavo_black_tech", "gases"));

    // ── Change detection ────────────────────────────────────────────────────

    /** How many fluid changes each dimension has seen. */
    private static final Map<ResourceKey<Level>, Long> CHANGES =
            new HashMap<>();

    /** Counts one more fluid change in this level's dimension; client levels are ignored. */
    public static void changed(LevelAccessor level) {
        if (level == null || level.m_5776_() || !(level instanceof Level world)) {
            return;
        }
        // Counts only grow, one per call. A caller comparing changedAt with an earlier reading
        // therefore learns whether any change was counted in between. The map is static and shared
        // by every level with the same dimension key.
        CHANGES.merge(world.m_46472_(), 1L, Long::sum);
    }

    /** How many fluid changes this level's dimension has seen. */
    public static long changedAt(Level level) {
        // A dimension with no counted change reads 0, the same as a null level.
        return level == null ? 0 : CHANGES.getOrDefault(level.m_46472_(), 0L);
    }

    // ── Finding the tank ────────────────────────────────────────────────────

    /** Walks the tank from this casing, treating {@code without} as absent. */
    public static List<DynamicTankBlockEntity> joined(
            Level level, BlockPos from, BlockPos without) {
        List<DynamicTankBlockEntity> out = new ArrayList<>();
        if (level == null || !level.m_46749_(from)
                || !(level.m_7702_(from) instanceof DynamicTankBlockEntity start)) {
            return out;
        }
        // Every casing must share the start's kind. The fluid lock begins as the start's fluid.
        // The start itself is always in the result, whatever its neighbours hold.
        int kind = start.kind();
        Fluid lock = start.fluid();
        ArrayDeque<DynamicTankBlockEntity> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        // The start and without are both marked seen before the walk, so without is never entered
        // and casings beyond it join only through another path.
        seen.add(from.m_7949_());
        if (without != null) {
            seen.add(without.m_7949_());
        }
        queue.add(start);
        // The result stops at JOIN_REACH casings. Anything still queued at that point is left out,
        // so a larger connected block is returned only in part.
        while (!queue.isEmpty() && out.size() < TankRules.JOIN_REACH) {
            DynamicTankBlockEntity at = queue.poll();
            out.add(at);
            for (Direction side : Direction.values()) {
                BlockPos next = at.m_58899_().m_121945_(side);
                if (seen.contains(next) || !level.m_46749_(next)
                        || !(level.m_7702_(next) instanceof DynamicTankBlockEntity tank)
                        || tank.kind() != kind) {
                    continue;
                }
                // Casings holding a different fluid from the one found so far stay out.
                Fluid held = tank.fluid();
                if (held != Fluids.f_76191_ && lock != Fluids.f_76191_ && held != lock) {
                    continue;
                }
                // The first fluid-holding casing reached while the lock is unset sets the lock. In
                // a run of empty casings bordering two different fluids, the order of
                // Direction.values() therefore decides which fluid's casings join and which stay
                // out.
                if (lock == Fluids.f_76191_ && held != Fluids.f_76191_) {
                    lock = held;
                }
                // Only accepted positions are marked seen. A casing turned away is checked again
                // from each further neighbour and turned away again, because kind and lock never
                // change back.
                seen.add(next.m_7949_());
                queue.add(tank);
            }
        }
        return out;
    }

    /**
     * The tank's casings that hold its fluid or nothing, in the tank's order.
     */
    public static List<DynamicTankBlockEntity> live(DynamicTankBlockEntity from) {
        List<DynamicTankBlockEntity> blocks = from.tank();
        // The casing's own fluid wins. Only when it holds none is the first filled casing of the
        // list used.
        Fluid lock = from.fluid() != Fluids.f_76191_ ? from.fluid() : fluidOf(blocks);
        if (lock == Fluids.f_76191_) {
            // With no fluid anywhere, the whole list is usable as it is.
            return blocks;
        }
        List<DynamicTankBlockEntity> out = new ArrayList<>(blocks.size());
        for (DynamicTankBlockEntity block : blocks) {
            Fluid held = block.fluid();
            if (held != Fluids.f_76191_ && held != lock) {
                continue;
            }
            // Order is kept because TankRules fills from the front and drains from the back of
            // this list.
            out.add(block);
        }
        return out;
    }

    /** What a tank holds, if it holds anything. */
    public static Fluid fluidOf(List<DynamicTankBlockEntity> blocks) {
        for (DynamicTankBlockEntity block : blocks) {
            // A casing that names a fluid but holds 0 of it is skipped, so a tank whose only
            // marked casings are empty reads as holding nothing.
            if (block.fluid() != Fluids.f_76191_ && block.amount() > 0) {
                return block.fluid();
            }
        }
        return Fluids.f_76191_;
    }

    /** What each casing holds, and how much each could hold, in list order. */
    static long[] shares(List<DynamicTankBlockEntity> blocks) {
        // The arrays from shares and capacities line up index by index with the list, which
        // TankRules.fill and share rely on.
        long[] out = new long[blocks.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = blocks.get(i).amount();
        }
        return out;
    }

    static long[] capacities(List<DynamicTankBlockEntity> blocks) {
        long[] out = new long[blocks.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = blocks.get(i).capacity();
        }
        return out;
    }

    /** Writes a whole tank's worth back, casing by casing. */
    static void share(List<DynamicTankBlockEntity> blocks, long[] shares, Fluid fluid) {
        // shares needs at least as many entries as blocks. Every casing in the list is rewritten
        // with fluid, including those whose share did not change.
        for (int i = 0; i < blocks.size(); i++) {
            blocks.get(i).hold(fluid, shares[i]);
        }
    }

    // ── The fluid handler ───────────────────────────────────────────────────

    /** The whole tank behind one casing, as a single fluid tank. */
    public static final class Handler implements IFluidHandler {

        /**
         * The casing this handler was made for. The tank it reaches is recomputed from this casing
         * on every call.
         */
        private final DynamicTankBlockEntity block;

        public Handler(DynamicTankBlockEntity block) {
            this.block = block;
        }

        @Override
        public int getTanks() {
            // One slot stands for the whole tank, and no method reads the tank index it is passed.
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            List<DynamicTankBlockEntity> blocks = live(block);
            Fluid fluid = fluidOf(blocks);
            long held = TankRules.sum(shares(blocks));
            if (fluid == Fluids.f_76191_ || held <= 0) {
                return FluidStack.EMPTY;
            }
            // Totals above Integer.MAX_VALUE are reported as Integer.MAX_VALUE, since FluidStack
            // amounts are ints.
            return new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, held));
        }

        @Override
        public int getTankCapacity(int tank) {
            // Only live casings count, so casings holding another fluid add nothing to the
            // capacity.
            return (int) Math.min(Integer.MAX_VALUE, TankRules.sum(capacities(live(block))));
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return stack != null && takes(block.kind(), stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Stacks that carry a tag are refused outright, as are fluids this tank's kind does
            // not take.
            if (resource == null || resource.isEmpty() || resource.hasTag()
                    || !takes(block.kind(), resource.getFluid())) {
                return 0;
            }
            List<DynamicTankBlockEntity> blocks = live(block);
            Fluid fluid = fluidOf(blocks);
            // A tank that holds one fluid refuses any other. An empty tank takes whatever passed
            // the checks above.
            if (fluid != Fluids.f_76191_ && fluid != resource.getFluid()) {
                return 0;
            }
            long[] before = shares(blocks);
            long[] after = TankRules.fill(before, capacities(blocks), resource.getAmount());
            // Example: three casings of 100000 hold 100000, 100000 and 50000, and 80000 is
            // offered. Only 50000 fits, so 50000 is returned, and on execute the last casing
            // becomes 100000. A simulated fill computes the same number but writes nothing.
            long taken = TankRules.sum(after) - TankRules.sum(before);
            if (taken <= 0) {
                return 0;
            }
            if (action.execute()) {
                share(blocks, after, resource.getFluid());
            }
            return (int) Math.max(0, taken);
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource == null || resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            Fluid fluid = fluidOf(live(block));
            // Draining by stack checks only the fluid. The stack's amount then goes through the
            // same path as draining by amount.
            if (fluid == Fluids.f_76191_ || fluid != resource.getFluid()) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (maxDrain <= 0) {
                return FluidStack.EMPTY;
            }
            List<DynamicTankBlockEntity> blocks = live(block);
            Fluid fluid = fluidOf(blocks);
            if (fluid == Fluids.f_76191_) {
                return FluidStack.EMPTY;
            }
            long[] before = shares(blocks);
            long[] after = TankRules.drain(before, maxDrain);
            // given never exceeds maxDrain, so the int cast below keeps its value. The casings at
            // the end of the list empty first.
            long given = TankRules.sum(before) - TankRules.sum(after);
            if (given <= 0) {
                return FluidStack.EMPTY;
            }
            if (action.execute()) {
                share(blocks, after, fluid);
            }
            return new FluidStack(fluid, (int) given);
        }
    }
}
