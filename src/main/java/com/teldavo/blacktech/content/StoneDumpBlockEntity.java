/*
 * Runs a fusion-style sun: spirit stones are poured into piles of one grade, and once the ball
 * multiblock is formed and a fire request arrives, the ball heats up, lights, and turns the piles
 * into fuel. serverTick drives the cycle every tick in a fixed order: track the ball, maybe start
 * or advance ignition, burn (fuel to energy, coolant, strain, burst), push energy out, then
 * recompute the shown state. Items and coolant enter through the hopper and tank handlers,
 * directly or through ports, and pour() is the single path that adds stones. Energy made by a run
 * stays tagged with sunGrade until it is given out, and a new run of another grade cannot start
 * while any is left. The full state is saved, while a smaller shown state is sent to clients.
 */
package com.teldavo.blacktech.content;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.SpiritStoneItem;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Takes no immortal energy and offers it only downward; as a BallReactor it lets ball ports
 * forward items, fluids, right-clicks, status and control to this block.
 */
public class StoneDumpBlockEntity extends BlockEntity implements ImmortalStore, FusionPortBlockEntity.BallReactor {
    private static final String TAG_STONES = "Stones";
    private static final String TAG_ITEM = "Item";
    private static final String TAG_COUNT = "Count";
    private static final String TAG_GRADE = "Grade";
    private static final String TAG_LIT = "Lit";
    private static final String TAG_SUN_GRADE = "SunGrade";
    private static final String TAG_FUEL = "Fuel";
    private static final String TAG_PEAK = "Peak";
    private static final String TAG_MASS = "Mass";
    private static final String TAG_QI_LEFT = "QiLeft";
    private static final String TAG_ENERGY = "Energy";
    private static final String TAG_COOLANT = "Coolant";
    private static final String TAG_COOLANT_KIND = "CoolantKind";
    private static final String TAG_COOLANT_FLUID = "CoolantFluid";
    private static final String TAG_COLD = "Cold";
    private static final String TAG_STRAIN = "Strain";
    private static final String TAG_STATE = "State";
    private static final String TAG_SIZE = "Size";
    private static final String TAG_BRIGHT = "Bright";
    private static final String TAG_STAGE = "Stage";
    private static final String TAG_THROTTLE = "Throttle";
    private static final String TAG_HELD = "Held";
    /**
     * Length of the clock cycle; a grade-0 run pushes energy only when the clock wraps to 0, so
     * once every 20 ticks.
     */
    public static final int RUN_TICKS = 20;

    /** The item tag for one spirit-stone tier. */
    private static TagKey<Item> tier(String word) {
        // Tier tags live under the teldavo_realm_expansion namespace, so tier("divine") gives
        // spirit_stone_tiers/divine.
        return ItemTags.create(new ResourceLocation("teldavo_realm_expansion", "spirit_stone_tiers/" + word));
    }

    /**
     * These four tags feed gradeOf; an immortal stone can also be recognised without its tag.
     */
    static final TagKey<Item> IMMORTAL_STONES = tier("immortal");
    static final TagKey<Item> DIVINE_STONES = tier("divine");
    static final TagKey<Item> PRIMORDIAL_STONES = tier("primordial");
    static final TagKey<Item> CHAOS_STONES = tier("chaos");

    /**
     * Per-item stone counts; the linked map keeps pour order, so piles() and the saved list come
     * out in the order items first arrived.
     */
    private final Map<Item, Long> stones = new LinkedHashMap<>();
    /**
     * Sum of all counts in stones; pour, combust, use, burst, dropStones and load keep it in step
     * with the map.
     */
    private long held;
    /**
     * Grade of the held piles, or -1 when none are held.
     */
    private int grade = -1;

    /** Is the ball actually burning, not just full of fuel. */
    private boolean lit;
    /** The grade of the run in progress, while burning. */
    private int sunGrade = -1;
    /**
     * Whole fuel units; each unit took qiPerUnit(sunGrade) qi to make.
     */
    private long fuel;
    /** The fullest the ball was this run - the brightness reference. */
    private long peak;
    /** This run's mass - what the lasers hold. */
    private long mass;
    /** Qi left over that has not yet made a whole unit of fuel. */
    private long qiLeft;
    /** Energy made and not yet given out. */
    private long energy;
    /**
     * Coolant amount, which fill never takes above 100000.
     */
    private long coolant;
    /**
     * 0 for no coolant; 1 maps to one fixed fluid; 2 means the fluid named by coolantFluid.
     */
    private int coolantKind = 0;
    /**
     * Registry id of a kind-2 coolant; it is empty for the other kinds and is reset when the tank
     * runs dry.
     */
    private String coolantFluid = "";
    /**
     * Carried from tick to tick through SunRules.cool.
     */
    private long cold;
    /** Builds while overheated or cramped; at {@link #blastAt()} the ball bursts. */
    private int strain;
    /** Ticks left of the flaring state. */
    private int flareLeft;

    /** Heating up toward ignition. */
    private boolean igniting;
    /**
     * Last heat percent sent to clients; a resync happens only when its tens digit changes, e.g.
     * 37 to 41 sends, 41 to 48 does not.
     */
    private int heatSent;

    /** What percent of its output capacity each tick may draw. */
    private int throttle = 100;
    /** Set by the hold control; keeps the ball from firing. */
    private boolean holding;
    /** A fire order from the control, used up within the tick. */
    private boolean fireOrder;

