/*
 * Moves fluid along a wire run using Forge fluid capabilities. Other blocks fill the pipe through
 * per-side handlers that only accept fluid, and each server tick the pipe pulls from neighbouring
 * fluid handlers on the sides it has marked. Both routes go through take. take asks the side's
 * WireRun how much room is left, checks the per-tick fluid claim of the run's network, and has
 * run.carry fill the takers. The claim map is static and shared by every pipe in a dimension, is
 * cleared when the game time moves on, and records a fluid only after a real transfer.
 */
package com.teldavo.blacktech.content;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A fluid wire: carries fluid through its run to any fluid handler, and draws from
 * neighbouring fluid handlers. There is no pushing.
 */
public class FluidPipeBlockEntity extends BlockEntity {

    /** Who takes it: any fluid handler at all. */
    static final Wires.Takes TAKES = (entity, face) -> entity != null
            && entity.getCapability(ForgeCapabilities.FLUID_HANDLER, face).isPresent();

    /** The fluid each network carries this tick, per dimension. */
    private static final Map<ResourceKey<Level>, Claims> CLAIMS = new HashMap<>();

    /**
     * tick is the game time the records belong to, with -1 before any claim; fluids maps a network
     * id to the name of the fluid it carried that tick.
     */
    private static final class Claims {
        private long tick = -1;
        private final Map<Long, String> fluids = new HashMap<>();
    }

    /**
     * One WireRun per face, created lazily and indexed by the face's 3D data value.
     */
    private final WireRun[] runs = new WireRun[Direction.values().length];
    /**
     * Cached per side so the same LazyOptional is handed out until the capabilities are
     * invalidated.
     */
    private final LazyOptional<IFluidHandler>[] faces = new LazyOptional[Direction.values().length];

    /** Sides with a fluid handler to draw from, refreshed when the wires change. */
    private int tanks;
    /**
     * The Wires change stamp that tanks was computed at; the mask is rebuilt whenever
     * Wires.changedAt returns a different value.
     */
    private long tanksAt = -1;

