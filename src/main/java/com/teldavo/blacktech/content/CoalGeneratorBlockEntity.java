/*
 * Burns a fuel item, or fuel from its tank, a share at a time into a fume buffer, then pushes that
 * buffer through a connected flue pipe network to energy and fume takers. Each server tick runs
 * kindle, burn and vent in that order, so a share lit this tick burns at once and its fume can be
 * carried the same tick; lighting, the choked state and soot follow. An item's worth can outgrow a
 * long: fuelLeft holds the current long-sized share, banked holds the rest as a BigInteger, and
 * whole keeps the full figure for the screen. The result of the flue walk is cached in the end and
 * pipe lists and redone only when GeneratorRules.walkStands rejects the stored stamp against the
 * level's current one.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The coal / charcoal generator, and the source of the piped fume: it burns
 * a fuel stack or fuel from its tank, fills its own buffer with fume, and
 * carries the fume out through the flue pipe network to the ends that take it.
 */
public class CoalGeneratorBlockEntity extends MachineBlockEntity {

    /**
     * Save keys, so renaming one loses the stored value; TAG_BANKED and TAG_WHOLE hold decimal
     * strings and are written only when positive, so a missing key must mean zero.
     */
    static final String TAG_FUME = "Fume";
    static final String TAG_FUEL_LEFT = "FumeLeft";
    static final String TAG_FUEL_TOTAL = "FumeTotal";
    static final String TAG_FUEL = "Fuel";
    static final String TAG_BANKED = "FumeBanked";
    static final String TAG_WHOLE = "FumeWhole";
    static final String TAG_FUME_FUEL = "FumeFuel";

    /** Particles in one puff of smoke. */
    static final int SMOKE_PUFF = 10;

    /** Fume in the buffer. */
    private long fume;

    /** What the current share has yet to burn. */
    private long fuelLeft;

    /** What the current share burns in all. */
    private long fuelTotal;

    /** Fume the burning item still owes beyond the current share. */
    private BigInteger banked = BigInteger.ZERO;

    /**
     * What the current item owed before any of it was burned. Held apart
     * from {@link #fuelTotal} so a figure for the whole item survives it
     * being burned a share at a time.
     */
    private BigInteger whole = BigInteger.ZERO;

    /** Ticks since the last fume burned, read to light the machine. */
    private int quiet = 40;

    /** The energy takers the last flue walk found, each with its side. */
    private final List<End> ends = new ArrayList<>();

    /**
     * Pipes the last walk marked as open ends by GeneratorRules.openEnd; each becomes a taker that
     * accepts nothing, and the airy flag tells carry to treat it apart.
     */
    private final List<BlockPos> open = new ArrayList<>();
    /** The fume takers the last flue walk found, each with its side. */
    private final List<End> fumeEnds = new ArrayList<>();
    /**
     * Every pipe the last walk reached, in breadth-first order and capped by the walk limit; soot
     * picks its puff site from here.
     */
    private final List<BlockPos> pipes = new ArrayList<>();

    /** The grade of the lowest pipe in the network, -1 with no pipes. */
    private int lowest = -1;

    /** The flue-topology stamp the last walk ran to, -1 before any. */
    private long walkedAt = -1;

    /** Where the round robin turned to last, so no end is always first. */
    private int turn;

    /** Fume carried out last tick, the soot's basis. */
    private long carried;

    /** Ticks modulo twenty, pacing the smoke particles. */
    private int sootClock;

    /** What reached whom, feeding the flue tooltip. */
    private final FumeRules.Tally tally = new FumeRules.Tally();

    /**
     * A taker's position and the side of it facing the pipe; record equality lets the walk's found
     * set drop an end that two pipes reach on the same face.
     */
    record End(BlockPos pos, Direction face) {
    }