    /**
     * Shown state: 5 while igniting, otherwise from SunRules.state; tell() reads 1 ready, 2
     * burning, 3 dimming, 4 flaring and anything else as cold.
     */
    private int state = 0;
    private final BallHeart ball = new BallHeart();
    /**
     * Runs 0 to RUN_TICKS - 1 and wraps.
     */
    private int clock;
    /** Cooldown before the next overload warning. */
    private int warnClock;
    /** Energy made this tick. */
    private long madeLast;
    /** Whether the cooling fell short this tick. */
    private boolean overheated;
    /**
     * Last nonzero result code from SunPower.give, reset at the start of each push; tell() treats
     * 1 as refused energy.
     */
    private int meeting = 0;
    /** Where energy was last refused. */
    private BlockPos refusedAt;
    /** The shape last sent to clients. */
    private int sentSize = -1;
    private int sentBright = -1;
    private int sentStage = -1;
    /**
     * The same object is passed to every SunPower.give call, so it persists between pushes.
     */
    private final SpiritRun run = new SpiritRun();

    public StoneDumpBlockEntity(BlockPos pos, BlockState state) {
        super(BlackTechSun.DUMP_TYPE.get(), pos, state);
    }

    /**
     * Derived from state rather than the lit field, so it also works on clients, where only state
     * is synced.
     */
    public boolean lit() {
        return SunRules.lit(state);
    }

    public int state() {
        return state;
    }

    public int sunGrade() {
        return sunGrade;
    }

    /** The beams the renderer draws. */
    public int[] lasers() {
        return ball.beams();
    }

    public int nearest() {
        return ball.radius();
    }

    @Override
    public BallHeart ball() {
        return ball;
    }

    /** How many stones the ball's chamber can hold. */
    long capacity() {
        // Depends only on the ball's chamber, so it changes when the structure does.
        return SunRules.capacity(ball.chamber());
    }

    /** This run's mass as a percent of what the lasers hold. */
    public int size() {
        // Laser count sets how much mass can be held; with no lasers or no mass the size is 0.
        long hold = SunRules.hold(ball.lasers());
        if (mass <= 0L || hold <= 0L) {
            return 0;
        }
        // BigInteger keeps mass * 100 from overflowing; e.g. mass 250 and hold 1000 give 25, and
        // mass above hold caps at 100.
        return (int) Math.min(100L, BigInteger.valueOf(mass).multiply(BigInteger.valueOf(100L))
                .divide(BigInteger.valueOf(hold)).longValue());
    }

    /** Brightness relative to the run's peak fuel. */
    public int bright() {
        return SunRules.brightness(fuel, peak);
    }

    public int stage() {
        // Maps strain onto stages of strainStageTicks each.
        return SpiritRules.look(strain, SpiritRules.strainStageTicks);
    }

    /** A pile's grade, or -1 if it is not a stone with any qi. */
    static int gradeOf(ItemStack stack) {
        // A null or empty stack is never a stone.
        if (stack == null || stack.m_41619_()) {
            return -1;
        }
        long qi = StoneWorth.qiOf(stack);
        // A stack counts as immortal by its tag, by the grade word StoneWorth gives it, or by a
        // SpiritStoneItem of IMMORTAL tier.
        boolean immortal = stack.m_204117_(IMMORTAL_STONES)
                || "immortal".equals(StoneWorth.gradeOf(stack))
                || stack.m_41720_() instanceof SpiritStoneItem s && s.tier() == ItemTier.IMMORTAL;
        int grade = SunRules.gradeOf(
                stack.m_204117_(CHAOS_STONES), stack.m_204117_(PRIMORDIAL_STONES),
                stack.m_204117_(DIVINE_STONES), immortal, qi);
        // A stack with no qi gives -1 even when its tags assign a grade.
        return qi > 0 ? grade : -1;
    }

    static long qiPerUnit(int grade) {
        // Qi in one unit of immortal spiritual energy, built from the chi-per-unit and qi-per-chi
        // settings.
        long qiPerIse = Energies.Rules.qiOfImmortalSpiritualEnergy(
                1L, Energies.immortalChiPerIse, Energies.qiPerImmortalChi);
        // Qi needed for one fuel unit of the grade, from the plain and immortal conversions.
        return SunRules.qiPerUnit(grade, Energies.qiPerSpiritualEnergy, qiPerIse);
    }

