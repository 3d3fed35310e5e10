/*
 * Declares the spiritual energy settings file as a Forge config spec and copies its values into
 * SpiritRules. The static block builds three sections in order, stabilizer, cube and blast, with
 * each entry bounded by defineInRange or given by define, and ends by building SPEC. The blast
 * section adds one text entry for each spiritual block grade in SpiritRules.BLOCK_GRADES, and each
 * of these defaults to the matching DEFAULT_GRADE_OUTCOMES entry. publish reads every value once
 * the file is loaded and writes it into the SpiritRules static field of the same meaning, passing
 * the grade outcomes through SpiritRules.settled first.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.content.SpiritRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The raw and stable spiritual energy and the things that carry them (the
 * {@code config/teldavo_black_tech-spirit.toml} file): a Spirit Stabilizer's speed and draught and the raw SE it
 * holds, the Spiritual Energy Cubes' stores and speeds, the conduits' speed and the Condenser's give, and the strain
 * and the blast.
 */
public final class SpiritConfig {
    public static final String FILE = "teldavo_black_tech-spirit.toml";

    private SpiritConfig() {}

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // --- The Spirit Stabilizer ---

    public static final ForgeConfigSpec.LongValue STABILIZER_PER_SECOND;
    /**
     * Forge Energy spent for each SE steadied, at least 1 and the same at every grade.
     */
    public static final ForgeConfigSpec.LongValue STABILIZER_FE_PER_SE;
    /**
     * Forge Energy taken in a tick from every giver together.
     */
    public static final ForgeConfigSpec.LongValue STABILIZER_FE_PER_TICK;
    public static final ForgeConfigSpec.LongValue STABILIZER_FE_BUFFER;
    /**
     * Raw SE a Low stabilizer holds while it waits to be steadied.
     */
    public static final ForgeConfigSpec.LongValue STABILIZER_RAW_STORE;

    // --- The Spiritual Energy Cubes and the conduits ---

    public static final ForgeConfigSpec.LongValue CUBE_STORE;
    public static final ForgeConfigSpec.LongValue CUBE_PER_SECOND;
    public static final ForgeConfigSpec.LongValue CONDUIT_PER_SECOND;
    /**
     * An int, unlike the long rates around it, because it counts conduits followed, not SE.
     */
    public static final ForgeConfigSpec.IntValue CONDUIT_WALK_LIMIT;
    public static final ForgeConfigSpec.LongValue CONDENSER_GIVE_PER_SECOND;

    // --- The strain and the blast ---

    public static final ForgeConfigSpec.IntValue STRAIN_STAGE_TICKS;
    public static final ForgeConfigSpec.IntValue FUSE_TICKS;
    public static final ForgeConfigSpec.IntValue BLAST_RADIUS;
    public static final ForgeConfigSpec.IntValue BLAST_BLOCKS_PER_TICK;
    public static final ForgeConfigSpec.LongValue BLAST_DAMAGE;
    public static final ForgeConfigSpec.LongValue BLAST_THROW_TENTHS;
    public static final ForgeConfigSpec.BooleanValue BLAST_BREAKS_BLOCKS;
    /**
     * One outcome string per entry of SpiritRules.BLOCK_GRADES, in the same order.
     */
    public static final ForgeConfigSpec.ConfigValue<String>[] GRADE_OUTCOMES;
    /**
     * Its range keeps it under the 400 ticks named in its comment.
     */
    public static final ForgeConfigSpec.IntValue SCAR_REFRESH_TICKS;