    public FluidPipeBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechWires.FLUID_WIRE_TYPE.get(), pos, state);
    }

    private WireRun run(Direction face) {
        int at = face.m_122411_();
        if (runs[at] == null) {
            // The 3 is the same value this class passes to Wires and WireRules throughout.
            runs[at] = new WireRun(3);
        }
        return runs[at];
    }

    int grade() {
        // Returns 0 when the block in this state is not a WireBlock.
        return m_58900_().m_60734_() instanceof WireBlock wire ? wire.grade() : 0;
    }

    private static String name(Fluid fluid) {
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid);
        return id == null ? "" : id.toString();
    }

    /** Whether the network may carry this fluid this tick; with {@code carry}, the fluid
     *  is recorded as the network's. */
    private static boolean claim(Level level, long network, String fluid, boolean carry) {
        // Claims are kept per dimension and created on first use.
        Claims claims = CLAIMS.computeIfAbsent(level.m_46472_(), key -> new Claims());
        long now = level.m_46467_();
        // The first claim in a new game tick drops the previous tick's records, so a claim lasts
        // one tick.
        if (claims.tick != now) {
            claims.tick = now;
            claims.fluids.clear();
        }
        String claimed = claims.fluids.get(network);
        // fluidMay decides from the recorded fluid, given as null with time -1 when there is none,
        // and the offered one.
        if (!WireRules.fluidMay(claimed, claimed == null ? -1L : now, fluid, now)) {
            return false;
        }
        if (carry) {
            // A check with carry false never records, so simulated offers leave the claim free.
            claims.fluids.put(network, fluid);
        }
        return true;
    }

    /**
     * Offers a fluid into the run from this face; returns how much was carried.
     */
    int take(Direction face, FluidStack offered, boolean simulate) {
        // On the client, and for a null or empty offer, nothing is carried.
        if (f_58857_ == null || f_58857_.m_5776_() || offered == null || offered.isEmpty()) {
            return 0;
        }
        WireRun run = run(face);
        // A run with no room left stops before the claim is checked.
        if (run.left(f_58857_, f_58858_, face, TAKES) <= 0) {
            return 0;
        }
        String fluid = name(offered.getFluid());
        if (!claim(f_58857_, run.network(), fluid, false)) {
            return 0;
        }
        // carry gets the amount and a callback that fills one taker, and returns what the takers
        // accepted; the simulate flag is passed through to every fill.
        long carried = run.carry(f_58857_, f_58858_, face, offered.getAmount(), TAKES,
                (entity, side, amount) -> {
                    IFluidHandler taker = entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side).orElse(null);
                    if (taker == null) {
                        return 0;
                    }
                    // Each fill gets a copy of the offered fluid, tag included, at the asked
                    // amount capped to an int.
                    return taker.fill(new FluidStack(offered, (int) Math.min(Integer.MAX_VALUE, amount)),
                            simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
                }, simulate);
        // Only a real transfer claims the network's fluid for this tick.
        if (!simulate && carried > 0) {
            claim(f_58857_, run.network(), fluid, true);
        }
        // Clamped back to an int because the fluid API works in int amounts.
        return (int) Math.min(Integer.MAX_VALUE, carried);
    }

    public void serverTick() {
        if (f_58857_ == null) {
            return;
        }
        // Tank sides are scanned again only when the Wires stamp changes, not on every tick.
        long changedAt = Wires.changedAt(f_58857_, WireRules.FLUID);
        if (changedAt != tanksAt) {
            tanks = tanked();
            tanksAt = changedAt;
        }
        if (tanks == 0) {
            return;
        }
        for (Direction side : Direction.values()) {
            // Bit n is the side whose 3D data value is n: down is bit 0 (value 1), east is bit 5
            // (value 32).
            if ((tanks & 1 << side.m_122411_()) != 0) {
                draw(side);
            }
        }
    }

    private int tanked() {
        int found = 0;
        BlockState state = m_58900_();
        for (Direction side : Direction.values()) {
            // A side is marked only if the state carries it, its neighbour is loaded and is not a
            // wire itself, and that neighbour offers a fluid handler on the side facing this pipe.
            if (Wires.carries(state, side, WireRules.FLUID)) {
                BlockPos next = f_58858_.m_121945_(side);
                if (f_58857_.m_46749_(next)
                        && Wires.wire(f_58857_.m_8055_(next), WireRules.FLUID) == null
                        && TAKES.test(f_58857_.m_7702_(next), side.m_122424_())) {
                    found |= 1 << side.m_122411_();
                }
            }
        }
        return found;
    }

    /** Whether any tank of the handler could take more of this fluid. */
    private static boolean room(IFluidHandler tank, FluidStack fluid) {
        // Returns true at the first tank that accepts the fluid and is either empty or holds the
        // same fluid below capacity; full or mismatched tanks are skipped.
        for (int i = 0; i < tank.getTanks(); i++) {
            if (tank.isFluidValid(i, fluid)) {
                FluidStack in = tank.getFluidInTank(i);
                if ((in.isEmpty() || in.isFluidEqual(fluid))
                        && in.getAmount() < tank.getTankCapacity(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void draw(Direction side) {
        BlockPos next = f_58858_.m_121945_(side);
        if (!f_58857_.m_46749_(next)) {
            return;
        }
        BlockEntity entity = f_58857_.m_7702_(next);
        // The source is asked on its own face toward this pipe.
        IFluidHandler source = entity == null ? null
                : entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_()).orElse(null);
        if (source == null) {
            return;
        }
        // Draws no more than the run can still take.
        long left = run(side).left(f_58857_, f_58858_, side, TAKES);
        if (left <= 0) {
            return;
        }
        // Simulated first, to learn which fluid would come out and how much.
        FluidStack there = source.drain((int) Math.min(Integer.MAX_VALUE, left), IFluidHandler.FluidAction.SIMULATE);
        if (there.isEmpty()) {
            return;
        }
        // Whether the source would take the fluid back and whether it has room for it go to
        // fluidDrawnFrom, which decides whether to draw at all.
        boolean takesBack = source.fill(there.copy(), IFluidHandler.FluidAction.SIMULATE) > 0;
        if (!WireRules.fluidDrawnFrom(true, takesBack, room(source, there))) {
            return;
        }
        // A simulated take gives how much the run and its claim would accept, so only that much is
        // drained.
        int wanted = take(side, there, true);
        if (wanted <= 0) {
            return;
        }
        // Drains that exact fluid and amount, then carries for real what actually came out, so the
        // run only carries fluid that has left the source.
        FluidStack drawn = source.drain(new FluidStack(there, wanted), IFluidHandler.FluidAction.EXECUTE);
        if (!drawn.isEmpty()) {
            take(side, drawn, false);
        }
    }

    /** The handler this pipe offers on one side; it only takes fluid in. */
    private IFluidHandler face(Direction side) {
        // Created per side so that fill knows which face it came in on.
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            // A pipe holds nothing.
            @Override
            public FluidStack getFluidInTank(int tank) {
                return FluidStack.EMPTY;
            }

            @Override
            public int getTankCapacity(int tank) {
                // Reports the run's rate for this grade as the capacity, capped to an int.
                return (int) Math.min(Integer.MAX_VALUE, WireRules.rate(3, grade()));
            }

            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                return true;
            }

            @Override
            public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
                // simulate() maps SIMULATE and EXECUTE onto take's flag.
                return take(side, resource, action.simulate());
            }

            @Override
            public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
                return FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Only sides the block carries expose the handler; a null side falls through to the
        // superclass.
        if (cap == ForgeCapabilities.FLUID_HANDLER && side != null
                && Wires.carries(m_58900_(), side, WireRules.FLUID)) {
            int at = side.m_122411_();
            if (faces[at] == null) {
                faces[at] = LazyOptional.of(() -> face(side));
            }
            return faces[at].cast();
        }
        return super.getCapability(cap, side);
    }

    /** The faces die with the block. */
    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating tells holders the handler is gone, and clearing the slot makes
        // getCapability build a fresh one afterwards.
        for (int at = 0; at < faces.length; at++) {
            if (faces[at] != null) {
                faces[at].invalidate();
            }
            faces[at] = null;
        }
    }
}