    /**
     * The order of steps matters: ignition uses the formed flag from this tick, push runs after
     * burn so this tick's energy can leave, and the state is computed last.
     */
    public void serverTick() {
        // Runs only on the server side of a loaded level.
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        clock++;
        if (clock >= RUN_TICKS) {
            clock = 0;
        }

        // ball.tick returns true when the structure changed, so clients get the new shape.
        if (ball.tick(f_58857_, f_58858_, MachineNumbers.sunMostRadius, MachineNumbers.ballReadBlocks)) {
            changed();
        }
        boolean formed = ball.formed();
        int was = state;
        // Per-tick readouts start at zero so tell() and status() report only this tick.
        madeLast = 0L;
        overheated = false;
        if (warnClock > 0) {
            warnClock--;
        }

        // Firing needs a formed ball, a firing amount of one grade, and an energy buffer that is
        // empty or already of that grade, so energy from different grades never mixes.
        if (!lit && !igniting && formed && SunRules.fires(held, grade)
                && (energy <= 0L || grade == this.sunGrade) && fired()) {
            // fire() only starts heating; the run itself begins in ignite().
            fire();
        }
        // Cleared every tick, so a control order that could not fire now does not fire later.
        fireOrder = false;

        if (igniting) {
            // Ignition stops, and heat resets, as soon as any start condition no longer holds.
            if (!formed || !SunRules.fires(held, grade) || energy > 0L && grade != this.sunGrade) {
                igniting = false;
                ball.cool();
            } else if (ball.fire(MachineNumbers.ignitionHeat)) {
                igniting = false;
                ball.cool();
                ignite();
            } else {
                int now = ball.heatPercent(MachineNumbers.ignitionHeat);
                // Heat only resyncs on a new tens digit, to limit update packets.
                if (now / 10 != heatSent / 10) {
                    heatSent = now;
                    changed();
                }
            }
        }

        if (lit) {
            burn(formed);
            // A burst may have taken this block away.
            if (f_58857_ == null || m_58901_()) {
                return;
            }
        } else {
            // The ball is unlit, so strain can only relax.
            strain = SunRules.strainAfter(strain, false, blastAt());
        }
        if (flareLeft > 0) {
            flareLeft--;
        }

        // Runs even when the ball is not lit, so energy left after a run still drains.
        push();
        state = igniting ? 5
                : SunRules.state(lit, fuel, peak, flareLeft, held, grade);
        if (state != was) {
            // The block's lit property is written only on a state change.
            light(SunRules.lit(state));
        }
        // Bright is compared by tens so small dimming steps do not send packets every tick.
        if (state != was || size() != sentSize || bright() / 10 != sentBright / 10
                || stage() != sentStage) {
            changed();
        }
    }

    /**
     * Any one source fires: a pending control order, the dump's own position, or any of the ball's
     * ports. Holding blocks them all.
     */
    private boolean fired() {
        if (f_58857_ == null || holding) {
            return false;
        }
        if (fireOrder) {
            return true;
        }
        if (f_58857_.m_276867_(f_58858_)) {
            return true;
        }
        for (long port : ball.ports()) {
            BlockPos at = BlockPos.m_122022_(port);
            if (f_58857_.m_46749_(at) && f_58857_.m_276867_(at)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts heating from zero; the heat and the lit run follow in later ticks.
     */
    private void fire() {
        igniting = true;
        heatSent = 0;
        ball.cool();
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11739_, SoundSource.BLOCKS, 2.0f, 0.8f);
        }
        m_6596_();
    }

    /**
     * sunGrade is set before combust, because combust burns only piles of sunGrade; the run
     * counters are cleared first so fuel and mass come only from the held piles.
     */
    private void ignite() {
        lit = true;
        sunGrade = grade;
        fuel = 0L;
        mass = 0L;
        qiLeft = 0L;
        strain = 0;
        combust();
        // The starting fuel becomes the brightness reference.
        peak = fuel;
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11736_, SoundSource.BLOCKS, 2.0f, 0.6f);
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11874_, SoundSource.BLOCKS, 2.0f, 0.5f);
            if (f_58857_ instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123747_, f_58858_.m_123341_() + 0.5,
                        f_58858_.m_123342_() + 1.5, f_58858_.m_123343_() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        m_6596_();
    }

    /**
     * Turns every held pile into fuel and mass in one go; piles of another grade are left
     * untouched.
     */
    private void combust() {
        if (held <= 0L || grade != sunGrade) {
            return;
        }
        BigInteger qi = BigInteger.ZERO;
        for (Map.Entry<Item, Long> pile : stones.entrySet()) {
            // Total qi is summed in BigInteger, so large piles cannot overflow.
            qi = qi.add(SunRules.qiOf(pile.getValue(), StoneWorth.qiOf(new ItemStack(pile.getKey()))));
        }
        // SunRules.units gets the total qi, the earlier leftover and the qi per unit; its units()
        // become fuel and its left() is kept for the next combust.
        SunRules.Units units = SunRules.units(qi, qiLeft, qiPerUnit(sunGrade));
        // Saturating add: fuel close to Long.MAX_VALUE stays at Long.MAX_VALUE instead of wrapping
        // negative.
        fuel = fuel > Long.MAX_VALUE - units.units() ? Long.MAX_VALUE : fuel + units.units();
        qiLeft = units.left();
        mass = mass > Long.MAX_VALUE - held ? Long.MAX_VALUE : mass + held;
        peak = Math.max(peak, fuel);
        // The piles are used up, so the dump is empty and has no grade again.
        stones.clear();
        held = 0L;
        grade = -1;
    }

    /**
     * One lit tick: absorb new piles, shed mass beyond what the lasers hold, release energy, cool,
     * build strain, then burst or go out.
     */
    private void burn(boolean formed) {
        // Stones of the run's grade poured in while lit join the fuel.
        combust();

        // An unformed ball counts as having no lasers, so it holds no mass.
        int count = formed ? ball.lasers() : 0;
        // Mass above the hold is shed together with a matching share of fuel, and flaring shows
        // for 20 ticks.
        long flared = SunRules.flared(mass, SunRules.hold(count));
        if (flared > 0L) {
            fuel -= SunRules.flaredFuel(fuel, mass, flared);
            mass -= flared;
            flareLeft = 20;
            if (f_58857_ != null) {
                f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11705_, SoundSource.BLOCKS, 2.0f, 0.5f);
            }
        }

