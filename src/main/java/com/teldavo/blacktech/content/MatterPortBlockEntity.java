/*
 * Runs a port machine that moves spiritual energy between adjacent blocks and the vessel network
 * it reaches through a MatterStore.Kept cache. Every server tick resets an inbound and an outbound
 * budget to rate(). draw() then pulls energy from neighbours over taking faces, and push() hands
 * it out over giving faces. The spiritIn and spiritOut capabilities let neighbours push or pull
 * against those same budgets. Amounts are summed per second and published every PERIOD ticks as
 * takenLast and givenLast, which feed the status word, the readout, the chat message and the lamp.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The matter energy port: moves spiritual energy between neighbouring blocks and the matter vessels
 * it is joined to, up to a graded rate per tick in each direction.
 */
public class MatterPortBlockEntity extends MachineBlockEntity {
    /** What moved in each direction during the current second. */
    private long takenSecond, givenSecond;
    /** What the last whole second did, in each direction. */
    private long takenLast, givenLast;
    /**
     * Counts ticks from 0 up to PERIOD. Reaching PERIOD rolls the per-second sums into the
     * last-second fields.
     */
    private int clock;

    /** Quiet time before the lamp goes out. */
    private int quiet = 40;

    /** The vessels this port stands in, walked again only when the wiring changes. */
    private final MatterStore.Kept store = new MatterStore.Kept();

    /** Per-face state used when pushing spiritual energy out. */
    private final SpiritRun[] runs = new SpiritRun[Direction.values().length];

    /** What may still move this tick, in each direction. */
    private long inBudget, outBudget;

    /** This port, as a thing spiritual energy can be put into. */
    private final SpiritualEnergy spiritIn = new SpiritualEnergy() {
        @Override public long stored() { return joined().se(); }

        @Override public long capacity() { return joined().seSpace(); }

        @Override public long receive(long amount, boolean full, boolean simulate) {
            // Refuses everything while not running or when SpiritRules.machineTakes rejects the
            // full flag, so a sender sees 0 taken.
            if (!running() || !SpiritRules.machineTakes(full)) return 0;
            MatterStore store = joined();
            // Clamps the request three ways: a negative amount becomes 0, and the result never
            // exceeds the remaining inbound budget or the room MachineRules.room reports for the
            // store. For example, amount 5000, inBudget 3000 and room 10000 give take 3000.
            long take = Math.min(Math.max(0, amount), Math.min(inBudget, MachineRules.room(store.se(), store.seSpace())));
            // A simulated call reports the clamped amount without touching the store or the
            // budget.
            if (simulate || take <= 0) return Math.max(0, take);
            // The budget and the second's sum shrink by what putSe actually stored, which is the
            // value returned.
            long put = store.putSe(take);
            inBudget -= put;
            takenSecond += put;
            return put;
        }

        // This view never gives energy out; only spiritOut does.
        @Override public long extract(long amount, boolean simulate) { return 0; }

        @Override public boolean canReceive() { return true; }

        @Override public boolean canExtract() { return false; }
    };

    /** This port, as a thing spiritual energy can be taken out of. */
    private final SpiritualEnergy spiritOut = new SpiritualEnergy() {
        @Override public long stored() { return joined().se(); }

        @Override public long capacity() { return joined().seSpace(); }

        @Override public long receive(long amount, boolean full, boolean simulate) { return 0; }

        @Override public long extract(long amount, boolean simulate) {
            if (!running()) return 0;
            MatterStore store = joined();
            // Clamped like receive, but against the outbound budget and what the store holds. For
            // example, amount 8000, outBudget 10000 and se 2500 give 2500.
            long give = Math.min(Math.max(0, amount), Math.min(outBudget, store.se()));
            if (simulate || give <= 0) return Math.max(0, give);
            // The budget and the sum follow what takeSe really removed.
            long took = store.takeSe(give);
            outBudget -= took;
            givenSecond += took;
            return took;
        }

        @Override public boolean canReceive() { return false; }

        @Override public boolean canExtract() { return true; }
    };

    /** Capability handed out on faces that take spiritual energy in. */
    private LazyOptional<SpiritualEnergy> inCap = LazyOptional.of(() -> spiritIn);