    /**
     * Groups thousands with Locale.ROOT, so 1000 is written 1,000 on any machine.
     */
    private static String figure(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    static {
        // The header comment comes before push so that it attaches to the stabilizer table that
        // push opens.
        BUILDER.comment(
                "",
                "  RAW AND STABLE SPIRITUAL ENERGY",
                "",
                "  The SE a Condenser condenses out of Forge Energy is raw: violent and unsteady. Its tray",
                "  still crystallises stones from it, and a face of it set to give in its window gives the",
                "  raw SE to whatever takes SE there. A Spirit Stabilizer steadies raw SE into stable SE,",
                "  which alone a Spiritual Energy Cube should hold and alone a machine runs on. SE moves",
                "  once a second, so every rate here is a second's. Every figure is the Low grade's; the",
                "  higher grades' come from the main file's ladders.",
                "")
                .push("stabilizer");

        // Range 1 to 1,000,000,000; the lower bound of 1 rules out a zero rate.
        STABILIZER_PER_SECOND = BUILDER
                .comment("How much raw SE a Low Spirit Stabilizer steadies a second; a higher grade's by the speed ladder.")
                .defineInRange("stabilizerSePerSecond", 10L, 1, 1_000_000_000);
        // The comment quotes 1000 through figure, so it reads 1,000. The default and the number in
        // the comment are separate literals and must be changed together.
        STABILIZER_FE_PER_SE = BUILDER.comment("How much Forge Energy steadying one SE costs, the same at every grade. As it ships, "
                        + figure(1000L) + ".")
                .defineInRange("stabilizerForgeEnergyPerSe", 1000L, 1, 1_000_000_000);
        // Lower bound 0 here, where the other stabilizer entries start at 1.
        STABILIZER_FE_PER_TICK = BUILDER.comment("How much Forge Energy a Low Spirit Stabilizer takes in a tick, from every giver together.")
                .defineInRange("stabilizerForgeEnergyInPerTick", 1000L, 0, 1_000_000_000);
        STABILIZER_FE_BUFFER = BUILDER.comment("How much Forge Energy a Low Spirit Stabilizer holds.")
                .defineInRange("stabilizerForgeEnergyBuffer", 100000L, 1, 1_000_000_000);
        STABILIZER_RAW_STORE = BUILDER.comment("How much raw SE a Low Spirit Stabilizer holds, waiting to be steadied.")
                .defineInRange("stabilizerRawSeStore", 1000L, 1, 1_000_000_000);
        BUILDER.pop();

        BUILDER.comment(
                "",
                "  THE SPIRITUAL ENERGY CUBES AND THE SPIRIT CONDUITS",
                "",
                "  A cube holds SE and nothing else: in through every face but its front, out of the front.",
                "  A conduit carries SE from whatever gives it to whatever takes it, at its run's lowest",
                "  grade's rate, and never Forge Energy; no cable or relay ever carries SE.",
                "")
                .push("cube");
        // Lower bound 10, and an upper bound of 1,000,000,000,000 that needs the long literal
        // suffix.
        CUBE_STORE = BUILDER.comment("How much SE a Low Spiritual Energy Cube holds; a higher grade's by the store ladder.")
                .defineInRange("cubeSeStore", 10000L, 10, 1_000_000_000_000L);
        CUBE_PER_SECOND = BUILDER.comment("How much SE a Low Spiritual Energy Cube takes in, and gives out of its front, a second.")
                .defineInRange("cubeSePerSecond", 100L, 1, 1_000_000_000);
        CONDUIT_PER_SECOND = BUILDER.comment("How much SE a run of Low Spirit Conduits carries a second; a higher grade's by the speed ladder.")
                .defineInRange("conduitSePerSecond", 100L, 1, 1_000_000_000);
        // Bounded from 1 to 100,000 conduits per walk.
        CONDUIT_WALK_LIMIT = BUILDER
                .comment("The most conduits a giver follows to find the ends of its run, each time a conduit near it changes.")
                .defineInRange("conduitWalkLimit", 1000, 1, 100_000);
        CONDENSER_GIVE_PER_SECOND = BUILDER.comment("How much raw SE a Low Condenser gives a second out of the faces set to give it.")
                .defineInRange("condenserRawSePerSecond", 100L, 1, 1_000_000_000);
        BUILDER.pop();

        BUILDER.comment(
                "",
                "  THE STRAIN AND THE BLAST",
                "",
                "  Raw SE in a Spiritual Energy Cube strains it: while any is in it the strain climbs a stage",
                "  every so many ticks - cracked, split, glowing - and after the third a fuse burns down to",
                "  the blast. A cube broken while strained bursts at once. The blast reaches so many blocks",
                "  round, carved so many places a tick so no server stalls; what it takes is unmade, with",
                "  no drops, and its fluids go too. A living thing takes the heart's harm, less the farther",
                "  it stands, none at the edge. Blocks nothing can break and blocks the game makes",
                "  blast-proof always hold; the spiritual blocks by their grade, as set below.",
                "")
                .push("blast");
        // 20 to 72,000 ticks, one second to an hour at 20 ticks a second. The 200 quoted in the
        // comment and the default are separate literals and change together.
        STRAIN_STAGE_TICKS = BUILDER.comment("How many ticks each stage of the strain takes to climb to the next. As it ships, "
                        + figure(200L) + ", ten seconds.")
                .defineInRange("strainStageTicks", 200, 20, 72_000);
        // Shares the stage entry's bounds, and its quoted 100 likewise follows the default only by
        // hand.
        FUSE_TICKS = BUILDER.comment("How many ticks the fuse burns after the last stage. As it ships, "
                        + figure(100L) + ", five seconds.")
                .defineInRange("fuseTicks", 100, 20, 72_000);
        BLAST_RADIUS = BUILDER.comment("How far the blast reaches, in blocks round its heart.")
                .defineInRange("violentBlastRadius", 30, 0, 100);
        // Between 100 and 1,000,000 places; at the default 20,000 a tick, a crater of 1,000,000
        // places takes 50 ticks, two and a half seconds.
        BLAST_BLOCKS_PER_TICK = BUILDER
                .comment("How many places the blast carves a tick: fewer for a busy server, more for a quicker crater.")
                .defineInRange("violentBlastBlocksPerTick", 20000, 100, 1_000_000);
        BLAST_DAMAGE = BUILDER.comment("The harm a living thing takes at the heart of the blast; none at its edge.")
                .defineInRange("violentBlastDamage", 200L, 0, 100_000);
        // 30 tenths is three blocks a tick at the heart, falling to none at the edge.
        BLAST_THROW_TENTHS = BUILDER
                .comment("How hard the blast throws a living thing at its heart, in tenths of a block a tick; none at its edge.")
                .defineInRange("violentBlastThrowTenths", 30L, 0, 1_000);
        BLAST_BREAKS_BLOCKS = BUILDER
                .comment("Whether the blast carves blocks at all. Off, it only harms and throws what lives.")
                .define("violentBlastBreaksBlocks", true);
        // Java cannot create an array of a generic type, so a raw ConfigValue array is made and
        // the unchecked assignment is silenced.
        @SuppressWarnings("unchecked")
        ForgeConfigSpec.ConfigValue<String>[] outcomes = new ForgeConfigSpec.ConfigValue[SpiritRules.BLOCK_GRADES.size()];
        for (int i = 0; i < outcomes.length; i++) {
            String grade = SpiritRules.BLOCK_GRADES.get(i);
            // The key is violentBlastOutcome_ followed by the grade name. define puts no limit on
            // the text itself, and publish passes whatever is read through SpiritRules.settled.
            outcomes[i] = BUILDER.comment("What the blast does to a spiritual block of the " + grade + " grade: break, scar or hold. As it ships, "
                            + SpiritRules.DEFAULT_GRADE_OUTCOMES.get(i) + ".")
                    .define("violentBlastOutcome_" + grade, SpiritRules.DEFAULT_GRADE_OUTCOMES.get(i));
        }
        // Assigned from the local only once every slot is filled, since the final field can be set
        // just once.
        GRADE_OUTCOMES = outcomes;
        // Capped at 380, so even the slowest refresh comes 20 ticks before the 400 that the
        // comment names.
        SCAR_REFRESH_TICKS = BUILDER
                .comment("How often a scar's cracks are shown again to the players near it, in ticks; the game forgets them after 400.")
                .defineInRange("scarRefreshTicks", 200, 20, 380);
        BUILDER.pop();

        SPEC = BUILDER.build();
    }

    /**
     * Must run after the file is loaded, since every get reads the loaded value; each value goes
     * straight into its SpiritRules field.
     */
    public static void publish() {
        SpiritRules.stabilizerPerSecond = STABILIZER_PER_SECOND.get();
        SpiritRules.stabilizerFePerSe = STABILIZER_FE_PER_SE.get();
        SpiritRules.stabilizerFePerTick = STABILIZER_FE_PER_TICK.get();
        SpiritRules.stabilizerFeBuffer = STABILIZER_FE_BUFFER.get();
        SpiritRules.stabilizerRawStore = STABILIZER_RAW_STORE.get();
        SpiritRules.cubeStore = CUBE_STORE.get();
        SpiritRules.cubePerSecond = CUBE_PER_SECOND.get();
        SpiritRules.conduitPerSecond = CONDUIT_PER_SECOND.get();
        SpiritRules.conduitWalkLimit = CONDUIT_WALK_LIMIT.get();
        SpiritRules.condenserGivePerSecond = CONDENSER_GIVE_PER_SECOND.get();
        SpiritRules.strainStageTicks = STRAIN_STAGE_TICKS.get();
        SpiritRules.fuseTicks = FUSE_TICKS.get();
        SpiritRules.blastRadius = BLAST_RADIUS.get();
        SpiritRules.blastBlocksPerTick = BLAST_BLOCKS_PER_TICK.get();
        SpiritRules.blastDamage = BLAST_DAMAGE.get();
        SpiritRules.blastThrowTenths = BLAST_THROW_TENTHS.get();
        SpiritRules.blastBreaksBlocks = BLAST_BREAKS_BLOCKS.get();
        // Outcomes are read in BLOCK_GRADES order, so entry i of the list belongs to grade i.
        List<String> read = new ArrayList<>();
        for (ForgeConfigSpec.ConfigValue<String> outcome : GRADE_OUTCOMES) {
            read.add(outcome.get());
        }
        // The raw strings are passed through SpiritRules.settled before they are published.
        SpiritRules.gradeOutcomes = SpiritRules.settled(read);
        SpiritRules.scarRefreshTicks = SCAR_REFRESH_TICKS.get();
    }
}
