/*
 * Runs a machine that stores FORGE energy and RAW spiritual energy taken in from pipes, and on one
 * tick in twenty pushes steadied energy out of its front face. Three capability views share the
 * forgeEnergy, raw and budget fields: input takes FORGE, rawIn takes RAW on every face but the
 * front, and stableOut stands on the front. serverTick refills budget every tick and calls
 * steady() on this machine's staggered second. steady() probes the front, pushes only what it
 * accepted, and then deducts RAW and the FORGE price. Both stores are saved as longs and clamped
 * to the grade's limits on load.
 */
package com.teldavo.blacktech.content;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The spirit stabilizer. It takes FORGE energy and RAW spiritual energy, and
 * once a second pays FORGE to push steadied spiritual energy out of its front
 * face. Only what the front takes is ever taken from the store or paid for.
 */
public class SpiritStabilizerBlockEntity extends MachineBlockEntity {
    /**
     * Shared by the save and load methods below; both must use the same key, or a stored amount is
     * not read back.
     */
    static final String TAG_FORGE_ENERGY = "ForgeEnergy";
    static final String TAG_RAW_ENERGY = "RawEnergy";

    /** FORGE, for running. */
    private long forgeEnergy;
    /** The RAW the body is holding. */
    private long raw;
    /** The FORGE the machine may still take in this tick. */
    private long budget = SpiritRules.stabilizerFePerTick(machineGrade());
    /** The raw the body steadied last. */
    private long steadiedLast;

    /** Whether the front took anything last time we asked — drives STALLED. */
    private boolean frontTakes;

    /** Pushes into the front face. */
    private final SpiritRun frontRun = new SpiritRun();

