/*
 * Keeps one block's share of a dynamic tank's fluid and lets the joined blocks act as a single
 * tank. Each block stores only its own fluid and amount, capped by its grade's capacity. The Tanks
 * helpers walk the joined blocks, and a Tanks.Handler built on this block reads and writes across
 * all of them. Each block caches its walk result against the Tanks change counter, and onLoad
 * bumps that counter, so any block that loads makes every block walk again. The server tick pushes
 * fluid through the whole-tank handler into neighbours that are not tank blocks, and saving keeps
 * the fluid by its registry id.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One block of a dynamic tank: it stores its own share of the fluid, and the
 * joined blocks together act as one tank through {@link Tanks.Handler}.
 */
public class DynamicTankBlockEntity extends BlockEntity {

    public static final String TAG_FLUID = "Fluid";
    public static final String TAG_AMOUNT = "Amount";

    /** What it holds, and how much. 0 amount is empty whatever the fluid says. */
    private Fluid fluid = Fluids.f_76191_;
    /**
     * Together with fluid, amount is the only saved state; walked and walkedAt are rebuilt on
     * demand.
     */
    private long amount;

    /** What the walk found last, and from which counter value. */
    private List<DynamicTankBlockEntity> walked = new ArrayList<>();
    /**
     * Starts at -1 so the first tank() call always walks, since it is compared for equality with
     * the value from Tanks.changedAt.
     */
    private long walkedAt = -1;