        // Fuel before the release, which massAfter needs to scale the mass down.
        long before = fuel;
        // Release is limited by the burn rate scaled by throttle and by the room left in the
        // 1000000000 energy buffer; a full buffer releases nothing.
        long made = SunRules.released(fuel,
                ReactorStatus.burnt(SunRules.rate(fuel, count), throttle),
                Math.max(0L, 1000000000L - energy));
        if (made > 0L) {
            fuel -= made;
            energy += made;
            madeLast = made;
            mass = SunRules.massAfter(mass, before, fuel);
            // Cooling is worked out only on ticks that made energy; heat depends on grade and
            // laser count.
            SunRules.Cooling cooling = SunRules.cool(
                    SunRules.heat(sunGrade, count), cold, coolant,
                    ReactorRules.strength(coolantKind));
            coolant -= cooling.spent();
            cold = cooling.cold();
            overheated = cooling.overheated();
            // An empty tank forgets its kind and fluid, so any valid coolant can fill it next.
            if (coolant <= 0L) {
                coolant = 0L;
                coolantKind = 0;
                coolantFluid = "";
            }
        }

        // Overheating, or a ring too small for the grade, builds strain.
        boolean cramped = formed && SunRules.cramped(ball.radius(), sunGrade);
        // Overheating or a cramped ring raises strain, otherwise it relaxes.
        strain = SunRules.strainAfter(strain, overheated || cramped, blastAt());
        if (strain >= blastAt()) {
            // burst() already resyncs and ends the run, so the rest of the tick is skipped.
            burst();
            return;
        }