    /** Capability handed out on faces that give spiritual energy out. */
    private LazyOptional<SpiritualEnergy> outCap = LazyOptional.of(() -> spiritOut);

    public MatterPortBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechMatter.PORT_TYPE.get(), pos, state);
        // There is one SpiritRun per Direction value, so every index push() uses has an entry.
        for (int i = 0; i < runs.length; i++) runs[i] = new SpiritRun();
    }

    @Override public String name() { return "matter_energy_port"; }

    @Override public Component m_5446_() { return m_58900_().m_60734_().m_49954_(); }

    /** Every face takes spiritual energy in by default. */
    public static boolean takesSpirit(Direction direction) { return true; }

    /** No face gives spiritual energy out by default. */
    public static boolean givesSpirit(Direction direction) { return false; }

    /**
     * The last two slots get the static takesSpirit and givesSpirit predicates, under which every
     * face takes and none gives.
     */
    @Override protected MachineSides faces() {
        return new MachineSides(null, null, MatterPortBlockEntity::takesSpirit, MatterPortBlockEntity::givesSpirit);
    }

    /** How much spiritual energy may move each way per tick, by grade. */
    public long rate() {
        // Scales a base of 10_000 by the machine's grade. gradeLines uses the same base, so the
        // tooltip figure matches only while both keep it.
        return MachineGrades.speed(10_000, machineGrade());
    }

    /** What this port reaches at the moment, walked against the wiring's own clock. */
    MatterStore joined() {
        // Repeated calls reuse the cached walk unless the level's change counter moved or a cached
        // vessel reports m_58901_.
        return store.of(this);
    }

    /** Ticks in a second. */
    private static final int PERIOD = 20;

    /** What this port last read — see {@link MatterRules#portStatus(boolean, long)} for the words. */
    int status() {
        // Passes the sum of both directions from the last whole second. For example, 400 in and 0
        // out gives 400.
        return MatterRules.portStatus(joined().any(), takenLast + givenLast);
    }

    @Override public MachineReadout readout() {
        // The second pair of figures is always 0, and the last two suppliers expose the published
        // per-second values, not the running sums.
        return controlled(new MachineReadout(
                this::status,
                () -> joined().se(), () -> joined().seSpace(), () -> 0L, () -> 0L,
                () -> takenLast, () -> givenLast));
    }

    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new MatterPortMenu(id, inventory, this);
    }

    @Override public void serverTick() {
        long full = rate();
        // Budgets are refilled before any work, and whatever draw() and push() leave is what
        // capability callers can still move until the next serverTick.
        inBudget = full;
        outBudget = full;
        boolean worked = false;
        // Nothing moves while stopped or with no vessel joined, but the clock and lamp below still
        // advance.
        if (running() && joined().any()) {
            // Both calls always run. Because draw() runs first, energy taken in this tick is
            // already in the store when push() reads se().
            worked |= draw();
            worked |= push();
        }
        // Publish the last whole second's figures.
        if (++clock >= PERIOD) {
            // With PERIOD 20, ticks 1 to 19 only accumulate and tick 20 copies and clears, so each
            // published figure covers exactly 20 ticks.
            clock = 0;
            takenLast = takenSecond;
            takenSecond = 0;
            givenLast = givenSecond;
            givenSecond = 0;
        }
        // The lamp counts as active if this tick moved energy or the last second moved any.
        // MachineRules.quietAfter works the countdown from its starting 40.
        quiet = MachineRules.quietAfter(worked || takenLast + givenLast > 0, quiet);
        light(MachineRules.lit(quiet));
    }


    // --- The two directions ---------------------------------------------------------------

    /**
     * The spiritual energy of a loaded neighbour on this port's face, or {@code null} — also for
     * another port, so ports never feed each other.
     */
    private SpiritualEnergy beside(Direction direction) {
        if (f_58857_ == null) return null;
        BlockPos there = f_58858_.m_121945_(direction);
        if (!f_58857_.m_46749_(there)) return null;
        BlockEntity be = f_58857_.m_7702_(there);
        // Ports are filtered out here. For any other block entity, SpiritRun.store is asked with
        // direction.m_122424_() as the neighbour's side.
        return be == null || be instanceof MatterPortBlockEntity ? null
                : SpiritRun.store(be, direction.m_122424_());
    }

    /** Pull spiritual energy in over every taking face and put it into the joined vessels. */
    boolean draw() {
        boolean worked = false;
        MatterStore store = joined();
        for (Direction face : Direction.values()) {
            // Skips faces that don't take energy, and skips every face once the inbound budget is
            // spent.
            if (!takesEnergy(face) || inBudget <= 0) continue;
            SpiritualEnergy fe = beside(face);
            if (fe == null || !fe.canExtract()) continue;
            // Limits the request to both the remaining budget and the store's room.
            long room = Math.min(inBudget, MachineRules.room(store.se(), store.seSpace()));
            if (room <= 0) continue;
            // A simulated extract first learns what the neighbour will give, and the real extract
            // then asks for exactly that. For example, room 10000 and a neighbour offering 600
            // give probe 600.
            long probe = fe.extract(room, true);
            if (probe <= 0) continue;
            long take = fe.extract(probe, false);
            // The budget and sum count what putSe stored, not what left the neighbour.
            long put = store.putSe(take);
            inBudget -= put;
            takenSecond += put;
            worked |= put > 0;
        }
        return worked;
    }

    /** Push spiritual energy out over every giving face, into whatever takes it. */
    boolean push() {
        if (f_58857_ == null) return false;
        boolean worked = false;
        MatterStore store = joined();
        for (Direction face : Direction.values()) {
            // A face is skipped once the outbound budget is used or the store holds nothing.
            if (!givesEnergy(face) || outBudget <= 0 || store.se() <= 0) continue;
            // another port shares the same vessels, so nothing is pushed into it
            if (f_58857_.m_7702_(f_58858_.m_121945_(face)) instanceof MatterPortBlockEntity) continue;
            // Offers at most the remaining budget and the stored amount.
            long spirit = Math.min(outBudget, store.se());
            // Each face passes its own SpiritRun from runs[], and the result is how much the
            // neighbour accepted.
            long gave = SpiritRun.give(f_58857_, f_58858_, face, runs[face.m_122411_()], spirit, false, false);
            if (gave <= 0) continue;
            // Only the accepted amount is then removed from the vessels, and the budget and sum
            // follow takeSe's actual result.
            long took = store.takeSe(gave);
            outBudget -= took;
            givenSecond += took;
            worked = true;
        }
        return worked;
    }

    @Override public void interact(Player player, InteractionHand hand) {
        MatterStore store = joined();
        // Reports the last whole second's in and out figures, not the current partial second.
        say(player, "matter_energy_port.stores", figure(store.se()), figure(store.seSpace()),
                figure(takenLast), figure(givenLast));
    }

    public static void gradeLines(int grade, List<Component> tooltip) {
        String ns = "teldavo_black_tech";
        // Being static and taking the grade as an argument, this can show the rate for an item
        // without a placed block.
        tooltip.add(Component.m_237110_("tooltip." + ns + ".matter_energy_port.rate",
                figure(MachineGrades.speed(10_000, grade))).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".matter_energy_port.joins")
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".matter_energy_port.no_fe")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * The port holds no items, so it returns an empty handler array.
     */
    @Override protected ItemStackHandler[] held() { return new ItemStackHandler[0]; }

    /** Spiritual energy goes out on giving faces and in on taking faces. */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction direction) {
        if (capability == BlackTechSpirit.SPIRIT) {
            // givesEnergy is checked first, so a face that both gives and takes is handed the
            // output view.
            if (givesEnergy(direction)) return outCap.cast();
            if (takesEnergy(direction)) return inCap.cast();
        }
        return super.getCapability(capability, direction);
    }

    @Override public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidating both LazyOptionals tells holders of the old ones to drop them.
        inCap.invalidate();
        outCap.invalidate();
    }

    @Override public void reviveCaps() {
        super.reviveCaps();
        // Fresh LazyOptionals are built because the invalidated ones stay invalid.
        inCap = LazyOptional.of(() -> spiritIn);
        outCap = LazyOptional.of(() -> spiritOut);
    }
}