    /** The buffer, as FORGE — accepts FORGE only, and only while running. */
    private final IEnergyStorage input = new IEnergyStorage() {
        // Passes the offer, the value MachineRules.room gives for the store against the grade's
        // buffer, and the remaining per-tick budget to MachineRules.received; a simulated call
        // changes nothing.
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Refuses both simulated and real offers while the machine is not running.
            if (!running()) return 0;
            int accepted = MachineRules.received(maxReceive, MachineRules.room(forgeEnergy,
                    SpiritRules.stabilizerFeBuffer(machineGrade())), budget);
            if (!simulate && accepted > 0) {
                forgeEnergy += accepted;
                // Lowering budget limits how much FORGE all callers together can put in during one
                // tick; serverTick refills it at the start of the next tick.
                budget -= accepted;
                m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // FORGE never leaves through this view; it is spent only as the steadying price in
            // steady().
            return 0;
        }

        @Override
        public int getEnergyStored() {
            // The store is a long but the interface reports ints, so amounts above
            // Integer.MAX_VALUE are reported as Integer.MAX_VALUE instead of wrapping negative.
            return (int) Math.min(Integer.MAX_VALUE, forgeEnergy);
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, SpiritRules.stabilizerFeBuffer(machineGrade()));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    /** Every face but the front — takes RAW only, into the store. */
    private final SpiritualEnergy rawIn = new SpiritualEnergy() {
        @Override
        public long stored() {
            return raw;
        }

        @Override
        public long capacity() {
            return SpiritRules.stabilizerRawStore(machineGrade());
        }

        @Override
        public long receive(long amount, boolean isRaw, boolean simulate) {
            if (!running() || !isRaw) return 0; // nothing charged goes into a stabilizer
            // Long.MAX_VALUE stands where receiveEnergy passes the per-tick budget, so RAW intake
            // has no per-tick allowance, only the room left in the store.
            long taken = SpiritRules.taken(amount, MachineRules.room(raw, capacity()), Long.MAX_VALUE);
            if (!simulate && taken > 0) {
                raw += taken;
                m_6596_();
            }
            return taken;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            // RAW cannot be pulled out; it leaves only when steady() subtracts what the front
            // accepted.
            return 0;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    };

    /** The steadied energy out the front — pushed by the machine itself. */
    private final SpiritualEnergy stableOut = new SpiritualEnergy() {
        // Reports an empty store and moves nothing either way; the output is pushed by steady()
        // through SpiritRun.give rather than pulled through this view.
        @Override
        public long stored() {
            return 0;
        }

        @Override
        public long capacity() {
            return 0;
        }

        @Override
        public long receive(long amount, boolean isRaw, boolean simulate) {
            return 0;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            return 0;
        }

        @Override
        public boolean canReceive() {
            return false;
        }

        @Override
        public boolean canExtract() {
            return true;
        }
    };

    /**
     * Each view is wrapped so it can be invalidated; reviveCaps builds all three again after
     * invalidateCaps.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> input);
    private LazyOptional<SpiritualEnergy> rawCap = LazyOptional.of(() -> rawIn);
    private LazyOptional<SpiritualEnergy> frontCap = LazyOptional.of(() -> stableOut);

    public SpiritStabilizerBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSpirit.SPIRIT_STABILIZER_TYPE.get(), pos, state);
    }

    public long forgeEnergy() {
        return forgeEnergy;
    }

    public long raw() {
        return raw;
    }

    @Override
    public String name() {
        return "spirit_stabilizer";
    }

    @Override
    public Component m_5446_() {
        return m_58900_().m_60734_().m_49954_();
    }

    // ── Tooltip ───────────────────────────────────────────────────

    /** The block item's tooltip lines for a grade. */
    public static void gradeLines(int grade, List<Component> tooltip) {
        // For the given grade, adds the per-second output with SpiritRules.stabilizerFePerSe
        // (which does not vary with grade), then the raw store, FORGE buffer and per-tick FORGE
        // allowance, then a fixed line about faces.
        String ns = "teldavo_black_tech";
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_stabilizer.grade",
                        new Object[]{figure(SpiritRules.stabilizerPerSecond(grade)), figure(SpiritRules.stabilizerFePerSe)})
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("tooltip." + ns + ".spirit_stabilizer.store",
                        new Object[]{figure(SpiritRules.stabilizerRawStore(grade)),
                        figure(SpiritRules.stabilizerFeBuffer(grade)),
                        figure(SpiritRules.stabilizerFePerTick(grade))})
                .m_130940_(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.m_237115_("tooltip." + ns + ".spirit_stabilizer.faces")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    // ── Pipes ─────────────────────────────────────────────────────

    @Override
    protected MachineSides faces() {
        // The front is read once when the sides are built; the only predicate given lets through a
        // null side and every side except the front.
        Direction front = front();
        return new MachineSides(null, null, side -> side == null || side != front, null);
    }

    // ── Readout ───────────────────────────────────────────────────

    int status() {
        // Worked out again on every call from the last run's result and the current stores, so it
        // follows the stores even between runs.
        return SpiritRules.stabilizerStatus(steadiedLast, raw, forgeEnergy,
                SpiritRules.stabilizerFePerSe, frontTakes);
    }

    /** The state's own reading: the steadied amount while running; the FORGE asked when short of energy. */
    long figureA() {
        int status = status();
        // Each call computes status() afresh, so figureA and figureB agree only if nothing changed
        // between the two reads.
        if (status == 55) return steadiedLast;
        if (status == 9) return SpiritRules.stabilizerFePerSe;
        return 0;
    }

    long figureB() {
        return status() == 55 ? SpiritRules.stabilizerFePerSe : 0;
    }

    @Override
    public MachineReadout readout() {
        // Every value is a supplier over a live field, so the readout reflects the machine at the
        // moment it is read, not when the menu opened.
        return controlled(new MachineReadout(this::status,
                () -> forgeEnergy, () -> SpiritRules.stabilizerFeBuffer(machineGrade()),
                () -> raw, () -> SpiritRules.stabilizerRawStore(machineGrade()),
                this::figureA, this::figureB));
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // Server side: the menu gets this entity's readout through its block-entity constructor.
        return new SpiritStabilizerMenu(id, inventory, this);
    }

    @Override
    public void serverTick() {
        // Refilled first thing every tick, so FORGE taken later in the same tick draws on one
        // tick's allowance; a grade change shows up here on the next tick.
        budget = SpiritRules.stabilizerFePerTick(machineGrade());
        boolean changed = false;

        // steady() runs only while running and only on this machine's second; m_6596_() is called
        // only when that run moved energy.
        if (running() && onTheSecond()) {
            changed |= steady();
        }
        if (!running()) steadiedLast = 0;   // a stopped stabilizer shows nothing steadied

        if (changed) m_6596_();
        // light and chime run every tick; since steadiedLast changes only inside steady(), the
        // light keeps the last run's result until the next run.
        light(steadiedLast > 0);
        chime(raw, SpiritRules.stabilizerRawStore(machineGrade()));
    }

    /** Once every 20 ticks, spread by position (floorMod'd). */
    boolean onTheSecond() {
        // Without a level there is no game time, so no run happens.
        if (f_58857_ == null) return false;
        // floorMod keeps the offset in 0..19 even when m_121878_() is negative; for example -3
        // gives 17, so runs fire when m_46467_() is 3, 23, 43 and so on, spreading machines at
        // different positions across the twenty ticks.
        long offset = Math.floorMod(f_58858_.m_121878_(), 20);
        return (f_58857_.m_46467_() + offset) % 20 == 0;
    }

    /**
     * One run: the front is probed for what it will take, then only that much
     * is steadied and pushed — so only what the front takes is ever taken from
     * the store or paid for.
     */
    boolean steady() {
        Direction front = front();
        long batch = SpiritRules.stabilizerPerSecond(machineGrade());
        long rate = SpiritRules.stabilizerFePerSe;

        // ASK FIRST with a probe: what does the front want at all?
        long appetite = SpiritRules.steadied(batch, raw, forgeEnergy, rate, Long.MAX_VALUE);
        // The two give calls differ only in amount and last argument; this first one is the probe.
        // Asking for at least 1 keeps the probe going even with empty stores, so frontTakes can
        // still tell a full front.
        long offered = SpiritRun.give(f_58857_, f_58858_, front, frontRun,
                Math.max(appetite, 1), false, true);
        frontTakes = offered > 0; // a full front is a stall

        // THEN feed it only what it took — intake, store and cost walk together.
        long lodging = SpiritRules.steadied(batch, raw, forgeEnergy, rate, offered);
        // Nothing to steady, because the front took nothing or the stores cannot cover it;
        // steadiedLast is cleared so light() and figureA see zero.
        if (lodging <= 0) {
            steadiedLast = 0;
            return false;
        }
        // lodging is computed with offered as its limit, so the stores are never asked for more
        // than the probe accepted; the front may still take less, which is why given, not lodging,
        // is deducted.
        long given = SpiritRun.give(f_58857_, f_58858_, front, frontRun, lodging, false, false);
        steadiedLast = given;
        if (given <= 0) return false;

        // Example: if the probe reports 300, SpiritRules.steadied returns 200 and the front then
        // takes 150, raw drops by 150 and FORGE by SpiritRules.steadyingPrice(150, rate).
        raw -= given;
        forgeEnergy -= SpiritRules.steadyingPrice(given, rate);
        return true;
    }

    @Override
    public void interact(Player player, InteractionHand hand) {
        say(player, "spirit_stabilizer.stores", figure(raw), figure(forgeEnergy), figure(steadiedLast));
    }

    @Override
    protected ItemStackHandler[] held() {
        // The machine holds no items, so the array is empty.
        return new ItemStackHandler[0];
    }

    // ── Capabilities ──────────────────────────────────────────────

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // FORGE is handed out on any side takesEnergy allows; the spirit capability only for a
        // real side, so a null side falls through to the superclass.
        if (cap == ForgeCapabilities.ENERGY && takesEnergy(side)) {
            return energyCap.cast();
        }
        if (cap == BlackTechSpirit.SPIRIT && side != null) {
            // The front puts out steadied energy; every other side takes RAW.
            if (side == front()) return frontCap.cast();
            return rawCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        // All three are invalidated so holders drop them; reviveCaps replaces each one, because an
        // invalidated LazyOptional stays invalid.
        super.invalidateCaps();
        energyCap.invalidate();
        rawCap.invalidate();
        frontCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> input);
        rawCap = LazyOptional.of(() -> rawIn);
        frontCap = LazyOptional.of(() -> stableOut);
    }

    // ── Persistence ───────────────────────────────────────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(TAG_FORGE_ENERGY, forgeEnergy);
        tag.m_128356_(TAG_RAW_ENERGY, raw);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Loaded values pass through MachineRules.clamp against the grade's buffer and store, with
        // machineGrade() read after super.m_142466_ has run.
        forgeEnergy = MachineRules.clamp(tag.m_128454_(TAG_FORGE_ENERGY), SpiritRules.stabilizerFeBuffer(machineGrade()));
        raw = MachineRules.clamp(tag.m_128454_(TAG_RAW_ENERGY), SpiritRules.stabilizerRawStore(machineGrade()));
    }
}