        if (fuel <= 0L) {
            out();
        }
        m_6596_();
    }

    /**
     * Strain value at which the ball bursts, from the stage length and the fuse length.
     */
    private static int blastAt() {
        return SpiritRules.blastAt(SpiritRules.strainStageTicks, SpiritRules.fuseTicks);
    }

    /**
     * Ends the run but keeps energy, piles, strain and sunGrade, so leftover energy can still be
     * pushed out with its grade.
     */
    private void out() {
        lit = false;
        fuel = 0L;
        peak = 0L;
        mass = 0L;
        qiLeft = 0L;
        if (f_58857_ != null) {
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11738_, SoundSource.BLOCKS, 2.0f, 0.6f);
        }
    }

    /** Empties the ball and its energy, and explodes if blasts are enabled. */
    private void burst() {
        // Held piles are destroyed rather than dropped.
        stones.clear();
        held = 0L;
        grade = -1;
        // out() runs before energy is cleared, and changed() runs before the blast, because the
        // blast may remove this block.
        out();
        energy = 0L;
        strain = 0;
        changed();
        if (f_58857_ instanceof ServerLevel sl) {
            if (MachineNumbers.sunBlasts) {
                VolatileBlast.burst(sl, f_58858_);
            } else {
                // Without blasts, only noise and particles.
                sl.m_5594_(null, f_58858_, SoundEvents.f_11937_, SoundSource.BLOCKS, 2.0f, 0.5f);
                sl.m_8767_(ParticleTypes.f_123755_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 1.5,
                        f_58858_.m_123343_() + 0.5, 20, 0.5, 0.5, 0.5, 0.0);
            }
        }
    }

    /**
     * Gives energy first below the dump, then from each loaded port to every neighbour that is not
     * part of a ball.
     */
    private void push() {
        // Energy with no valid grade is never pushed, and a tick with nothing to push clears
        // meeting.
        if (f_58857_ == null || energy <= 0L || !SunRules.grade(sunGrade)) {
            meeting = 0;
            return;
        }
        if (sunGrade == 0 && clock != 0) return;
        meeting = 0;
        // At most 100000000 leaves per tick across all outlets together.
        long left = Math.min(energy, 100000000L);
        left = giveOut(f_58858_, Direction.DOWN, left);
        if (!ball.formed()) return;
        for (long port : ball.ports()) {
            if (left <= 0L) return;
            BlockPos at = BlockPos.m_122022_(port);
            if (!f_58857_.m_46749_(at)) continue;
            for (Direction face : Direction.values()) {
                if (left <= 0L) break;
                BlockPos next = at.m_121945_(face);
                // Faces that lead into ball blocks are skipped, so energy is not handed back into
                // the structure.
                if (!f_58857_.m_46749_(next) || partOfABall(f_58857_.m_8055_(next))) continue;
                left = giveOut(at, face, left);
            }
        }
    }

    /**
     * Offers energy on one face and returns the part not taken.
     */
    private long giveOut(BlockPos from, Direction face, long amount) {
        if (amount <= 0L || f_58857_ == null) return amount;
        SunPower.Given given = SunPower.give(
                f_58857_, from, face, sunGrade, amount, run, MachineNumbers.sunOverloads);
        // A zero result keeps the previous meeting code from this tick.
        if (given.meeting() != 0) meeting = given.meeting();
        if (given.amount() > 0L) {
            energy -= given.amount();
            m_6596_();
        }
        // Refusal warnings are limited to one per 100 ticks, and refusedAt records the refusing
        // neighbour for tell().
        if (given.meeting() == 1 && warnClock <= 0) {
            warnClock = 100;
            SunPower.warn(f_58857_, from, face, sunGrade);
            refusedAt = from.m_121945_(face);
        }
        // A negative amount given counts as none.
        return amount - Math.max(0L, given.amount());
    }

    /** Blocks of the ball itself are not outlets. */
    private static boolean partOfABall(BlockState block) {
        return block.m_60734_() instanceof FusionPartBlock
                || block.m_60734_() instanceof FusionPortBlock
                || block.m_60734_() instanceof FusionCoreBlock
                || block.m_60734_() instanceof StoneDumpBlock;
    }

    /** Writes the lit state to the block when it changes. */
    private void light(boolean on) {
        if (f_58857_ == null || m_58901_()) {
            return;
        }
        BlockState block = m_58900_();
        if (block.m_61138_(StoneDumpBlock.LIT)
                && block.m_61143_(StoneDumpBlock.LIT) != on) {
            f_58857_.m_7731_(f_58858_, block.m_61124_(StoneDumpBlock.LIT, on), 3);
        }
    }

    /**
     * Records what is being sent, so serverTick can compare against it later, then asks the level
     * to resend this block to clients.
     */
    private void changed() {
        m_6596_();
        sentSize = size();
        sentBright = bright();
        sentStage = stage();
        // Send the new shape to clients.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /**
     * Returns how many of the stack's items are (or would be) taken; 0 when the ball is unformed,
     * the grade does not fit, or there is no room.
     */
    long pour(ItemStack stack, boolean simulate) {
        if (!ball.formed() || stack == null || stack.m_41619_()) {
            return 0L;
        }
        int stoneGrade = gradeOf(stack);
        // While lit, stones are checked against the run's grade, and held is passed as at least 1.
        int into = lit ? sunGrade : grade;
        if (!SunRules.fits(stoneGrade, into, lit ? Math.max(held, 1L) : held)) {
            return 0L;
        }
        // A lit ball counts its run's mass against the capacity too.
        long took = SunRules.taken(stack.m_41613_(), held + (lit ? mass : 0L), capacity());
        // A simulated pour reports the amount without changing anything.
        if (simulate || took <= 0L) {
            return took;
        }
        stones.merge(stack.m_41720_(), took, Long::sum);
        held += took;
        // grade follows the pour that just succeeded.
        grade = stoneGrade;
        m_6596_();
        return took;
    }

    /**
     * One virtual slot that is always shown empty and cannot be extracted from; insertion is
     * handled by pour.
     */
    private final IItemHandler hopper = new IItemHandler() {
        @Override public int getSlots() {
            return 1;
        }

        @Override public ItemStack getStackInSlot(int slot) {
            return ItemStack.f_41583_;
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.m_41619_()) {
                return stack;
            }
            long took = pour(stack, simulate);
            if (took <= 0L) {
                return stack;
            }
            // Gives back the part of the stack that was not taken.
            return stack.m_255036_(stack.m_41613_() - (int) took);
        }

        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        @Override public int getSlotLimit(int slot) {
            // Capacity is a long, so it is capped to fit an int.
            return (int) Math.min(Integer.MAX_VALUE, capacity());
        }

        @Override public boolean isItemValid(int slot, ItemStack stack) {
            // Accepts any stone with qi; a grade mismatch shows up only when inserting.
            return gradeOf(stack) != -1;
        }
    };

    /** The fluid the coolant tank holds, if any. */
    private Fluid coolantFluid() {
        // Returns null when the kind is unknown or the stored id cannot be parsed.
        if (coolantKind == 1) return Fluids.f_76193_;
        if (coolantKind == 2
                && !coolantFluid.isEmpty()) {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraft.resources.ResourceLocation.m_135820_(coolantFluid);
            return id == null ? null : ForgeRegistries.FLUIDS.getValue(id);
        }
        return null;
    }

    /** The coolant tank; it can be filled but not drained. */
    private final IFluidHandler tank = new IFluidHandler() {
        @Override public int getTanks() {
            return 1;
        }

        @Override public FluidStack getFluidInTank(int which) {
            Fluid fluid = coolantFluid();
            // The reported amount is capped to an int, and nothing is reported when the fluid
            // cannot be resolved.
            return coolant > 0L && fluid != null
                    ? new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, coolant))
                    : FluidStack.EMPTY;
        }

        @Override public int getTankCapacity(int which) {
            return 100000;
        }

        @Override public boolean isFluidValid(int which, FluidStack stack) {
            int kind = SpiritReactorBlockEntity.coolantKind(stack);
            // A kind of 0 is never accepted, and a non-empty tank takes only its current kind.
            return kind != 0 && (coolant <= 0L || kind == coolantKind);
        }

        @Override public int fill(FluidStack stack, FluidAction action) {
            if (stack == null || stack.isEmpty() || !isFluidValid(0, stack)) {
                return 0;
            }
            int kind = SpiritReactorBlockEntity.coolantKind(stack);
            String id = kind == 2
                    ? String.valueOf(ForgeRegistries.FLUIDS.getKey(stack.getFluid())) : "";
            // Kind-2 coolants must also match the stored fluid id, so two different kind-2 fluids
            // never mix.
            if (coolant > 0L && kind == 2
                    && !id.equals(coolantFluid)) return 0;
            // Fills up to the room left, e.g. 99000 stored and 5000 offered gives 1000; max(0,
            // ...) covers a tank loaded above capacity.
            int filled = (int) Math.max(0L, Math.min(stack.getAmount(), 100000L - coolant));
            // A simulated fill reports the amount without storing anything.
            if (filled > 0 && action.execute()) {
                coolant += filled;
                coolantKind = kind;
                coolantFluid = id;
                m_6596_();
            }
            return filled;
        }

        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.EMPTY;
        }

        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidStack.EMPTY;
        }
    };

    /** Right-click: pour a pile in, show what is happening, or give the stones back. */
    void use(Player player, InteractionHand hand, Direction side) {
        // Checked in order: pour a stone, fill the tank from a fluid container, return the piles,
        // and otherwise report the status.
        ItemStack in = player.m_21120_(hand);
        // Only stacks with qi are routed to pour.
        if (!in.m_41619_() && gradeOf(in) != -1) {
            if (!ball.formed()) {
                say(player, Component.m_237115_(key("no_ball")));
                return;
            }
            long took = pour(in, false);
            if (took <= 0L) {
                // A failed pour is reported as full when piles plus mass reach capacity, and as a
                // grade mismatch otherwise.
                say(player, Component.m_237115_(key(held + mass >= capacity() ? "full" : "other_grade")));
                return;
            }
            // When the player's ability flag is set, the held stack is not reduced.
            if (!player.m_150110_().f_35937_) {
                in.m_41774_((int) took);
            }
            if (f_58857_ != null) {
                f_58857_.m_5594_(null, f_58858_, SoundEvents.f_144053_, SoundSource.BLOCKS, 1.0f, 0.8f);
            }
            say(player, Component.m_237110_(key("poured"),
                    took, figure(held), figure(capacity())));
            changed();
            return;
        }
        // Fluid containers fill the coolant tank.
        if (!in.m_41619_() && f_58857_ != null && FluidUtil.interactWithFluidHandler(
                player, hand, f_58857_, f_58858_, side == Direction.DOWN ? Direction.UP : side)) {
            return;
        }
        // Returning the piles needs an empty hand and an unlit ball; while lit, piles are about to
        // become fuel.
        if (in.m_41619_() && player.m_6144_() && !lit && held > 0L) {
            for (ItemStack stack : piles()) {
                ItemHandlerHelper.giveItemToPlayer(player, stack);
            }
            say(player, Component.m_237110_(key("returned"), figure(held)));
            stones.clear();
            held = 0L;
            grade = -1;
            changed();
            return;
        }
        tell(player);
    }

    /**
     * Sends the structure line, a state line, a stores line, and then any cramped, strain and
     * refusal lines.
     */
    private void tell(Player player) {
        player.m_213846_(ball.formed() ? ball.sizeLine("sun") : ball.faultLine("sun", f_58858_));
        // The run's grade is shown while lit, and the held grade otherwise.
        int shown = lit ? sunGrade : grade;
        Component gradeName = Component.m_237115_(key("grade." + SunRules.gradeWord(shown)));
        Component current = Component.m_237115_(SunPower.currentKey(shown));

        Component line = switch (state) {
            case 1 -> Component.m_237110_(key("state.ready"), figure(held), gradeName);
            case 2 -> Component.m_237110_(key("state.burning"),
                    gradeName, figure(madeLast), current, ball.lasers(), figure(fuel));
            case 3 -> Component.m_237110_(key("state.dimming"),
                    gradeName, figure(madeLast), current, figure(fuel));
            case 4 -> Component.m_237110_(key("state.flaring"),
                    gradeName, figure(SunRules.hold(ball.lasers())));
            // Time left to light is shown in seconds, rounded up.
            case 5 ->  Component.m_237110_(key("state.igniting"),
                   ball.heatPercent(MachineNumbers.ignitionHeat), ball.lasers(),
                   figure((ball.ticksLeftToLight(MachineNumbers.ignitionHeat) + 19L) / 20L));
            default -> Component.m_237110_(key("state.cold"), figure(100L));
        };
        player.m_213846_(line);
        player.m_213846_(Component.m_237110_(key("stores"),
                figure(held), figure(capacity()), figure(energy),
                current, figure(coolant), figure(100000L)));

        if (ball.formed() && SunRules.grade(shown) && SunRules.cramped(ball.radius(), shown)) {
            player.m_213846_(Component.m_237110_(key("cramped"),
                    gradeName, SunRules.leastReach(shown), ball.radius()));
        }

        if (strain > 0) {
            // Shows the current strain stage out of 3.
            player.m_213846_(Component.m_237110_(key("strain"), stage(), 3));
        }
        if (meeting == 1) {
            // Where the energy was refused; below the dump if unknown.
            BlockPos at = refusedAt == null ? f_58858_.m_7495_() : refusedAt;
            player.m_213846_(Component.m_237110_(key("refused"),
                    current, at.m_123341_(), at.m_123342_(), at.m_123343_()));
        }
    }

    private static String key(String rest) {
        return "message.teldavo_black_tech.sun." + rest;
    }

    private static String figure(long value) {
        // Adds digit grouping, e.g. 1234567 becomes 1,234,567 in an English locale.
        return String.format("%,d", value);
    }

    private static void say(Player player, Component line) {
        player.m_5661_(line, true);
    }

    /** The held piles as whole ItemStacks - grouped by item, as stacked as they can be. */
    private List<ItemStack> piles() {
        List<ItemStack> out = new ArrayList<>();
        for (Map.Entry<Item, Long> pile : stones.entrySet()) {
            long left = pile.getValue();
            // max(1, ...) prevents an endless loop for an item whose maximum size is 0.
            int most = Math.max(1, new ItemStack(pile.getKey()).m_41741_());
            while (left > 0L) {
                int count = (int) Math.min(most, left);
                out.add(new ItemStack(pile.getKey(), count));
                left -= count;
            }
        }
        return out;
    }

    /**
     * Drops only the held piles at the block's centre; fuel, mass and energy are not dropped.
     */
    void dropStones() {
        if (f_58857_ == null || held <= 0L) {
            return;
        }
        for (ItemStack stack : piles()) {
            Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5,
                    f_58858_.m_123343_() + 0.5, stack);
        }
        stones.clear();
        held = 0L;
    }

    /**
     * Exposed only from the bottom; it reports stored energy but never receives.
     */
    private final SpiritualEnergy spirit = new SpiritualEnergy() {
        // Only a grade-0 run's energy is on offer as spiritual energy.
        @Override public long stored() {
            return sunGrade == 0 ? energy : 0L;
        }

        @Override public long capacity() {
            // The same 1000000000 limit that burn uses for the energy buffer.
            return 1000000000L;
        }

        @Override public long receive(long amount, boolean raw, boolean simulate) {
            return 0L;
        }

        @Override public long extract(long amount, boolean simulate) {
            return 0L;
        }

        @Override public boolean canReceive() {
            return false;
        }

        @Override public boolean canExtract() {
            return true;
        }
    };

    @Override
    public long takeImmortal(long offered, boolean simulate) {
        return 0L;
    }

    @Override
    public boolean takesImmortal() {
        return false;
    }

    @Override
    public boolean offersImmortal(Direction face) {
        // Only from the bottom, or when no side is given.
        return face == null || face == Direction.DOWN;
    }

    @Override
    public <T> LazyOptional<T> throughPort(Capability<T> cap) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) return hopperCap.cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER) return tankCap.cast();
        return LazyOptional.empty();
    }

    @Override
    public int portSignal() {
        // 0 when empty, otherwise 1 + held * 14 / capacity capped at 15; e.g. held 500 of 1000
        // gives 1 + 7 = 8. BigInteger avoids overflow.
        long cap = capacity();
        return held <= 0L || cap <= 0L ? 0
                : 1 + (int) Math.min(14L, BigInteger.valueOf(held).multiply(BigInteger.valueOf(14L))
                .divide(BigInteger.valueOf(cap)).longValue());
    }

    @Override
    public void useThroughPort(Player player, InteractionHand hand, Direction side) {
        // A click on a port acts exactly like a click on the dump.
        use(player, hand, side);
    }

    /**
     * Not final, because reviveCaps replaces these after invalidateCaps.
     */
    private LazyOptional<IItemHandler> hopperCap = LazyOptional.of(() -> hopper);
    private LazyOptional<IFluidHandler> tankCap = LazyOptional.of(() -> tank);
    private LazyOptional<SpiritualEnergy> spiritCap = LazyOptional.of(() -> spirit);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Items and coolant go in from any side but the bottom; spiritual energy leaves from the bottom.
        if (side != Direction.DOWN && cap == ForgeCapabilities.ITEM_HANDLER) {
            return hopperCap.cast();
        }
        if (side != Direction.DOWN && cap == ForgeCapabilities.FLUID_HANDLER) {
            return tankCap.cast();
        }
        if (side == Direction.DOWN && cap == BlackTechSpirit.SPIRIT) {
            return spiritCap.cast();
        }
        // Any other capability, or any side these checks do not match, falls back to the parent.
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        hopperCap.invalidate();
        tankCap.invalidate();
        spiritCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        hopperCap = LazyOptional.of(() -> hopper);
        tankCap = LazyOptional.of(() -> tank);
        spiritCap = LazyOptional.of(() -> spirit);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The shown state is saved as well.
        writeShown(tag);
        ListTag list = new ListTag();
        for (Map.Entry<Item, Long> pile : stones.entrySet()) {
            net.minecraft.resources.ResourceLocation id = ForgeRegistries.ITEMS.getKey(pile.getKey());
            // A pile whose item has no registry id is left out of the save.
            if (id == null) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128359_(TAG_ITEM, id.toString());
            entry.m_128356_(TAG_COUNT, pile.getValue());
            list.add(entry);
        }
        tag.m_128365_(TAG_STONES, list);
        tag.m_128405_(TAG_GRADE, grade);
        tag.m_128379_(TAG_LIT, lit);
        tag.m_128356_(TAG_FUEL, fuel);
        tag.m_128356_(TAG_PEAK, peak);
        tag.m_128356_(TAG_MASS, mass);
        tag.m_128356_(TAG_QI_LEFT, qiLeft);
        tag.m_128356_(TAG_ENERGY, energy);
        tag.m_128356_(TAG_COOLANT, coolant);
        tag.m_128405_(TAG_COOLANT_KIND, coolantKind);
        tag.m_128359_(TAG_COOLANT_FLUID, coolantFluid);
        tag.m_128356_(TAG_COLD, cold);
        tag.m_128405_(TAG_STRAIN, strain);
        tag.m_128405_(TAG_THROTTLE, throttle);
        tag.m_128379_(TAG_HELD, holding);
    }

    /** The state clients draw from; also part of the save. */
    private void writeShown(CompoundTag tag) {
        tag.m_128405_(TAG_STATE, state);
        tag.m_128405_(TAG_SUN_GRADE, sunGrade);
        ball.writeShown(tag, igniting ? ball.heatPercent(MachineNumbers.ignitionHeat) : 0);
        tag.m_128405_(TAG_SIZE, size());
        tag.m_128405_(TAG_BRIGHT, bright());
        tag.m_128405_(TAG_STAGE, stage());
    }

    @Override
    public long[] status() {
        long[] out = new long[13];
        out[0] = 2;
        out[1] = state;
        // While igniting, the heat percent; otherwise full when lit.
        out[2] = igniting ? ball.heatPercent(MachineNumbers.ignitionHeat) : lit ? 100L : 0L;
        out[3] = throttle;
        // Diameter from radius, e.g. radius 3 gives 7; 0 when unformed.
        out[4] = ball.formed() ? 2L * ball.radius() + 1L : 0L;
        out[5] = ball.lasers();
        out[6] = ball.ports().length;
        out[7] = madeLast;
        out[8] = fuel;
        // The energy buffer and tank are reported as percents of 1000000000 and 100000.
        out[9] = ReactorStatus.percent(energy, 1000000000L);
        out[10] = ReactorStatus.percent(coolant, 100000L);
        // A grade of -1 is reported as 0.
        out[11] = Math.max(0, lit ? sunGrade : grade);
        out[12] = holding ? 1L : 0L;
        return out;
    }

    @Override
    public void control(int action) {
        if (action == 0) {
            holding = false;
            fireOrder = true;
        } else if (action == 1) {
            holding = true;
            if (igniting) {
                igniting = false;
                ball.cool();
                changed();
            }
        } else {
            throttle = ReactorStatus.pressed(throttle, action);
        }
        m_6596_();
    }

    public int heatShown() {
        return ball.heatShown();
    }

    /**
     * Client copies of the shown values, filled only from loaded tags.
     */
    private int shownSize;
    private int shownBright;
    private int shownStage;

    public int shownSize() {
        return shownSize;
    }

    public int shownBright() {
        return shownBright;
    }

    public int shownStage() {
        return shownStage;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        int read = tag.m_128451_(TAG_STATE);
        // The igniting state is only kept on the client.
        state = read == 5 && f_58857_ != null && f_58857_.m_5776_()
                ? 5 : Math.max(0, Math.min(4, read));
        sunGrade = tag.m_128441_(TAG_SUN_GRADE) ? tag.m_128451_(TAG_SUN_GRADE) : -1;
        ball.readShown(tag);
        shownSize = Math.max(0, Math.min(100, tag.m_128451_(TAG_SIZE)));
        shownBright = Math.max(0, Math.min(100, tag.m_128451_(TAG_BRIGHT)));
        shownStage = Math.max(0, tag.m_128451_(TAG_STAGE));

        if (tag.m_128441_(TAG_STONES)) {
            stones.clear();
            held = 0L;
            // Reads only compound entries (type 10); duplicate items are merged.
            for (Tag t : tag.m_128437_(TAG_STONES, 10)) {
                CompoundTag entry = (CompoundTag) t;
                net.minecraft.resources.ResourceLocation id =
                        net.minecraft.resources.ResourceLocation.m_135820_(entry.m_128461_(TAG_ITEM));
                long count = Math.max(0L, entry.m_128454_(TAG_COUNT));
                // Unknown items and non-positive counts are skipped, and held counts only what was
                // kept.
                if (id != null && count > 0L && ForgeRegistries.ITEMS.containsKey(id)) {
                    stones.merge(ForgeRegistries.ITEMS.getValue(id), count, Long::sum);
                    held += count;
                }
            }
            // The saved grade is kept only if some pile survived loading.
            grade = held > 0L ? tag.m_128451_(TAG_GRADE) : -1;
            lit = tag.m_128471_(TAG_LIT);
            fuel = Math.max(0L, tag.m_128454_(TAG_FUEL));
            peak = Math.max(0L, tag.m_128454_(TAG_PEAK));
            mass = Math.max(0L, tag.m_128454_(TAG_MASS));
            qiLeft = Math.max(0L, tag.m_128454_(TAG_QI_LEFT));
            energy = Math.max(0L, tag.m_128454_(TAG_ENERGY));
            coolant = Math.max(0L, tag.m_128454_(TAG_COOLANT));
            coolantKind = tag.m_128451_(TAG_COOLANT_KIND);
            coolantFluid = tag.m_128461_(TAG_COOLANT_FLUID);
            cold = Math.max(0L, tag.m_128454_(TAG_COLD));
            strain = Math.max(0, tag.m_128451_(TAG_STRAIN));
            // A save without a throttle value defaults to 100.
            throttle = tag.m_128441_(TAG_THROTTLE) ? ReactorStatus.throttle(tag.m_128451_(TAG_THROTTLE)) : 100;
            holding = tag.m_128471_(TAG_HELD);
            // A lit flag with no fuel would be a run with nothing to burn, so it is cleared.
            if (lit && fuel <= 0L) {
                lit = false;
            }
        }
    }

    /** What clients get at chunk load; later changes follow as update packets. */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        writeShown(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet is built from this entity's update tag, so it carries the same shown state.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** The ball is bigger than its block. */
    @Override
    public AABB getRenderBoundingBox() {
        // The box comes from the ball around this position, so the sun is drawn while its block is
        // off screen.
        return ball.renderBox(f_58858_);
    }
}