    /**
     * A single fuel slot; isItemValid accepts only stacks with positive worth at grade 0, so
     * insertItem turns away anything that does not burn, whatever the machine's grade.
     */
    private final ItemStackHandler fuel = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return burnWorth(stack, 0).signum() > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            m_6596_();
        }
    };
    /**
     * Not final because reviveCaps must build a new one after invalidateCaps has spent the old
     * one.
     */
    private LazyOptional<IItemHandler> fuelCap = LazyOptional.of(() -> fuel);

    /** The fuel fume stored to spend against kindling. */
    private final FumeStore fuelTank = new FumeStore(BlackTechFumes.FUME_FUEL, BlackTechFumes.FUME_FUEL_TAG,
            () -> FumeRules.fuelTank(machineGrade()), this::m_6596_);
    private final FumeStore.Faces fuelFaces = new FumeStore.Faces(
            new FumeStore[] { fuelTank }, new boolean[] { true }, new boolean[] { false }, this::running);
    private LazyOptional<IFluidHandler> fuelTankCap = LazyOptional.of(() -> fuelFaces);

    public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechGenerators.COAL_GENERATOR_TYPE.get(), pos, state);
    }

    @Override
    public String name() {
        return "coal_generator";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    @Override
    protected MachineSides faces() {
        // Only the first rule is given: sides where GeneratorRules.takesFuel holds accept items,
        // which getCapability checks through takesItems; the other three arguments are null.
        return new MachineSides(GeneratorRules::takesFuel, null, null, null);
    }

    public ItemStackHandler fuel() {
        return fuel;
    }

    public long fume() {
        return fume;
    }

    /** How much fume one item of this stack burns for at this grade. */
    public static long burnsFor(ItemStack stack, int grade) {
        // An empty stack burns for nothing, before any tag or item checks.
        if (stack.m_41619_()) {
            return 0;
        }
        // GeneratorRules.fuelFume picks the worth from whether the stack is in the tag and whether
        // it is the one named item, with the grade's coal fume as the base.
        return GeneratorRules.fuelFume(
                stack.m_204117_(ItemTags.f_13160_),
                stack.m_150930_(Items.f_42200_),
                GeneratorRules.coalFumeAt(grade));
    }

    /**
     * An item's fume, for dense coal that outlives anything a Long can hold.
     * Any other item's worth stays the Long {@link #burnsFor} reports.
     */
    public static BigInteger burnWorth(ItemStack stack, int grade) {
        if (stack.m_41619_()) {
            return BigInteger.ZERO;
        }
        // Dense coal is caught before burnsFor, because its worth from tier and base fume may pass
        // Long.MAX_VALUE.
        if (stack.m_41720_() instanceof DenseCoalItem dense) {
            return DenseRules.burns(dense.tier(), GeneratorRules.coalFumeAt(grade));
        }
        return BigInteger.valueOf(burnsFor(stack, grade));
    }

    /** What the burning item will still give, for the screen. */
    BigInteger fireLeft() {
        // Banked plus the unburned share, e.g. banked 900 and fuelLeft 100 give 1000.
        return banked.add(BigInteger.valueOf(fuelLeft));
    }

    /**
     * What the burning item owed, so the screen measures a dense chunk
     * against its whole and not against the current share of it. An item
     * that fits a Long is its own whole.
     */
    BigInteger fireWhole() {
        return whole.signum() > 0 ? whole : BigInteger.valueOf(fuelTotal);
    }

    long capacity() {
        return GeneratorRules.fumeBufferAt(machineGrade());
    }

    long room() {
        // Free buffer space; kindle, burn, rate and status all read it, so a full buffer stops
        // lighting and burning alike.
        return MachineRules.room(fume, capacity());
    }

    long perTick() {
        return GeneratorRules.fumePerTickAt(machineGrade());
    }

    long rate() {
        // The same figure burn computes, without spending anything, so the screen shows what the
        // next tick will make.
        return GeneratorRules.burned(fuelLeft, perTick(), room());
    }

    int status() {
        // A chunk with fume still banked counts as burning even between shares.
        long burning = banked.signum() > 0 ? Math.max(1, fuelLeft) : fuelLeft;
        // The second argument is true when there is an item in the slot or enough tank fuel for
        // FumeRules.lightsFuel.
        return GeneratorRules.coalStatus(burning, !fuel.getStackInSlot(0).m_41619_() || FumeRules.lightsFuel(fuelTank.amount()), room());
    }

    long fuelFigure() {
        // Tank amount and capacity in one long; the menu splits it into four int pieces and reads
        // it back with OxygenRules.high and low.
        return OxygenRules.pack(fuelTank.amount(), fuelTank.capacity());
    }

    @Override
    public MachineReadout readout() {
        // The BigInteger fuel figures pass through DenseRules.carried to fit the long readout, and
        // the menu undoes this with uncarried; the seconds-left figure divides what remains by the
        // per-tick rate.
        return controlled(new MachineReadout(
                this::status, () -> fume, this::capacity, () -> DenseRules.carried(fireLeft()), () -> DenseRules.carried(fireWhole()), this::rate,
                () -> DenseRules.carried(DenseRules.secondsLeft(fireLeft(), perTick())))).carriedLower();
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new CoalGeneratorMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        boolean changed = false;
        long made = 0;
        // Reset first so soot sees zero on every tick that did not vent, including ticks when the
        // machine is not running.
        carried = 0;
        if (running()) {
            // Order matters: a share must be lit before burn spends it, and vent then moves the
            // fume burned this tick.
            changed = kindle();
            made = burn();
            changed |= made > 0;
            changed |= vent();
        }
        // The quiet count, not this tick's burn alone, drives the light through MachineRules.
        quiet = MachineRules.quietAfter(made > 0, quiet);
        light(MachineRules.lit(quiet));
        // Choked only while running and reporting status 102; a stopped machine always clears the
        // state.
        choke(running() && status() == 102);
        // Runs even when stopped so its clock keeps counting; with carried at zero it only
        // advances.
        soot();
        if (changed) {
            m_6596_();
        }
        chime(fume, capacity());
    }

    /** Lights the next share: from what is banked, from a fresh item, or else from the fuel tank. */
    boolean kindle() {
        // Banked fume comes before the slot: the next share is cut from it, so a dense item keeps
        // burning without taking another item.
        if (fuelLeft <= 0 && banked.signum() > 0) {
            fuelLeft = DenseRules.share(banked);
            banked = banked.subtract(BigInteger.valueOf(fuelLeft));
            return true;
        }
        ItemStack stack = fuel.getStackInSlot(0);
        // Worth here uses the current grade, while the slot's validity check uses grade 0.
        BigInteger all = burnWorth(stack, machineGrade());
        long worth = DenseRules.share(all);
        // GeneratorRules.lights weighs what is still burning, the new share and the room; when it
        // refuses, the tank gets the same test in kindleFuel.
        if (!GeneratorRules.lights(fuelLeft, worth, room())) {
            return kindleFuel();
        }
        // One item is removed and the stack written back through setStackInSlot, so the handler
        // sees the change.
        stack.m_41774_(1);
        fuel.setStackInSlot(0, stack);
        fuelLeft = worth;
        fuelTotal = worth;
        // The rest beyond this share is banked; whole is kept only when something is banked, so an
        // item that fits one share, e.g. all 100 with share 100, leaves banked and whole at zero.
        banked = all.subtract(BigInteger.valueOf(worth));
        whole = banked.signum() > 0 ? all : BigInteger.ZERO;
        return true;
    }

    /** Lights one share from the fuel tank, spending 250 of it. */
    boolean kindleFuel() {
        // A tank share is worth one coal's fume at the current grade.
        long worth = GeneratorRules.coalFumeAt(machineGrade());
        if (!FumeRules.lightsFuel(fuelTank.amount()) || !GeneratorRules.lights(fuelLeft, worth, room())) {
            return false;
        }
        // Spends 250, the figure the menu's tank line also shows; lightsFuel was checked on the
        // amount first.
        fuelTank.spend(250L);
        fuelLeft = worth;
        fuelTotal = worth;
        // Cleared so no leftover item figures carry into a tank share.
        banked = BigInteger.ZERO;
        whole = BigInteger.ZERO;
        return true;
    }

    /** Burns the current share into the fume buffer, up to its room. */
    long burn() {
        // Bounded by the share, the per-tick rate and the room, so zero when the buffer is full or
        // nothing is lit.
        long made = GeneratorRules.burned(fuelLeft, perTick(), room());
        if (made <= 0) {
            return 0;
        }
        fuelLeft -= made;
        // Clamped so the buffer never passes capacity.
        fume = MachineRules.clamp(fume + made, capacity());
        if (fuelLeft <= 0) {
            fuelLeft = 0;
            // With fume still banked the totals stay, so the screen does not
            // drop to zero before the next share lights.
            if (banked.signum() <= 0) {
                fuelTotal = 0;
                whole = BigInteger.ZERO;
            }
        }
        return made;
    }

    /** Sets the block's choked state, where the block has one. */
    private void choke(boolean choked) {
        if (f_58857_ == null) {
            return;
        }
        BlockState state = m_58900_();
        // Blocks without the CHOKED property are left alone.
        if (!state.m_61138_(CoalGeneratorBlock.CHOKED)) {
            return;
        }
        // Writes only on a change, so the block is not updated every tick; flag 3 both updates
        // neighbours and sends the change to clients.
        if (state.m_61143_(CoalGeneratorBlock.CHOKED) != choked) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(CoalGeneratorBlock.CHOKED, choked), 3);
        }
    }

    /**
     * Walks the flue only when the level's pipe topology changed, then
     * carries the buffered fume out to the ends it found.
     */
    boolean vent() {
        // An empty buffer skips the walk as well, so the cached network can be stale until fume
        // next arrives.
        if (f_58857_ == null || fume <= 0) {
            return false;
        }
        long changedAt = FluePipeBlock.changedAt(f_58857_);
        if (!GeneratorRules.walkStands(walkedAt, changedAt)) {
            walk();
            walkedAt = changedAt;
        }
        // Lowest stays -1 when the walk found no pipes, and with no ends there is nothing to carry
        // to.
        int count = ends.size() + open.size() + fumeEnds.size();
        if (lowest < 0 || count == 0) {
            return false;
        }
        // takers, airy and raw share one index: energy ends first, then open ends, then fume ends;
        // carry reads the flags at the same index.
        List<GeneratorRules.End> takers = new ArrayList<>(count);
        boolean[] airy = new boolean[count];
        boolean[] raw = new boolean[count];
        long now = f_58857_.m_46467_();
        for (End end : ends) {
            // An end in an unloaded chunk, or one that lost its energy capability on that face,
            // still gets a taker that accepts 0 so the indices stay aligned.
            BlockEntity entity = f_58857_.m_46749_(end.pos()) ? f_58857_.m_7702_(end.pos()) : null;
            IEnergyStorage taker = entity == null ? null
                    : entity.getCapability(ForgeCapabilities.ENERGY, end.face()).orElse(null);
            takers.add(taker == null || !taker.canReceive()
                    ? (GeneratorRules.End) offered -> 0
                    : (GeneratorRules.End) offered -> counted(now, end, taker.receiveEnergy(offered, false)));
        }
        for (int i = 0; i < open.size(); i++) {
            takers.add((GeneratorRules.End) offered -> 0);
            airy[ends.size() + i] = true;
        }
        for (int i = 0; i < fumeEnds.size(); i++) {
            End end = fumeEnds.get(i);
            BlockEntity entity = f_58857_.m_46749_(end.pos()) ? f_58857_.m_7702_(end.pos()) : null;
            // A fume end must still be a FumeTaker that accepts that face; its reply is held
            // between 0 and the offer before the int cast.
            FumeTaker taker = entity instanceof FumeTaker found && found.takesFume(end.face()) ? found : null;
            takers.add(taker == null ? (GeneratorRules.End) offered -> 0 : (GeneratorRules.End) offered ->
                    counted(now, end, (int) Math.max(0, Math.min(offered, taker.takeFume(end.face(), offered)))));
            raw[ends.size() + open.size() + i] = true;
        }
        // carry hands back a long array: moved[0] is the fume drawn from the buffer, moved[1] to
        // moved[3] go to the tally and soot figures, and moved[2] above zero means fume escaped at
        // open ends.
        long[] moved = GeneratorRules.carry(fume, GeneratorRules.pipeRate(lowest),
                GeneratorRules.efficiency(lowest), takers, airy, raw, turn);
        // Turn moves on even when nothing moved, so the first end offered keeps rotating.
        turn = GeneratorRules.nextTurn(turn, takers.size());
        if (moved[0] <= 0) {
            return false;
        }
        // Floored at zero in case carry reports more than the buffer held.
        fume = Math.max(0, fume - moved[0]);
        carried = moved[0];
        tally.add(now, moved[0], moved[1], FumeRules.soot(moved[0], moved[1], moved[2], moved[3]),
                moved[2], moved[3]);
        // Open pipe ends puff smoke once a second while fume escapes there.
        if (moved[2] > 0 && f_58857_ instanceof ServerLevel server && sootClock == 0) {
            for (BlockPos airyEnd : open) {
                server.m_8767_(ParticleTypes.f_123755_,
                        airyEnd.m_123341_() + 0.5, airyEnd.m_123342_() + 0.6,
                        airyEnd.m_123343_() + 0.5, SMOKE_PUFF, 0.15, 0.1, 0.15, 0.01);
            }
        }
        return true;
    }

    /** Records what an end took, passing the figure through. */
    private int counted(long now, End end, int took) {
        // Only positive takes are tallied, keyed by packed position and face index; the figure
        // passes through either way.
        if (took > 0) {
            tally.took(now, new FumeRules.End(end.pos().m_121878_(), end.face().m_122411_()), took);
        }
        return took;
    }

    /** What reached whom, for the pipe's tooltip. */
    FumeRules.Tally tally() {
        return tally;
    }

    /**
     * Once a second while fume is carried through pipes that lose some of
     * it, a puff of smoke rises from one pipe at random.
     */
    private void soot() {
        // Fires on the tick the clock wraps to 0, once every 20 ticks.
        sootClock = (sootClock + 1) % 20;
        // Skipped when nothing was carried, when there are no pipes, or when the weakest pipe's
        // efficiency is 100 or more.
        if (carried <= 0 || sootClock != 0 || pipes.isEmpty()
                || GeneratorRules.efficiency(lowest) >= 100) {
            return;
        }
        if (f_58857_ instanceof ServerLevel server) {
            BlockPos at = pipes.get(server.m_213780_().m_188503_(pipes.size()));
            server.m_8767_(ParticleTypes.f_123762_,
                    at.m_123341_() + 0.5, at.m_123342_() + 0.6, at.m_123343_() + 0.5,
                    SMOKE_PUFF, 0.1, 0.05, 0.1, 0.0);
        }
    }

    /** Floods the network: takers by side and the weakest pipe passed on the way. */
    void walk() {
        // Cached results are cleared first, so a walk with no level leaves an empty network with
        // lowest at -1.
        ends.clear();
        open.clear();
        fumeEnds.clear();
        pipes.clear();
        lowest = -1;
        if (f_58857_ == null) {
            return;
        }
        Direction front = front();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        Set<End> found = new HashSet<>();
        // Seeds come only from exhaust sides relative to the front whose pipe is joined back
        // toward the generator.
        for (Direction side : Direction.values()) {
            if (!GeneratorRules.exhausts(side, front)) {
                continue;
            }
            BlockPos next = f_58858_.m_121945_(side);
            if (!f_58857_.m_46749_(next)) {
                continue;
            }
            BlockState state = f_58857_.m_8055_(next);
            if (state.m_60734_() instanceof FluePipeBlock && FluePipeBlock.joined(state, side.m_122424_())
                    && seen.add(next)) {
                queue.add(next);
            }
        }
        List<Integer> grades = new ArrayList<>();
        int limit = GeneratorRules.pipeWalkLimit;
        // Breadth-first until walksOn stops it on the pipe count; pipes beyond the limit are not
        // walked and their grades do not count toward lowest.
        while (!queue.isEmpty() && GeneratorRules.walksOn(pipes.size(), limit)) {
            BlockPos at = queue.poll();
            BlockState state = f_58857_.m_8055_(at);
            // A queued position that is no longer a pipe is passed over.
            if (!(state.m_60734_() instanceof FluePipeBlock pipe)) {
                continue;
            }
            pipes.add(at);
            grades.add(pipe.grade());
            for (Direction side : Direction.values()) {
                if (!FluePipeBlock.joined(state, side)) {
                    continue;
                }
                BlockPos next = at.m_121945_(side);
                if (!f_58857_.m_46749_(next)) {
                    continue;
                }
                BlockState there = f_58857_.m_8055_(next);
                if (there.m_60734_() instanceof FluePipeBlock) {
                    if (seen.add(next)) {
                        queue.add(next);
                    }
                } else if (!(there.m_60734_() instanceof CoalGeneratorBlock)
                        && FluePipeBlock.takesFume(f_58857_.m_7702_(next), side.m_122424_())) {
                    End end = new End(next.m_7949_(), side.m_122424_());
                    if (found.add(end)) {
                        fumeEnds.add(end);
                    }
                } else if (!(there.m_60734_() instanceof CoalGeneratorBlock)
                        && FluePipeBlock.takesEnergy(f_58857_.m_7702_(next), side.m_122424_())) {
                    End end = new End(next.m_7949_(), side.m_122424_());
                    if (found.add(end)) {
                        ends.add(end);
                    }
                }
            }
            // A pipe counts as open by its own joined sides, whatever neighbours it reached.
            if (GeneratorRules.openEnd(FluePipeBlock.joinedSides(state))) {
                open.add(at);
            }
        }
        // The weakest grade of every pipe walked sets the rate and efficiency vent uses.
        lowest = GeneratorRules.lowestGrade(grades);
    }

    /** The energy takers found by the last walk. */
    int ends() {
        return ends.size();
    }

    /** The grade of the choke point on the pipe network, -1 with no pipes. */
    int lowestGrade() {
        return lowest;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Only fuel worth something at this grade is inserted; a copy is offered so held keeps its
        // count for the figure below.
        if (burnWorth(held, machineGrade()).signum() > 0) {
            int before = held.m_41613_();
            ItemStack rest = fuel.insertItem(0, held.m_41777_(), false);
            player.m_21008_(hand, rest);
            // E.g. 64 held with room for 10 gives rest 54 and taken 10.
            int taken = before - rest.m_41613_();
            if (taken > 0) {
                say(player, "coal_generator.took", taken, held.m_41786_());
                m_6596_();
            } else {
                say(player, "coal_generator.full");
            }
            return;
        }
        // Any other held item gets a report of buffer, fire left in compact form, and slot count.
        say(player, "coal_generator.stores",
                figure(fume), DenseRules.compact(fireLeft()), fuel.getStackInSlot(0).m_41613_());
    }

    @Override
    protected ItemStackHandler[] held() {
        return new ItemStackHandler[] { fuel };
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Items only on sides the faces() rule allows.
        if (cap == ForgeCapabilities.ITEM_HANDLER && takesItems(side)) {
            return fuelCap.cast();
        }
        // The fuel tank is reached from the exhaust sides, or with no side.
        if (cap == ForgeCapabilities.FLUID_HANDLER
                && (side == null || GeneratorRules.exhausts(side, front()))) {
            return fuelTankCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Both handlers are dropped here and rebuilt in reviveCaps, since an invalidated
        // LazyOptional stays invalid.
        fuelCap.invalidate();
        fuelTankCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        fuelCap = LazyOptional.of(() -> fuel);
        fuelTankCap = LazyOptional.of(() -> fuelFaces);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Long figures are always written; BigIntegers go as decimal strings only when positive,
        // and the tank only when it holds something.
        tag.m_128356_(TAG_FUME, fume);
        tag.m_128356_(TAG_FUEL_LEFT, fuelLeft);
        tag.m_128356_(TAG_FUEL_TOTAL, fuelTotal);
        if (banked.signum() > 0) {
            tag.m_128359_(TAG_BANKED, banked.toString());
        }
        if (whole.signum() > 0) {
            tag.m_128359_(TAG_WHOLE, whole.toString());
        }
        tag.m_128365_(TAG_FUEL, fuel.serializeNBT());
        if (fuelTank.amount() > 0) {
            tag.m_128356_(TAG_FUME_FUEL, fuelTank.amount());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative saved values are floored to zero, and fuelTotal is raised to at least fuelLeft.
        fume = Math.max(0, tag.m_128454_(TAG_FUME));
        fuelLeft = Math.max(0, tag.m_128454_(TAG_FUEL_LEFT));
        fuelTotal = Math.max(fuelLeft, tag.m_128454_(TAG_FUEL_TOTAL));
        banked = whole(tag.m_128461_(TAG_BANKED));
        // The whole is never less than what is still left to burn.
        whole = whole(tag.m_128461_(TAG_WHOLE)).max(fireLeft());
        if (banked.signum() <= 0) {
            // With nothing banked there is no whole beyond the current share.
            whole = BigInteger.ZERO;
        }
        // With no fuel entry in the tag the slot keeps its current contents.
        if (tag.m_128441_(TAG_FUEL)) {
            fuel.deserializeNBT(tag.m_128469_(TAG_FUEL));
        }
        fuelTank.load(tag.m_128454_(TAG_FUME_FUEL));
    }

    /** A figure stored as a decimal string, read leniently down to zero. */
    private static BigInteger whole(String digits) {
        if (digits == null || digits.isEmpty()) {
            return BigInteger.ZERO;
        }
        try {
            // Negative figures clamp to zero and unreadable ones read as zero, so a bad tag never
            // throws on load.
            return new BigInteger(digits).max(BigInteger.ZERO);
        } catch (NumberFormatException notAFigure) {
            return BigInteger.ZERO;
        }
    }
}