    public DynamicTankBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechTanks.TANK_TYPE.get(), pos, state);
    }

    /** Which pitch of tank. */
    public int kind() {
        // Falls back to 0 when the state's block is not a DynamicTankBlock; grade() below does the
        // same.
        return m_58900_().m_60734_() instanceof DynamicTankBlock tank ? tank.kind() : 0;
    }

    /** Which grade of it. */
    public int grade() {
        return m_58900_().m_60734_() instanceof DynamicTankBlock tank ? tank.grade() : 0;
    }

    public Fluid fluid() {
        // A zero amount always reports Fluids.f_76191_, whatever the fluid field holds.
        return amount > 0 ? fluid : Fluids.f_76191_;
    }

    public long amount() {
        return amount;
    }

    /** This block's own capacity, by its grade. */
    public long capacity() {
        // The base of 100000 is scaled by MachineGrades.store for this block's grade; the whole
        // tank's room, as the gauge shows it, is the sum of these per-block figures.
        return MachineGrades.store(100000L, grade());
    }

    /** Hold {@code share} of {@code held} on its own, clamped to capacity. */
    void hold(Fluid held, long share) {
        // Clamps into 0..capacity(): with a capacity of 100000, a share of 150000 keeps 100000 and
        // a share of -5 keeps 0.
        long next = Math.max(0, Math.min(share, capacity()));
        // A zero result drops the fluid too, so an empty block holds Fluids.f_76191_ and keeps no
        // fluid of its own.
        Fluid kept = next > 0 ? held : Fluids.f_76191_;
        // Returns early when nothing would change, so m_6596_ is only called on a real change.
        if (next == amount && kept == fluid) {
            return;
        }
        amount = next;
        fluid = kept;
        m_6596_();
    }

    /**
     * Finds the tank this one belongs to, walking again only when the change
     * counter moved or a remembered block was removed.
     */
    List<DynamicTankBlockEntity> tank() {
        if (f_58857_ == null) {
            return List.of(this);
        }
        long now = Tanks.changedAt(f_58857_);
        // Walks again when the counter moved since the last walk, when nothing is cached, or when
        // any cached block reports m_58901_, so a removed block is never handed out.
        if (walkedAt != now || walked.isEmpty() || walked.stream().anyMatch(BlockEntity::m_58901_)) {
            walked = Tanks.joined(f_58857_, f_58858_, null);
            walkedAt = now;
            // Tanks.joined can come back empty; falling back to this block alone means callers
            // never get an empty list.
            if (walked.isEmpty()) {
                walked = new ArrayList<>(List.of(this)); // mid-load: not on the walk's list, still ours
            }
        }
        return walked;
    }

    /**
     * Pours this block's fluid into the other blocks of its tank, keeping
     * whatever they have no room for.
     */
    void pourIntoRest() {
        // Nothing to move without f_58857_ or from an empty block.
        if (f_58857_ == null || amount <= 0) {
            return;
        }
        // The walk includes this block, so it is filtered out by identity, leaving only the
        // receivers.
        List<DynamicTankBlockEntity> rest = new ArrayList<>();
        for (DynamicTankBlockEntity block : Tanks.joined(f_58857_, f_58858_, null)) {
            if (block != this) {
                rest.add(block);
            }
        }
        // A lone block keeps everything it holds.
        if (rest.isEmpty()) {
            return;
        }
        // TankRules.retain splits this block's amount into what the others take (rest) and what
        // stays here (kept), given their current shares and capacities.
        TankRules.Retained left = TankRules.retain(amount, Tanks.shares(rest), Tanks.capacities(rest));
        // The receivers are filled first with this block's fluid, and only then does this block
        // drop to what remains.
        Tanks.share(rest, left.rest(), fluid);
        hold(fluid, left.kept());
    }

    public void serverTick() {
        // Only server-side levels move fluid.
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        // Push up to this grade's budget of the tank's fluid into neighbours.
        long budget = MachineGrades.speed(1000L, grade());
        Tanks.Handler whole = new Tanks.Handler(this);
        for (Direction side : Direction.values()) {
            // Stops once earlier sides have used up the budget.
            if (budget <= 0) {
                return;
            }
            BlockPos beside = f_58858_.m_121945_(side);
            if (!f_58857_.m_46749_(beside)) {
                continue;
            }
            BlockEntity neighbour = f_58857_.m_7702_(beside);
            // Skipping other tank blocks stops fluid going round inside the tank itself.
            if (neighbour == null || neighbour instanceof DynamicTankBlockEntity) {
                continue; // the walk already counted these
            }
            // Asks the neighbour for its handler on the face toward this block, the opposite of
            // side.
            IFluidHandler taker = neighbour
                    .getCapability(ForgeCapabilities.FLUID_HANDLER, side.m_122424_())
                    .orElse(null);
            if (taker == null) {
                continue;
            }
            // Drained through the whole tank's handler, not from this block alone.
            FluidStack offered = whole.drain((int) Math.min(Integer.MAX_VALUE, budget),
                    IFluidHandler.FluidAction.SIMULATE);
            // An empty offer ends the tick rather than trying the remaining sides.
            if (offered.isEmpty()) {
                return;
            }
            int taken = taker.fill(offered, IFluidHandler.FluidAction.EXECUTE);
            if (taken > 0) {
                // Drains exactly what fill took: an offer of 1000 of which the neighbour takes 300
                // removes 300 and leaves 700 of budget for the next side.
                whole.drain(taken, IFluidHandler.FluidAction.EXECUTE);
                budget -= taken;
            }
        }
    }

    /** A loaded block changes the tank layout, so walks are redone. */
    @Override
    public void onLoad() {
        super.onLoad();
        // Bumps the change counter, so every block's walkedAt stops matching and its next tank()
        // call walks again.
        Tanks.changed(f_58857_);
    }

    /** The gauge's words: the whole tank's fluid, amount and room. */
    void tell(Player player) {
        // Totals come from Tanks.live rather than this block, so clicking any block of the tank
        // shows the same figures.
        List<DynamicTankBlockEntity> blocks = Tanks.live(this);
        Fluid held = Tanks.fluidOf(blocks);
        long total = TankRules.sum(Tanks.shares(blocks));
        long room = TankRules.sum(Tanks.capacities(blocks));
        Component what = held == Fluids.f_76191_
                ? Component.m_237115_("message.teldavo_black_tech.tank.empty")
                : new FluidStack(held, 1).getDisplayName();
        // Both amounts are formatted with grouping separators, for example 1234567 as 1,234,567 in
        // an English locale, and the number of blocks follows them.
        player.m_5661_(Component.m_237110_(
                "message.teldavo_black_tech.tank.holds",
                what,
                String.format("%,d", total),
                String.format("%,d", room),
                blocks.size()), true);
    }

    /** One handler for the whole tank, offered on every side. */
    private final Tanks.Handler handler = new Tanks.Handler(this);

    /**
     * The one handler instance serves every side and every request; only its LazyOptional wrapper
     * is ever replaced.
     */
    private LazyOptional<IFluidHandler> handlerCap =
            LazyOptional.of(() -> handler);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // The side is ignored, so a pipe on any face reaches the whole tank.
        if (cap == ForgeCapabilities.FLUID_HANDLER) {
            return handlerCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Holders are told to drop the wrapper; an invalidated LazyOptional stays invalid, which
        // is why reviveCaps builds a new one.
        handlerCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        handlerCap = LazyOptional.of(() -> handler);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only a non-empty block whose fluid has a registry key writes the two tags; any other
        // block writes neither.
        if (amount > 0 && fluid != Fluids.f_76191_) {
            ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid);
            if (id != null) {
                tag.m_128359_(TAG_FLUID, id.toString());
                tag.m_128356_(TAG_AMOUNT, amount);
            }
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_(TAG_FLUID));
        Fluid read = id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
        long saved = Math.max(0, tag.m_128454_(TAG_AMOUNT));
        // An unknown id, Fluids.f_76191_ or a non-positive amount all load as an empty block,
        // keeping the rule that a zero amount has no fluid.
        if (read == null || read == Fluids.f_76191_ || saved <= 0) {
            fluid = Fluids.f_76191_;
            amount = 0;
        } else {
            fluid = read;
            amount = saved;
        }
    }
}
