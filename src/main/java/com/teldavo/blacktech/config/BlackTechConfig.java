/*
 * Builds the mod's single Forge config spec and carries its loaded figures into the static fields
 * of the content classes that machines read. A static block defines every setting on the shared
 * BUILDER, section by section, pushing and popping each section in turn and writing the file's
 * explanatory text from shipped rates as it goes. It ends by building SPEC. takeMovedDefaults
 * moves a file written under an older schema onto the current one. publish copies every loaded
 * value, with grade ladders settled against their defaults, into MachineGrades, Energies,
 * MachineNumbers, HeavenTier, HeavenRules and MatterRules; both read values through the spec, so
 * they only work once its file is loaded.
 */
package com.teldavo.blacktech.config;

import com.teldavo.blacktech.TeldavoBlackTech;
import com.teldavo.blacktech.content.Energies;
import com.teldavo.blacktech.content.HeavenRules;
import com.teldavo.blacktech.content.HeavenTier;
import com.teldavo.blacktech.content.MachineGrades;
import com.teldavo.blacktech.content.MachineNumbers;
import com.teldavo.blacktech.content.MachineRules;
import com.teldavo.blacktech.content.MatterRules;
import com.teldavo.blacktech.content.TurbineRules;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Black Tech's settings: the spec its config file is built from, and the
 * figures published from that file to the machines that read them.
 */
public final class BlackTechConfig {

    /**
     * Private and empty, because the class only holds static settings and helpers and is never
     * instantiated.
     */
    private BlackTechConfig() {
    }

    /**
     * Shared by the whole static block. Every comment, push, define and pop call goes to it in
     * textual order, and that order fixes each key's path and place in the file, as in
     * energy.forgeEnergyToCondenseOne. Nothing is defined on it after SPEC is built at the block's
     * end.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Assigned once, as the static block's last step, after every section has been pushed and
     * popped in balance; the value handles defined on the builder read their figures through this
     * spec.
     */
    public static final ForgeConfigSpec SPEC;

    // --- Grades ---
    // One ladder of percentages per kind of figure, a rung for every grade.
    public static final ForgeConfigSpec.LongValue[] GRADE_SPEED_PERCENT =
            new ForgeConfigSpec.LongValue[MachineGrades.DEFAULT_SPEED_PERCENT.length];
    /**
     * Sized from DEFAULT_STORE_PERCENT, but filled by the grades loop, which runs over
     * GRADE_SPEED_PERCENT's length. The three default ladders therefore have to be the same
     * length, or the loop runs past this array or leaves rungs unset for read() to meet.
     */
    public static final ForgeConfigSpec.LongValue[] GRADE_STORE_PERCENT =
            new ForgeConfigSpec.LongValue[MachineGrades.DEFAULT_STORE_PERCENT.length];
    /**
     * The yield rungs take a narrower range than speed and store: 1 to 1,000,000 against 1 to
     * 1,000,000,000. publish settles them against DEFAULT_YIELD_PERCENT just as it does the other
     * two ladders.
     */
    public static final ForgeConfigSpec.LongValue[] GRADE_YIELD_PERCENT =
            new ForgeConfigSpec.LongValue[MachineGrades.DEFAULT_YIELD_PERCENT.length];

    // --- The currents ---
    // The rates that set how qi, SE, FE, Immortal Chi and ISE trade.
    public final static ForgeConfigSpec.LongValue QI_PER_IMMORTAL_CHI;
    /**
     * Defaults to 1 in a range of 1 to 1,000,000, so one qi condenses into one SE as shipped.
     * Published unchanged to Energies.qiPerSpiritualEnergy.
     */
    public final static ForgeConfigSpec.LongValue QI_PER_SPIRITUAL_ENERGY;
    /**
     * Defaults to 100 FE an SE, in a range of 1 to 1,000,000,000. The static block's local fePerSe
     * holds the same 100 so the file's text agrees with this default; changing one without the
     * other leaves the text describing the old rate.
     */
    public final static ForgeConfigSpec.LongValue FORGE_ENERGY_PER_SPIRITUAL_ENERGY;
    /**
     * Defaults to 2000 and may reach 1,000,000,000,000, hence a long. takeMovedDefaults is the
     * only code here that rewrites it, through condenseOneTaken. The 2000 passed there matches
     * this default and the static block's price.
     */
    public final static ForgeConfigSpec.LongValue FORGE_ENERGY_TO_CONDENSE_ONE;

    /**
     * The last batch of defaults changed on purpose that the file has taken.
     */
    public static final ForgeConfigSpec.IntValue SETTINGS_SCHEMA;
    /**
     * Defaults to 1 Immortal Chi an ISE, range 1 to 1,000,000. The key written to the file is
     * immortalChiPerImmortalSpiritualEnergy, not this field's name, so renaming the field does not
     * touch players' files.
     */
    public final static ForgeConfigSpec.LongValue IMMORTAL_CHI_PER_ISE;
    /**
     * Key immortalSpiritualEnergyPerImmortalStone, default 100,000, range 1 to 1,000,000,000. The
     * Heavenly Condenser's and the teleporter pad's default stores are also 100,000, but nothing
     * here ties them to this value when it is changed.
     */
    public final static ForgeConfigSpec.LongValue ISE_PER_IMMORTAL_STONE;
    /**
     * Key joulesPerHundredForgeEnergy, default 250, range 1 to 1,000,000. With the default, 100 FE
     * count as 250 joules, so 1,000 FE count as 2,500.
     */
    public final static ForgeConfigSpec.LongValue JOULES_PER_HUNDRED_FE;

    // --- The transformers ---
    // The Unwinder takes spirit stones in at the top and gives Forge Energy
    // out of its sides and bottom. The Condenser takes Forge Energy in
    // through its sides and top, condenses it into Spiritual Energy at the
    // rate above, and crystallises its own Condensed Spirit Stones into the
    // tray at its bottom. Stores are in SE, buffers in FE, rates per tick.
    public final static ForgeConfigSpec.LongValue UNWINDER_STORE;
    /**
     * SE unwound a tick, default 10, range 0 to 1,000,000,000. The static block works the
     * transformer text out from this same 10 as a literal, not from the value the file holds.
     */
    public final static ForgeConfigSpec.LongValue UNWINDER_PER_TICK;
    /**
     * FE buffer, default 100,000. Its ceiling of 2,000,000,000 keeps it below the largest int,
     * unlike the SE stores, which may reach 1,000,000,000,000; every FE buffer and FE rate in the
     * spec keeps the same ceiling or a lower one.
     */
    public final static ForgeConfigSpec.LongValue UNWINDER_BUFFER;
    /**
     * FE handed out a tick to all takers together, default 2,000, with 0 allowed by the range.
     */
    public final static ForgeConfigSpec.LongValue UNWINDER_PUSH_PER_TICK;
    /**
     * FE held before condensing, default 10,000,000. That is a hundred ticks of the default
     * 100,000 FE intake a tick.
     */
    public final static ForgeConfigSpec.LongValue CONDENSER_BUFFER;
    /**
     * Default 100,000 FE a tick. The transformer text divides this same figure, as a literal, by
     * price to print the SE condensed a tick when fed flat out.
     */
    public final static ForgeConfigSpec.LongValue CONDENSER_RECEIVE_PER_TICK;
    /**
     * SE held, default 10,000, range 1 to 1,000,000,000,000.
     */
    public final static ForgeConfigSpec.LongValue CONDENSER_STORE;
    /**
     * Limited by defineInList to the words in MachineNumbers.CONDENSER_STONES, default "low". It
     * is published as a plain string to MachineNumbers.condenserStone.
     */
    public final static ForgeConfigSpec.ConfigValue<String> CONDENSER_STONE;
    /**
     * An int from 1 to 64, with the default at the top of the range.
     */
    public final static ForgeConfigSpec.IntValue CONDENSER_TRAY;

    // --- The Sun Gatherer ---
    // The Sun Gatherer turns sunlight into Forge Energy.
    public final static ForgeConfigSpec.LongValue GATHERER_PER_TICK;
    /**
     * A double from 0.0 to 1.0, default 0.3. With the default 2 FE a tick, rain leaves 2 × 0.3 =
     * 0.6 FE a tick, before whatever rounding the gatherer applies.
     */
    public final static ForgeConfigSpec.DoubleValue GATHERER_RAIN_SHARE;
    /**
     * A double from 0.0 to 10.0, default 1.5. The default 2 FE a tick multiplied by 1.5 is 3 FE a
     * tick in the Sky Realm; 0.0 is allowed and zeroes the figure.
     */
    public final static ForgeConfigSpec.DoubleValue GATHERER_SKY_REALM_SHARE;
    /**
     * FE kept ready, default 100,000. At the shipped 2 FE a tick the gatherer takes 50,000 ticks
     * of noon sun to fill it.
     */
    public final static ForgeConfigSpec.LongValue GATHERER_BUFFER;
    /**
     * FE handed out a tick, default 2,000: a thousand times the shipped noon rate, so the push
     * never limits what the gatherer makes.
     */
    public final static ForgeConfigSpec.LongValue GATHERER_PUSH_PER_TICK;

    // The dark worlds: where the Void Gatherer finds the sky dark by day as
    // well as by night, by the names the game gives them.
    public final static ForgeConfigSpec.ConfigValue<List<? extends String>> DARK_WORLDS;

    // The matter lines a player adds to the Matter Decompiler's and the
    // Matter Compiler's table: one thing to a line, an item id (or a tag)
    // followed by its worth in SE and its atoms by element symbol - or "="
    // and an item, or two items "+"-ed together. A line that names no
    // element the mod knows is left out.
    public final static ForgeConfigSpec.ConfigValue<List<? extends String>> MATTER_LINES;

    // --- The Spirit Grinder ---
    // The Spirit Grinder takes ores in at the top, Forge Energy through its
    // four sides, and gives what it ground out of the bottom. The
    // cultivation mod's spirit stone ores grind as a Fortune pickaxe breaks
    // them; any other ore grinds into two of its raw material, found by the
    // ore's own tags. Rates per tick.
    public final static ForgeConfigSpec.LongValue GRINDER_BUFFER;
    /**
     * FE accepted a tick, default 400, with 0 allowed by the range.
     */
    public final static ForgeConfigSpec.LongValue GRINDER_RECEIVE_PER_TICK;
    /**
     * FE spent each grinding tick, default 20, range 0 to 1,000,000,000.
     */
    public final static ForgeConfigSpec.LongValue GRINDER_PER_TICK;
    /**
     * Ticks per ore, an int from 1 to 72,000, default 200. At 20 FE a tick the shipped grind
     * spends 200 × 20 = 4,000 FE an ore. That draws on the 40,000 FE buffer, enough for ten ores,
     * refilled at 400 FE a tick.
     */
    public final static ForgeConfigSpec.IntValue GRINDER_TICKS;
    /**
     * Limited by defineInList to MachineNumbers.GRINDER_FORTUNES, default fortune_iii, and
     * published as a string.
     */
    public final static ForgeConfigSpec.ConfigValue<String> GRINDER_SPIRIT_STONE_FORTUNE;

    // --- The Spirit Stone Generator ---
    // The Spirit Stone Generator burns spirit stones into Forge Energy:
    // stones in at the top, FE out of every other face. A spirit stone block
    // burns for ten stones of its grade. Rates per tick.
    public final static ForgeConfigSpec.LongValue GENERATOR_LOW_STONE;
    /**
     * FE made a tick while a stone burns, default 80. If a Low stone's 800 FE is paid out at this
     * rate, it burns for 800 / 80 = 10 ticks.
     */
    public final static ForgeConfigSpec.LongValue GENERATOR_PER_TICK;
    /**
     * FE kept ready, default 100,000, with a ceiling under the largest int.
     */
    public final static ForgeConfigSpec.LongValue GENERATOR_BUFFER;
    /**
     * FE handed out a tick, default 2,000: twenty-five times the 80 FE the fire makes, so a full
     * buffer drains again between stones.
     */
    public final static ForgeConfigSpec.LongValue GENERATOR_PUSH_PER_TICK;

    // --- The Qi Batteries ---
    // A Qi Battery stores Forge Energy. It takes energy in through every
    // face but its front and gives it out of its front, up to its rate
    // each tick both ways. Five grades, each holding and moving four times
    // the grade below.
    public final static ForgeConfigSpec.LongValue BATTERY_LOW_CAPACITY;
    /**
     * Defaults to 1,600 FE a tick against 1,600,000 held, so an empty Low battery fills in 1,000
     * ticks at its full rate. Every grade keeps that ratio, because both of its figures grow four
     * times a grade.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_LOW_PER_TICK;
    /**
     * Default 6,400,000, which is 4 × 1,600,000.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_MID_CAPACITY;
    /**
     * Default 6,400, which is 4 × 1,600.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_MID_PER_TICK;
    /**
     * Default 25,600,000, which is 4 × 6,400,000.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_HIGH_CAPACITY;
    public final static ForgeConfigSpec.LongValue BATTERY_HIGH_PER_TICK;
    /**
     * Default 102,400,000, which is 4 × 25,600,000.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_SUPREME_CAPACITY;
    public final static ForgeConfigSpec.LongValue BATTERY_SUPREME_PER_TICK;
    /**
     * Default 409,600,000, which is 4 × 102,400,000. This is the largest battery default, still
     * well under the 2,000,000,000 ceiling every battery figure shares; two more steps of four
     * would pass it.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_IMMORTAL_CAPACITY;
    /**
     * Default 409,600, which is 4 × 102,400, with 0 allowed by the range.
     */
    public final static ForgeConfigSpec.LongValue BATTERY_IMMORTAL_PER_TICK;

    // --- The Energy Cubes ---
    // An Energy Cube is one block that holds and moves what many Qi
    // Batteries of its grade hold and move.
    public final static ForgeConfigSpec.LongValue ENERGY_CUBE_TIMES;

    // --- The Energy Relays ---
    // An Energy Relay takes Forge Energy in through any face and hands it
    // on to whatever takes energy beside it, through every face but the one
    // it came in by. Each grade moves up to its rate each tick, and holds
    // what it moves in one tick.
    public final static ForgeConfigSpec.LongValue RELAY_LOW_PER_TICK;
    /**
     * Default 51,200, sixteen times the Low relay's 3,200. Unlike the batteries, every relay rate
     * has a floor of 1, not 0.
     */
    public final static ForgeConfigSpec.LongValue RELAY_MID_PER_TICK;
    /**
     * Default 409,600, which is 16 × 51,200.
     */
    public final static ForgeConfigSpec.LongValue RELAY_HIGH_PER_TICK;
    /**
     * Default 3,276,800, which is 16 × 409,600.
     */
    public final static ForgeConfigSpec.LongValue RELAY_SUPREME_PER_TICK;
    /**
     * Default 26,214,400, which is 16 × 3,276,800 and well inside the 2,000,000,000 ceiling.
     */
    public final static ForgeConfigSpec.LongValue RELAY_IMMORTAL_PER_TICK;

    // --- The Electric Spirit Furnace ---
    // The Electric Spirit Furnace smelts anything a furnace smelts, on
    // Forge Energy: what it smelts in at the top, what it made out of the
    // bottom, FE through its four sides.
    public final static ForgeConfigSpec.LongValue FURNACE_BUFFER;
    /**
     * FE accepted a tick, default 400, with 0 allowed by the range.
     */
    public final static ForgeConfigSpec.LongValue FURNACE_RECEIVE_PER_TICK;
    /**
     * Default 4,000 FE an item. At the default speed of 2, a 200-tick recipe takes 100 ticks, so
     * the cost spread over the smelt is 4,000 / 100 = 40 FE a tick, a tenth of the 400 FE intake.
     */
    public final static ForgeConfigSpec.LongValue FURNACE_PER_ITEM;
    /**
     * An int from 1 to 64, default 2, dividing the recipe's own time.
     */
    public final static ForgeConfigSpec.IntValue FURNACE_SPEED;

    // --- Faces ---
    // How often a face set to give items pushes finished items, in game ticks.
    public final static ForgeConfigSpec.IntValue PUSH_EVERY_TICKS;

    // --- The formations ---
    // Eight Qi Batteries of one grade set in a cube two blocks on a side
    // merge into a Grand Qi Battery; what it moves per tick is set here.
    public final static ForgeConfigSpec.LongValue GRAND_BATTERY_LOW_PER_TICK;
    /**
     * Default 25,600, four times the Mid battery's 6,400 a tick.
     */
    public final static ForgeConfigSpec.LongValue GRAND_BATTERY_MID_PER_TICK;
    /**
     * Default 102,400, four times the High battery's 25,600.
     */
    public final static ForgeConfigSpec.LongValue GRAND_BATTERY_HIGH_PER_TICK;
    /**
     * Default 409,600, four times the Supreme battery's 102,400.
     */
    public final static ForgeConfigSpec.LongValue GRAND_BATTERY_SUPREME_PER_TICK;
    /**
     * Default 1,638,400, four times the Immortal battery's 409,600.
     */
    public final static ForgeConfigSpec.LongValue GRAND_BATTERY_IMMORTAL_PER_TICK;

    // The Qi Reservoir: what its cells hold, what its conduits move, and how
    // far its controller looks for its walls.
    public static final ForgeConfigSpec.LongValue RESERVOIR_CELL_ENERGY;
    /**
     * FE moved a tick by each conduit, default 100,000, range 0 to 2,000,000,000.
     */
    public static final ForgeConfigSpec.LongValue RESERVOIR_CONDUIT_PER_TICK;
    /**
     * An int from 20 to 200 blocks, default 100; the floor of 20 keeps any setting from shrinking
     * the search below that.
     */
    public static final ForgeConfigSpec.IntValue RESERVOIR_REACH;

    // --- The Spirit Turbine ---
    /**
     * What a mB of steam is worth, how fast it passes through vents and
     * blades, what a Qi Boiler spends to boil it, what the turbine holds,
     * and how far its valves look for its walls.
     */
    public final static ForgeConfigSpec.LongValue TURBINE_FE_PER_MB;
    /**
     * mB let out a tick by each vent, default 1,000, with a floor of 10.
     */
    public final static ForgeConfigSpec.LongValue TURBINE_VENT_FLOW;
    /**
     * FE to boil a mB, default and floor 20, against the steam's default and floor of 10. The
     * ranges set the two floors apart; they do not tie the two figures together above them.
     */
    public final static ForgeConfigSpec.LongValue BOILER_FE_PER_MB;
    /**
     * mB held for each chamber block, default 10,000, from 1,000 to 1,000,000.
     */
    public final static ForgeConfigSpec.LongValue TURBINE_STEAM_PER_BLOCK;
    /**
     * FE held for each coil, default 1,000,000, from 10,000 to 1,000,000,000.
     */
    public final static ForgeConfigSpec.LongValue TURBINE_COIL_ENERGY;
    /**
     * mB turned a tick by each blade for each block across, default 100, with a floor of 10.
     */
    public final static ForgeConfigSpec.LongValue TURBINE_BLADE_FLOW;
    /**
     * An int from 20 to 200 blocks, default 100, the same range as the reservoir's reach.
     */
    public final static ForgeConfigSpec.IntValue TURBINE_REACH;

    /**
     * What a mB of each grade of Diluted Spiritual Water is worth in a
     * Spirit Turbine, in hundredths of Spirit Steam's worth.
     */
    public final static ForgeConfigSpec.IntValue[] TURBINE_DILUTED_PERCENT =
            new ForgeConfigSpec.IntValue[6];

    // What share of its rotor a turbine turns with its throttle at half and
    // at a trickle, in hundredths.
    public final static ForgeConfigSpec.IntValue TURBINE_HALF_PERCENT;
    /**
     * Trickle defaults to 10 and half to 50, both ints from 1 to 100, so even the smallest setting
     * still turns a hundredth of the rotor.
     */
    public final static ForgeConfigSpec.IntValue TURBINE_TRICKLE_PERCENT;

    /**
     * What each block of a turbine's side past the least five adds to what
     * every mB of Diluted Spiritual Water is worth, in hundredths.
     */
    public final static ForgeConfigSpec.IntValue TURBINE_SIZE_BONUS_PERCENT;

    // --- The Spirit Fusion Reactors ---
    /**
     * How far out a Fusion Core reads the ball of its reactor, in blocks.
     */
    public final static ForgeConfigSpec.IntValue FUSION_MOST_RADIUS;

    /**
     * How many blocks of a reactor's ball its heart reads a tick.
     */
    public final static ForgeConfigSpec.IntValue BALL_READ_BLOCKS;

    /**
     * The heat a reactor's heart wants before it ignites, for every block of
     * its ball's radius.
     */
    public final static ForgeConfigSpec.IntValue IGNITION_HEAT;

    /**
     * Whether a Spirit Fusion Reactor whose Turbid Qi has nowhere to go
     * melts down and bursts, rather than quenching.
     */
    public final static ForgeConfigSpec.BooleanValue FUSION_MELTDOWNS;

    // --- The Spirit Sun Reactors ---
    /**
     * How far out a Stone Dump reads the ball of its Spirit Sun Reactor, in
     * blocks.
     */
    public final static ForgeConfigSpec.IntValue SUN_MOST_RADIUS;

    /**
     * Whether a spiritual sun strained to the end bursts in a blast, rather
     * than dying out.
     */
    public final static ForgeConfigSpec.BooleanValue SUN_BLASTS;

    /**
     * Whether a current given into a machine that takes only a lower current
     * overloads it and burns it out, rather than being refused.
     */
    public final static ForgeConfigSpec.BooleanValue SUN_OVERLOADS;

    // --- The heaven tier ---
    /**
     * The worlds in which the heaven tier's machines work, as
     * namespace:path.
     */
    public final static ForgeConfigSpec.ConfigValue<List<? extends String>> HEAVEN_WORLDS;

    // The Heavenly Condenser draws Immortal Spiritual Energy from the
    // heavens' qi; a Realm Stone in its catalyst slot multiplies the draw.
    public final static ForgeConfigSpec.LongValue HEAVENLY_CONDENSER_PER_TICK;
    /**
     * ISE held, default 100,000, range 1 to 1,000,000,000.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_CONDENSER_STORE;
    /**
     * ISE handed out a tick to all neighbours together, default 1,000, with 0 allowed by the
     * range.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_CONDENSER_PUSH_PER_TICK;
    /**
     * A multiplier from 1 to 1,000, default 10. The heaven text prints its effect on the shipped
     * 20 ISE a tick through HeavenRules.catalysed.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_CONDENSER_CATALYST;

    // The Heavenly Teleporter's prices, within a world and across worlds,
    // and what its pad holds and takes in.
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_FE_WITHIN;
    /**
     * Default 500,000, which is ten times the 50,000 FE a crossing within one world costs.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_FE_ACROSS;
    /**
     * ISE for a crossing within one world, default 1,000.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_ISE_WITHIN;
    /**
     * Default 10,000, which is ten times the within-world ISE price.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_ISE_ACROSS;
    /**
     * Default 1,000,000, twice the default across-worlds FE price of 500,000. The range's floor of
     * 1 does not hold this field at or above that price.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_FE_BUFFER;

    /**
     * FE taken in a tick, default 10,000, so an empty pad needs 100 ticks to fill its default
     * 1,000,000 buffer.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_FE_PER_TICK;
    /**
     * ISE held, default 100,000, range 1 to 1,000,000,000.
     */
    public final static ForgeConfigSpec.LongValue HEAVENLY_TELEPORTER_ISE_STORE;

    // The Star Forge: its fuel stores in ISE, its power in FE; what a
    // forging costs is the recipe's own, in the recipe's own file.
    public final static ForgeConfigSpec.LongValue STAR_FORGE_ISE_STORE;
    /**
     * FE held, default 1,000,000, with a ceiling under the largest int.
     */
    public final static ForgeConfigSpec.LongValue STAR_FORGE_FE_BUFFER;
    /**
     * FE taken in a tick, default 10,000, so an empty default buffer fills in 100 ticks.
     */
    public final static ForgeConfigSpec.LongValue STAR_FORGE_FE_PER_TICK;

    // The Celestial Array gathers FE a tick by day and ISE a second by
    // night, for every mirror with the open sky above it.
    public final static ForgeConfigSpec.LongValue CELESTIAL_FE_PER_MIRROR;
    /**
     * ISE a second for each open-sky mirror, default 10.
     */
    public final static ForgeConfigSpec.LongValue CELESTIAL_ISE_PER_MIRROR;
    /**
     * FE held by the focus, default 1,000,000.
     */
    public final static ForgeConfigSpec.LongValue CELESTIAL_FE_BUFFER;
    /**
     * ISE held by the focus, default 100,000.
     */
    public final static ForgeConfigSpec.LongValue CELESTIAL_ISE_STORE;
    /**
     * FE given out a tick, default 10,000: a hundred mirrors' worth at the default 100 FE a
     * mirror.
     */
    public final static ForgeConfigSpec.LongValue CELESTIAL_FE_PUSH_PER_TICK;
    /**
     * ISE handed on a tick, default 1,000.
     */
    public final static ForgeConfigSpec.LongValue CELESTIAL_ISE_PUSH_PER_TICK;

    // What every hundred FE one Qi Relay sends its twin loses on the way,
    // rounded up, at most ninety; what it sends a tick, and what it holds.
    public final static ForgeConfigSpec.LongValue GRID_LOSS_PERCENT;
    /**
     * A long from 0 to 90, default 10. At the default, 1,000 FE sent loses 100 and 900 arrive, and
     * the ceiling of 90 still lets at least a tenth through.
     */
    public final static ForgeConfigSpec.LongValue GRID_PER_TICK;
    /**
     * FE sent a tick, default 10,000, range 0 to 1,000,000,000.
     */
    public final static ForgeConfigSpec.LongValue GRID_BUFFER;

    /**
     * The number takeMovedDefaults compares SETTINGS_SCHEMA against and writes into it once the
     * moved defaults are taken. A file whose stored number is at or above this is left alone.
     */
    public final static int SCHEMA = 1;
    /**
     * The figure handed to condenseOneTaken as the one to move away from, beside 2000, the default
     * the spec now gives forgeEnergyToCondenseOne.
     */
    public static final long CONDENSE_ONE_BEFORE = 10_000_000L;

    /**
     * Reads every rung of a ladder in index order into a fresh array, so publish hands the
     * settling step plain longs. Each rung is read through the spec, so this only works after the
     * file is loaded.
     */
    private static long[] read(ForgeConfigSpec.LongValue[] ladder) {
        long[] out = new long[ladder.length];
        for (int i = 0; i < ladder.length; i++) out[i] = ladder[i].get();
        return out;
    }

    /**
     * A figure with grouping commas, the same in every locale.
     */
    private static String figure(long value) {
        // Locale.ROOT fixes the comma grouping, so 1000000 always prints as 1,000,000 and the
        // file's text does not change with the machine's default locale.
        return String.format(java.util.Locale.ROOT, "%,d", value);
    }

    /**
     * What the condense-one rate comes to for a file written under the
     * given schema and holding the given figure.
     */
    public static long condenseOneTaken(int schema, long held) {
        // Passes the schema and the held figure to Energies.Rules.condenseOneTaken, together with
        // CONDENSE_ONE_BEFORE and 2000. It reads no config value itself, so it can be called for
        // any schema and figure without a loaded file.
        return Energies.Rules.condenseOneTaken(schema, held, CONDENSE_ONE_BEFORE, 2000L);
    }

    /**
     * Takes the defaults changed on purpose into a file older than the
     * current schema, logs a figure it changed, and stamps the file with the
     * current schema.
     */
    public static void takeMovedDefaults() {
        // Everything inside the try reads or writes spec values. Any RuntimeException from them,
        // such as one thrown by a value read before its file is loaded, becomes the warning below
        // instead of propagating to the caller.
        try {
            int schema = SETTINGS_SCHEMA.get();
            // A file at or past SCHEMA returns at once, so repeated calls never touch a stamped
            // file. A file without the key takes the default 0 and goes on.
            if (schema >= SCHEMA) return;

            // The held figure is whatever the file has now, default or player's own; the rule
            // decides from it and the schema whether it moves.
            long held = FORGE_ENERGY_TO_CONDENSE_ONE.get();
            long taken = condenseOneTaken(schema, held);
            // Only a figure the rule actually changes is written and logged, so a value that
            // condenseOneTaken keeps is neither saved nor reported.
            if (taken != held) {
                FORGE_ENERGY_TO_CONDENSE_ONE.set(taken);
                // Saved at once, before the schema stamp, so the moved figure is on disk even if
                // stamping fails. A failure here skips the stamp, and the next call starts again
                // from the same schema.
                FORGE_ENERGY_TO_CONDENSE_ONE.save();
                TeldavoBlackTech.LOGGER.info(
                        "[{}] energy.forgeEnergyToCondenseOne was the {} FE an older release shipped; it is now {} FE an SE, as 0.1.6 ships it - stones made from power",
                        "teldavo_black_tech", held, taken);
            }

            // Stamped whether or not the figure changed, so once this succeeds the move is taken
            // at most once for the file.
            SETTINGS_SCHEMA.set(SCHEMA);
            SETTINGS_SCHEMA.save();
        } catch (RuntimeException notNow) {
            // Only the exception's text is logged. The schema stays unstamped, which leaves the
            // work to a later call.
            TeldavoBlackTech.LOGGER.warn(
                    "[{}] the changed defaults could not be taken this time: {}",
                    "teldavo_black_tech", notNow.toString());
        }
    }

    /**
     * Publishes every grade ladder and every figure of the file to the
     * machines that read them.
     */
    public static void publish() {
        // Each ladder is read rung by rung and handed, with its shipped defaults, to
        // MachineGrades.Rules.settled. Its result replaces the published ladder whole, so readers
        // never see a ladder half old and half new.
        MachineGrades.speedPercent = MachineGrades.Rules.settled(
                read(GRADE_SPEED_PERCENT), MachineGrades.DEFAULT_SPEED_PERCENT);
        MachineGrades.storePercent = MachineGrades.Rules.settled(
                read(GRADE_STORE_PERCENT), MachineGrades.DEFAULT_STORE_PERCENT);
        MachineGrades.yieldPercent = MachineGrades.Rules.settled(
                read(GRADE_YIELD_PERCENT), MachineGrades.DEFAULT_YIELD_PERCENT);

        // The trade rates are copied as they are; publish checks none of them beyond the ranges
        // the spec already keeps.
        Energies.qiPerImmortalChi = QI_PER_IMMORTAL_CHI.get();
        Energies.qiPerSpiritualEnergy = QI_PER_SPIRITUAL_ENERGY.get();
        Energies.forgeEnergyPerSpiritualEnergy = FORGE_ENERGY_PER_SPIRITUAL_ENERGY.get();
        Energies.forgeEnergyToCondenseOne = FORGE_ENERGY_TO_CONDENSE_ONE.get();
        Energies.immortalChiPerIse = IMMORTAL_CHI_PER_ISE.get();
        Energies.isePerImmortalStone = ISE_PER_IMMORTAL_STONE.get();
        Energies.joulesPerHundredFe = JOULES_PER_HUNDRED_FE.get();

        // Machine figures are copied one for one, longs to longs, ints to ints, doubles and
        // booleans as they are, in the order the spec defines them.
        MachineNumbers.unwinderStore = UNWINDER_STORE.get();
        MachineNumbers.unwinderPerTick = UNWINDER_PER_TICK.get();
        MachineNumbers.unwinderBuffer = UNWINDER_BUFFER.get();
        MachineNumbers.unwinderPushPerTick = UNWINDER_PUSH_PER_TICK.get();
        MachineNumbers.condenserBuffer = CONDENSER_BUFFER.get();
        MachineNumbers.condenserReceivePerTick = CONDENSER_RECEIVE_PER_TICK.get();
        MachineNumbers.condenserStore = CONDENSER_STORE.get();
        MachineNumbers.condenserStone = CONDENSER_STONE.get();
        MachineNumbers.condenserTray = CONDENSER_TRAY.get();
        MachineNumbers.gathererPerTick = GATHERER_PER_TICK.get();
        MachineNumbers.gathererRainShare = GATHERER_RAIN_SHARE.get();
        MachineNumbers.gathererSkyRealmShare = GATHERER_SKY_REALM_SHARE.get();
        MachineNumbers.gathererBuffer = GATHERER_BUFFER.get();
        MachineNumbers.gathererPushPerTick = GATHERER_PUSH_PER_TICK.get();
        MachineNumbers.grinderBuffer = GRINDER_BUFFER.get();
        MachineNumbers.grinderReceivePerTick = GRINDER_RECEIVE_PER_TICK.get();
        MachineNumbers.grinderPerTick = GRINDER_PER_TICK.get();
        MachineNumbers.grinderTicks = GRINDER_TICKS.get();
        MachineNumbers.grinderSpiritStoneFortune = GRINDER_SPIRIT_STONE_FORTUNE.get();
        MachineNumbers.generatorLowStone = GENERATOR_LOW_STONE.get();
        MachineNumbers.generatorPerTick = GENERATOR_PER_TICK.get();
        MachineNumbers.generatorBuffer = GENERATOR_BUFFER.get();
        MachineNumbers.generatorPushPerTick = GENERATOR_PUSH_PER_TICK.get();
        MachineNumbers.batteryLowCapacity = BATTERY_LOW_CAPACITY.get();
        MachineNumbers.batteryLowPerTick = BATTERY_LOW_PER_TICK.get();
        MachineNumbers.batteryMidCapacity = BATTERY_MID_CAPACITY.get();
        MachineNumbers.batteryMidPerTick = BATTERY_MID_PER_TICK.get();
        MachineNumbers.batteryHighCapacity = BATTERY_HIGH_CAPACITY.get();
        MachineNumbers.batteryHighPerTick = BATTERY_HIGH_PER_TICK.get();
        MachineNumbers.batterySupremeCapacity = BATTERY_SUPREME_CAPACITY.get();
        MachineNumbers.batterySupremePerTick = BATTERY_SUPREME_PER_TICK.get();
        MachineNumbers.batteryImmortalCapacity = BATTERY_IMMORTAL_CAPACITY.get();
        MachineNumbers.batteryImmortalPerTick = BATTERY_IMMORTAL_PER_TICK.get();
        MachineNumbers.energyCubeTimes = ENERGY_CUBE_TIMES.get();
        MachineNumbers.relayLowPerTick = RELAY_LOW_PER_TICK.get();
        MachineNumbers.relayMidPerTick = RELAY_MID_PER_TICK.get();
        MachineNumbers.relayHighPerTick = RELAY_HIGH_PER_TICK.get();
        MachineNumbers.relaySupremePerTick = RELAY_SUPREME_PER_TICK.get();
        MachineNumbers.relayImmortalPerTick = RELAY_IMMORTAL_PER_TICK.get();
        MachineNumbers.furnaceBuffer = FURNACE_BUFFER.get();
        MachineNumbers.furnaceReceivePerTick = FURNACE_RECEIVE_PER_TICK.get();
        MachineNumbers.furnacePerItem = FURNACE_PER_ITEM.get();
        MachineNumbers.furnaceSpeed = FURNACE_SPEED.get();
        MachineNumbers.pushEveryTicks = PUSH_EVERY_TICKS.get();
        MachineNumbers.grandBatteryLowPerTick = GRAND_BATTERY_LOW_PER_TICK.get();
        MachineNumbers.grandBatteryMidPerTick = GRAND_BATTERY_MID_PER_TICK.get();
        MachineNumbers.grandBatteryHighPerTick = GRAND_BATTERY_HIGH_PER_TICK.get();
        MachineNumbers.grandBatterySupremePerTick = GRAND_BATTERY_SUPREME_PER_TICK.get();
        MachineNumbers.grandBatteryImmortalPerTick = GRAND_BATTERY_IMMORTAL_PER_TICK.get();
        MachineNumbers.reservoirCellEnergy = RESERVOIR_CELL_ENERGY.get();
        MachineNumbers.reservoirConduitPerTick = RESERVOIR_CONDUIT_PER_TICK.get();
        MachineNumbers.reservoirReach = RESERVOIR_REACH.get();
        MachineNumbers.turbineFePerMb = TURBINE_FE_PER_MB.get();
        MachineNumbers.turbineVentFlow = TURBINE_VENT_FLOW.get();
        MachineNumbers.boilerFePerMb = BOILER_FE_PER_MB.get();
        MachineNumbers.turbineSteamPerBlock = TURBINE_STEAM_PER_BLOCK.get();
        MachineNumbers.turbineCoilEnergy = TURBINE_COIL_ENERGY.get();
        MachineNumbers.turbineBladeFlow = TURBINE_BLADE_FLOW.get();
        MachineNumbers.turbineReach = TURBINE_REACH.get();
        // A fresh array on each call, so a machine still holding the last published array keeps a
        // whole set of old figures. Its six entries match the six diluted grades the spec defines.
        int[] diluted = new int[6];
        for (int grade = 0; grade < diluted.length; grade++) diluted[grade] = TURBINE_DILUTED_PERCENT[grade].get();
        MachineNumbers.turbineDilutedPercent = diluted;
        MachineNumbers.turbineHalfPercent = TURBINE_HALF_PERCENT.get();
        MachineNumbers.turbineTricklePercent = TURBINE_TRICKLE_PERCENT.get();
        MachineNumbers.turbineSizeBonusPercent = TURBINE_SIZE_BONUS_PERCENT.get();
        MachineNumbers.fusionMostRadius = FUSION_MOST_RADIUS.get();
        MachineNumbers.ballReadBlocks = BALL_READ_BLOCKS.get();
        MachineNumbers.ignitionHeat = IGNITION_HEAT.get();
        MachineNumbers.fusionMeltdowns = FUSION_MELTDOWNS.get();
        MachineNumbers.sunMostRadius = SUN_MOST_RADIUS.get();
        MachineNumbers.sunBlasts = SUN_BLASTS.get();
        MachineNumbers.sunOverloads = SUN_OVERLOADS.get();
        // Both world lists go through HeavenTier.worlds and are then copied with List.copyOf,
        // which gives an unmodifiable list and throws on a null element. The raw strings from the
        // file are what is passed in; only a trimmed, lower-cased copy of each was checked by the
        // spec.
        HeavenTier.worlds = List.copyOf(HeavenTier.worlds(HEAVEN_WORLDS.get()));
        // The dark worlds are parsed by the heaven tier's own name rule but published to
        // MachineNumbers, not HeavenTier.
        MachineNumbers.darkWorlds = List.copyOf(HeavenTier.worlds(DARK_WORLDS.get()));

        // Heaven-tier figures land in HeavenRules under shorter names than the spec's: the Star
        // Forge's as forge, the Celestial Array's as array, the Qi Relay's as grid.
        HeavenRules.condenserPerTick = HEAVENLY_CONDENSER_PER_TICK.get();
        HeavenRules.condenserStore = HEAVENLY_CONDENSER_STORE.get();
        HeavenRules.condenserPushPerTick = HEAVENLY_CONDENSER_PUSH_PER_TICK.get();
        HeavenRules.condenserCatalyst = HEAVENLY_CONDENSER_CATALYST.get();
        HeavenRules.teleporterFeWithin = HEAVENLY_TELEPORTER_FE_WITHIN.get();
        HeavenRules.teleporterFeAcross = HEAVENLY_TELEPORTER_FE_ACROSS.get();
        HeavenRules.teleporterIseWithin = HEAVENLY_TELEPORTER_ISE_WITHIN.get();
        HeavenRules.teleporterIseAcross = HEAVENLY_TELEPORTER_ISE_ACROSS.get();
        HeavenRules.teleporterFeBuffer = HEAVENLY_TELEPORTER_FE_BUFFER.get();
        HeavenRules.teleporterFePerTick = HEAVENLY_TELEPORTER_FE_PER_TICK.get();
        HeavenRules.teleporterIseStore = HEAVENLY_TELEPORTER_ISE_STORE.get();
        HeavenRules.forgeIseStore = STAR_FORGE_ISE_STORE.get();
        HeavenRules.forgeFeBuffer = STAR_FORGE_FE_BUFFER.get();
        HeavenRules.forgeFePerTick = STAR_FORGE_FE_PER_TICK.get();
        HeavenRules.arrayFePerMirror = CELESTIAL_FE_PER_MIRROR.get();
        HeavenRules.arrayIsePerMirror = CELESTIAL_ISE_PER_MIRROR.get();
        HeavenRules.arrayFeBuffer = CELESTIAL_FE_BUFFER.get();
        HeavenRules.arrayIseStore = CELESTIAL_ISE_STORE.get();
        HeavenRules.arrayFePushPerTick = CELESTIAL_FE_PUSH_PER_TICK.get();
        HeavenRules.arrayIsePushPerTick = CELESTIAL_ISE_PUSH_PER_TICK.get();
        HeavenRules.gridLossPercent = GRID_LOSS_PERCENT.get();
        HeavenRules.gridPerTick = GRID_PER_TICK.get();
        HeavenRules.gridBuffer = GRID_BUFFER.get();
        // Published last, as an unmodifiable copy. Every line that passed the spec's validator had
        // MatterRules.line return a non-null result for it.
        MatterRules.extraLines = List.copyOf(MATTER_LINES.get());
    }

    static {
        // The shipped rates the file's comments are worked out from.
        long fePerSe = 100L;
        // price stands for forgeEnergyToCondenseOne's shipped 2,000 and fePerSe for the shipped
        // 100. These locals feed only the file's text, so price / fePerSe prints as 2,000 / 100 =
        // 20; the defined defaults are separate literals.
        long price = 2000L;
        // unwound is what Energies.Rules.forgeEnergyOf gives for the Unwinder's 10 SE a tick at
        // fePerSe. The buffer and push texts divide by it, so it has to be nonzero or the static
        // block throws while the class loads.
        long unwound = Energies.Rules.forgeEnergyOf(10L, fePerSe);
        // sunDay is what MachineRules.clearDayGathered gives for the gatherer's 2 FE a tick. The
        // gatherer text divides price by it, holding both the divisor and the result at no less
        // than 1.
        long sunDay = MachineRules.clearDayGathered(2L);

        // Opens the energy section, whose keys sit at energy.*. Its header prints 1,000 qi, 100 FE
        // and 100,000 ISE from literals, and the 20 times from price / fePerSe.
        BUILDER.comment(
                "",
                "  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~  THE CURRENTS  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
                "",
                "        qi  >>  SE  >>  FE                Immortal Chi  >>  ISE",
                "        the carp below the Dragon Gate    the dragon that leapt it",
                "",
                "  Qi is the cultivation mod's own measure. Immortal Chi is what an Immortal",
                "  Spirit Stone holds, the grade above Supreme: " + figure(1000L)
                        + " qi, as it ships.",
                "  Spiritual Energy (SE) is the mortal current, what Black Tech's own machines",
                "  run on - qi condensed into something a wire can carry. Forge Energy (FE) is",
                "  what every other machine mod runs on. Immortal Spiritual Energy (ISE) is",
                "  the immortal current above SE, Immortal Chi condensed the same way. It and",
                "  the Immortal Spirit Stone come with Realm Expansion's leveled stones, and",
                "  the Immortal Transformer with them; Black Tech's heaven tier makes and spends it.",
                "",
                "  The six rates below set how the currents trade. As they ship: " + figure(fePerSe) + " FE",
                "  out of one SE; " + figure(price)
                        + " FE to condense one SE back, " + figure(price / fePerSe)
                        + " times the unwinding",
                "  rate, so power is the road to spiritual machinery and to the Condenser's",
                "  own stones, and never a free one; " + figure(100_000L)
                        + " ISE to a fully condensed Immortal Spirit Stone.",
                "  Each is one for one or a round figure ending in a zero, so it divides and",
                "  scales cleanly; keep yours so, and every figure worked out from it - what",
                "  a stone is worth, what a machine makes a tick - stays round as well.",
                "").push("energy");

        // Each defineInRange call takes the key, the default, the least value and the greatest
        // value; a long default gives a LongValue, an int default an IntValue.
        QI_PER_IMMORTAL_CHI = BUILDER
                .comment("How much qi one Immortal Chi is worth - the Immortal Spirit Stone's unit.")
                .defineInRange("qiPerImmortalChi",
                        1000L, 1L, 1_000_000L);
        QI_PER_SPIRITUAL_ENERGY = BUILDER
                .comment("How much qi it takes to condense one Spiritual Energy (SE).")
                .defineInRange("qiPerSpiritualEnergy",
                        1L, 1L, 1_000_000L);
        // The 100 default here and fePerSe above have to agree for the header's 100 FE and 20
        // times to describe the shipped file.
        FORGE_ENERGY_PER_SPIRITUAL_ENERGY = BUILDER.comment(
                "How much Forge Energy (FE) one SE unwinds into, feeding other mods' machines. Every",
                "figure that follows from it follows by itself: what a stone is worth in FE, what the",
                "Unwinder makes a tick.")
                .defineInRange("forgeEnergyPerSpiritualEnergy",
                        100L, 1L, 1_000_000_000L);
        // The text prints price / fePerSe = 20 as the shipped multiple of the unwinding rate; the
        // range allows 1, far below the rate it is compared with.
        FORGE_ENERGY_TO_CONDENSE_ONE = BUILDER.comment(
                "How much FE it takes to condense one SE - the road from power to spiritual energy",
                "and to the Condenser's own stones. Keep it well above the rate above - "
                        + figure(price / fePerSe) + " times it,",
                "as it ships - or a loop of the two machines makes energy from nothing.")
                .defineInRange("forgeEnergyToCondenseOne",
                        2000L, 1L, 1_000_000_000_000L);
        IMMORTAL_CHI_PER_ISE = BUILDER.comment(
                "How much Immortal Chi it takes to condense one Immortal Spiritual Energy (ISE), the",
                "immortal current above SE - as one qi condenses into one SE.")
                .defineInRange("immortalChiPerImmortalSpiritualEnergy",
                        1L, 1L, 1_000_000L);
        ISE_PER_IMMORTAL_STONE = BUILDER.comment(
                "How much ISE a fully condensed Immortal Spirit Stone holds - what it takes to make one.",
                "A round figure divides cleanly into halves, tenths and hundredths of a stone.")
                .defineInRange("immortalSpiritualEnergyPerImmortalStone",
                        100_000L, 1L, 1_000_000_000L);
        JOULES_PER_HUNDRED_FE = BUILDER.comment(
                "How many joules " + figure(100L) + " Forge Energy are counted as: the joule as Mekanism",
                "measures power, " + figure(250L)
                        + " to " + figure(100L) + " FE as it ships. A Joule Cell holds joules and trades them as FE.")
                .defineInRange("joulesPerHundredForgeEnergy",
                        250L, 1L, 1_000_000L);
        // Closes energy. Every section pushed in this block is popped before the next is opened,
        // so all keys sit one level below the top.
        BUILDER.pop();

        // Opens transformers. The ternary takes its first branch as shipped, since 100,000 ≥
        // 2,000: 100,000 / 2,000 = 50 SE a tick. A price of 250,000 would take the second and
        // print one SE every 2 ticks, the integer division dropping the half.
        BUILDER.comment("",
                "  THE TRANSFORMERS",
                "",
                "  The Unwinder takes spirit stones in at the top and gives Forge Energy out",
                "  of its sides and bottom. The Condenser takes Forge Energy in through its",
                "  sides and top, condenses it into Spiritual Energy at the rate above, and",
                "  crystallises its own Condensed Spirit Stones into the tray at its bottom.",
                "  Stores are in SE, buffers in FE, rates per tick (twenty ticks to a second).",
                "",
                "  As they ship, the Unwinder turns " + figure(10L)
                        + " SE a tick into " + figure(unwound)
                        + " FE, and the",
                "  Condenser takes " + figure(100_000L)
                        + " FE a tick: " + (100_000L >= price
                        ? figure(100_000L / price) + " SE a tick"
                        : "one SE every " + figure(price / 100_000L) + " ticks")
                        + " when fed flat out.",
                "",
                "  Try it: set an Unwinder down, drop a Low spirit stone in at its top - by",
                "  hand through its window, or from a hopper above it - and lay a Qi Battery",
                "  or any mod's cable against a side. Sneak and right-click it with an empty",
                "  hand to read what it holds. To make stones from power, feed FE into a Condenser's",
                "  sides and top, and take its Condensed Spirit Stones from the bottom with a",
                "  hopper, or sneak and right-click it with an empty hand.",
                "").push("transformers");

        // SE held, default 100,000, range 1 to 1,000,000,000,000.
        UNWINDER_STORE = BUILDER
                .comment("How much SE the Unwinder holds. A stone is only taken when the whole of it fits.")
                .defineInRange("unwinderSpiritualEnergyStore",
                        100_000L, 1L, 1_000_000_000_000L);
        UNWINDER_PER_TICK = BUILDER
                .comment("How many SE the Unwinder unwinds into FE each tick.")
                .defineInRange("unwinderSpiritualEnergyPerTick",
                        10L, 0L, 1_000_000_000L);
        // 100,000 / unwound is integer division. If unwound were 1,000 the text would read 100
        // ticks; any unwound above 100,000 would print 0.
        UNWINDER_BUFFER = BUILDER.comment(
                "How much FE the Unwinder keeps ready for the machines beside it. As it ships, "
                        + figure(100_000L / unwound)
                        + " ticks",
                "of what it unwinds - enough to ride out a cable that stops taking for a moment.")
                .defineInRange("unwinderForgeEnergyBuffer",
                        100_000L, 1L, 2_000_000_000L);
        // The text's multiple is 2,000 / unwound, by integer division as well, with 0 allowed as
        // the rate.
        UNWINDER_PUSH_PER_TICK = BUILDER.comment(
                "How much FE the Unwinder hands out each tick, to every taker together. As it ships, "
                        + figure(2000L / unwound)
                        + " times",
                "what it unwinds a tick, so a buffer that filled while its takers were full drains again.")
                .defineInRange("unwinderForgeEnergyPerTick",
                        2000L, 0L, 2_000_000_000L);
        CONDENSER_BUFFER = BUILDER
                .comment("How much FE the Condenser holds before it has condensed it.")
                .defineInRange("condenserForgeEnergyBuffer",
                        10_000_000L, 1L, 2_000_000_000L);
        CONDENSER_RECEIVE_PER_TICK = BUILDER
                .comment("How much FE the Condenser accepts each tick, from every giver together.")
                .defineInRange("condenserForgeEnergyPerTick",
                        100_000L, 0L, 2_000_000_000L);
        CONDENSER_STORE = BUILDER
                .comment("How much SE the Condenser holds.")
                .defineInRange("condenserSpiritualEnergyStore",
                        10_000L, 1L, 1_000_000_000_000L);
        // defineInList keeps the value among MachineNumbers.CONDENSER_STONES, and the text says
        // any other word goes back to "low".
        CONDENSER_STONE = BUILDER.comment(
                "Which spirit stone a Condenser starts on, until its window chooses another:",
                "low, mid, high or supreme - or none, to keep the SE for machines that read it.",
                "Each Condenser condenses no higher than its grade reaches - Low the Low stone alone, each grade one more.",
                "Any other word goes back to low when the file loads.")
                .defineInList("condenserStone", "low", MachineNumbers.CONDENSER_STONES);
        CONDENSER_TRAY = BUILDER
                .comment("How many stones the Condenser's tray holds before it stops.")
                .defineInRange("condenserTray", 64, 1, 64);
        BUILDER.pop();

        // Opens gatherer. The inner Math.max keeps the division from taking a zero sunDay, and the
        // outer one keeps the printed count of days at least 1: were sunDay 5,000, 2,000 / 5,000
        // would give 0 and print as 1.
        BUILDER.comment("",
                "  THE SUN GATHERER",
                "",
                "  The Sun Gatherer turns sunlight into Forge Energy while the open sky is",
                "  right above it. It reads the sun as a daylight detector does: the full",
                "  rate at noon, less as the sun stands lower, nothing at night. Rain keeps",
                "  a share of it; the Sky Realm, with nothing above the islands, gives more.",
                "  It hands its FE out of every face but the top. Rates per tick.",
                "",
                "  As it ships it gathers " + figure(2L)
                        + " FE a tick at noon - a tenth of",
                "  what the first solar panel of the common power mods makes, on purpose:",
                "  sunlight is the slowest road to power here, enough to keep a first battery",
                "  topped up, never a workshop. A clear day comes to " + figure(sunDay)
                        + " FE, and the",
                "  Condenser wants " + figure(Math.max(1L,
                        price / Math.max(1L, sunDay)))
                        + " such days for a single SE.",
                "").push("gatherer");

        // The 2 in the text is a literal equal to the default, not the value the file holds.
        GATHERER_PER_TICK = BUILDER
                .comment("How much FE the Sun Gatherer gathers each tick at noon in a clear sky. As it ships, "
                        + figure(2L) + ".")
                .defineInRange("gathererForgeEnergyPerTick",
                        2L, 0L, 1_000_000L);
        GATHERER_RAIN_SHARE = BUILDER
                .comment("The share of that it keeps while it rains: 0.3 is three tenths.")
                .defineInRange("gathererRainShare",
                        0.3, 0.0, 1.0);
        GATHERER_SKY_REALM_SHARE = BUILDER
                .comment("What its gathering is multiplied by in the Sky Realm, where nothing is above the islands.")
                .defineInRange("gathererSkyRealmShare",
                        1.5, 0.0, 10.0);
        GATHERER_BUFFER = BUILDER
                .comment("How much FE the Sun Gatherer keeps ready for the machines beside it.")
                .defineInRange("gathererForgeEnergyBuffer",
                        100_000L, 1L, 2_000_000_000L);
        GATHERER_PUSH_PER_TICK = BUILDER
                .comment("How much FE the Sun Gatherer hands out each tick, to every taker together.")
                .defineInRange("gathererForgeEnergyOutPerTick",
                        2000L, 0L, 2_000_000_000L);
        // Each entry has to be a String whose trimmed, lower-cased form HeavenTier.validName
        // accepts; anything else fails the check. The default comes lazily from
        // MachineNumbers.DEFAULT_DARK_WORLDS, and an empty list is allowed.
        DARK_WORLDS = BUILDER.comment(
                "The dark worlds, by the names the game knows them by, as namespace:path: where the Void Gatherer -",
                "the Sun Gatherer's dark twin, which binds " + figure(100_000_000L)
                        + " SE into one Dark Matter under",
                "a dark sky - finds the sky dark by day as well as by night. As it ships, Realm Expansion's void",
                "between worlds, its Spirit Moon, its Asteroid Belt and its Comet. Everywhere else it works at night, when the sky reads "
                        + figure(4L) + " or less of " + figure(15L) + ",",
                "and in any world the game gives no sky light. A name that could be no world's is left out.")
                .defineListAllowEmpty(List.of("darkWorlds"), () -> MachineNumbers.DEFAULT_DARK_WORLDS,
                        entry -> entry instanceof String name
                                && HeavenTier.validName(name.trim().toLowerCase(java.util.Locale.ROOT)));
        BUILDER.pop();

        // Opens grinder; the text's Fortune III limit is the player's guide to
        // grinderSpiritStoneFortune below.
        BUILDER.comment("",
                "  THE SPIRIT GRINDER",
                "",
                "  The Spirit Grinder takes ores in at the top, Forge Energy through its four",
                "  sides, and gives what it ground out of its bottom. The cultivation mod's",
                "  spirit stone ores grind as a Fortune pickaxe breaks them - never more than a",
                "  Fortune III pickaxe gives on average, whatever is written below. Any other",
                "  ore grinds into two of its raw material, found by the ore's own tags.",
                "  Rates per tick.",
                "").push("grinder");

        // FE held, default 40,000: ten ores at the shipped 4,000 FE an ore.
        GRINDER_BUFFER = BUILDER
                .comment("How much FE the Spirit Grinder holds.")
                .defineInRange("grinderForgeEnergyBuffer",
                        40_000L, 1L, 2_000_000_000L);
        GRINDER_RECEIVE_PER_TICK = BUILDER
                .comment("How much FE the Spirit Grinder accepts each tick, from every giver together.")
                .defineInRange("grinderForgeEnergyInPerTick",
                        400L, 0L, 2_000_000_000L);
        GRINDER_PER_TICK = BUILDER
                .comment("How much FE the Spirit Grinder spends each tick it grinds. Without it, it waits.")
                .defineInRange("grinderForgeEnergyPerTick",
                        20L, 0L, 1_000_000_000L);
        GRINDER_TICKS = BUILDER
                .comment("How many ticks one ore takes to grind.")
                .defineInRange("grinderTicksPerOre", 200, 1, 72_000);
        // The default fortune_iii is also the highest word the text allows.
        GRINDER_SPIRIT_STONE_FORTUNE = BUILDER.comment(
                "The Fortune a spirit stone ore is ground with: none, fortune_i, fortune_ii or fortune_iii.",
                "Fortune III is the most there is - a grinder is never better than the best pickaxe.",
                "Any other word goes back to fortune_iii when the file loads.")
                .defineInList("grinderSpiritStoneFortune", "fortune_iii",
                        MachineNumbers.GRINDER_FORTUNES);
        BUILDER.pop();

        // Opens generator. The ten, hundred and thousand-fold grades in its text are words, not
        // figures worked out from the values below.
        BUILDER.comment("",
                "  THE SPIRIT STONE GENERATOR",
                "",
                "  The Spirit Stone Generator burns spirit stones into Forge Energy: stones in",
                "  at the top, FE out of every other face. A Low-grade stone burns for the",
                "  amount below; every higher grade for as much more as the qi it holds - a",
                "  Mid stone ten times as much, a High stone a hundred, a Supreme stone a",
                "  thousand. A spirit stone block burns for ten stones of its grade.",
                "  Rates per tick.",
                "").push("generator");

        // Default 800 FE, range 0 to 1,000,000,000; the text asks that it stay below what the
        // Unwinder makes of the same stone.
        GENERATOR_LOW_STONE = BUILDER.comment(
                "How much FE a Low-grade Spirit Stone burns for. Keep it below what the Unwinder makes",
                "of the same stone, or the Unwinder is left with nothing to offer.")
                .defineInRange("generatorLowStoneForgeEnergy",
                        800L, 0L, 1_000_000_000L);
        GENERATOR_PER_TICK = BUILDER
                .comment("How much FE the fire makes each tick while a stone burns.")
                .defineInRange("generatorForgeEnergyPerTick",
                        80L, 0L, 2_000_000_000L);
        GENERATOR_BUFFER = BUILDER
                .comment("How much FE the Spirit Stone Generator keeps ready for the machines beside it.")
                .defineInRange("generatorForgeEnergyBuffer",
                        100_000L, 1L, 2_000_000_000L);
        GENERATOR_PUSH_PER_TICK = BUILDER
                .comment("How much FE the Spirit Stone Generator hands out each tick, to every taker together.")
                .defineInRange("generatorForgeEnergyOutPerTick",
                        2000L, 0L, 2_000_000_000L);
        BUILDER.pop();

        // Opens battery. Its header's fourfold rule is kept only by the literal defaults below,
        // not enforced between the grades.
        BUILDER.comment("",
                "  THE QI BATTERIES",
                "",
                "  A Qi Battery stores Forge Energy. It takes energy in through every face but",
                "  its front and gives it out of its front alone, up to its rate each tick both",
                "  ways. Broken, it keeps its charge, and its tooltip says how much. Five",
                "  grades, one for every grade of spirit stone - Low, Mid, High, Supreme and",
                "  Immortal - each holding and moving four times the grade below.",
                "").push("battery");

        // FE held, default 1,600,000, range 1 to 2,000,000,000.
        BATTERY_LOW_CAPACITY = BUILDER
                .comment("How much FE a Low-grade Qi Battery holds.")
                .defineInRange("batteryLowCapacity",
                        1_600_000L, 1L, 2_000_000_000L);
        BATTERY_LOW_PER_TICK = BUILDER
                .comment("How much FE a Low-grade Qi Battery takes in, and gives out, each tick.")
                .defineInRange("batteryLowPerTick",
                        1600L, 0L, 2_000_000_000L);
        BATTERY_MID_CAPACITY = BUILDER
                .comment("How much FE a Mid-grade Qi Battery holds.")
                .defineInRange("batteryMidCapacity",
                        6_400_000L, 1L, 2_000_000_000L);
        BATTERY_MID_PER_TICK = BUILDER
                .comment("How much FE a Mid-grade Qi Battery takes in, and gives out, each tick.")
                .defineInRange("batteryMidPerTick",
                        6400L, 0L, 2_000_000_000L);
        BATTERY_HIGH_CAPACITY = BUILDER
                .comment("How much FE a High-grade Qi Battery holds.")
                .defineInRange("batteryHighCapacity",
                        25_600_000L, 1L, 2_000_000_000L);
        BATTERY_HIGH_PER_TICK = BUILDER
                .comment("How much FE a High-grade Qi Battery takes in, and gives out, each tick.")
                .defineInRange("batteryHighPerTick",
                        25_600L, 0L, 2_000_000_000L);
        BATTERY_SUPREME_CAPACITY = BUILDER
                .comment("How much FE a Supreme-grade Qi Battery holds.")
                .defineInRange("batterySupremeCapacity",
                        102_400_000L, 1L, 2_000_000_000L);
        BATTERY_SUPREME_PER_TICK = BUILDER
                .comment("How much FE a Supreme-grade Qi Battery takes in, and gives out, each tick.")
                .defineInRange("batterySupremePerTick",
                        102_400L, 0L, 2_000_000_000L);
        BATTERY_IMMORTAL_CAPACITY = BUILDER
                .comment("How much FE an Immortal-grade Qi Battery holds.")
                .defineInRange("batteryImmortalCapacity",
                        409_600_000L, 1L, 2_000_000_000L);
        BATTERY_IMMORTAL_PER_TICK = BUILDER
                .comment("How much FE an Immortal-grade Qi Battery takes in, and gives out, each tick.")
                .defineInRange("batteryImmortalPerTick",
                        409_600L, 0L, 2_000_000_000L);
        BUILDER.pop();

        // Opens cube. Its single setting scales every grade's battery figures, with no figures of
        // its own for each grade.
        BUILDER.comment("",
                "  THE ENERGY CUBES",
                "",
                "  An Energy Cube is one block that holds what many Qi Batteries of its grade",
                "  hold, and moves what they move, through every face as its window sets them:",
                "  in through every face but its front, and out of its front, as it ships. Set",
                "  side by side, cubes of a grade bank as one. Broken, it keeps its charge. Five grades, as the",
                "  batteries have them; each takes four batteries of its own grade, and a",
                "  Casing Core made of eight more, to make.",
                "").push("cube");

        // The 16,000,000 and 16,000 in the text are literals, ten times the Low battery's shipped
        // 1,600,000 and 1,600. Changing either default leaves this text unchanged.
        ENERGY_CUBE_TIMES = BUILDER.comment(
                "How many Qi Batteries of its grade one Energy Cube holds and moves the worth of. As it ships,",
                "ten: a Low-grade cube holds " + figure(16_000_000L)
                        + " FE and moves " + figure(16_000L)
                        + " FE a tick. It may be set as low as one -",
                "a cube no larger than a battery - and a round figure keeps every cube's numbers round.")
                .defineInRange("energyCubeTimesBattery",
                        10L, 1L, 1000L);
        BUILDER.pop();

        // Opens relay, whose five rates below hold sixteen times the grade before as shipped.
        BUILDER.comment("",
                "  THE ENERGY RELAYS",
                "",
                "  An Energy Relay takes Forge Energy in through any face and hands it on to",
                "  whatever takes energy beside it, through every face but the one it came in",
                "  by - so two relays side by side never hand the same energy back and forth.",
                "  Each grade moves up to its rate each tick, in and out, and holds what it",
                "  moves in one tick. Five grades: Low, Mid, High, Supreme and Immortal.",
                "").push("relay");

        // Default 3,200 FE a tick, which is also the relay's store by the section's text.
        RELAY_LOW_PER_TICK = BUILDER
                .comment("How much FE a Low-grade Energy Relay takes in, and hands on, each tick - and holds.")
                .defineInRange("relayLowPerTick",
                        3200L, 1L, 2_000_000_000L);
        RELAY_MID_PER_TICK = BUILDER
                .comment("How much FE a Mid-grade Energy Relay takes in, and hands on, each tick - and holds.")
                .defineInRange("relayMidPerTick",
                        51_200L, 1L, 2_000_000_000L);
        RELAY_HIGH_PER_TICK = BUILDER
                .comment("How much FE a High-grade Energy Relay takes in, and hands on, each tick - and holds.")
                .defineInRange("relayHighPerTick",
                        409_600L, 1L, 2_000_000_000L);
        RELAY_SUPREME_PER_TICK = BUILDER
                .comment("How much FE a Supreme Energy Relay takes in, and hands on, each tick - and holds.")
                .defineInRange("relaySupremePerTick",
                        3_276_800L, 1L, 2_000_000_000L);
        RELAY_IMMORTAL_PER_TICK = BUILDER
                .comment("How much FE an Immortal Energy Relay takes in, and hands on, each tick - and holds.")
                .defineInRange("relayImmortalPerTick",
                        26_214_400L, 1L, 2_000_000_000L);
        BUILDER.pop();

        // Opens furnace; its speed divides the recipe's time and its per-item cost spreads over
        // the smelt.
        BUILDER.comment("",
                "  THE ELECTRIC SPIRIT FURNACE",
                "",
                "  The Electric Spirit Furnace smelts anything a furnace smelts, on Forge",
                "  Energy: what it smelts in at the top, what it made out of the bottom, FE",
                "  through its four sides. It takes the recipe's own time over its speed, and",
                "  spreads the energy for an item over the smelt. It gives no experience.",
                "").push("furnace");

        // FE held, default 40,000: ten items at the default 4,000 FE an item.
        FURNACE_BUFFER = BUILDER
                .comment("How much FE the Electric Spirit Furnace holds.")
                .defineInRange("furnaceForgeEnergyBuffer",
                        40_000L, 1L, 2_000_000_000L);
        FURNACE_RECEIVE_PER_TICK = BUILDER
                .comment("How much FE the Electric Spirit Furnace accepts each tick, from every giver together.")
                .defineInRange("furnaceForgeEnergyInPerTick",
                        400L, 0L, 2_000_000_000L);
        // A per-tick share of 40 FE at the shipped speed; 0 makes smelting cost nothing.
        FURNACE_PER_ITEM = BUILDER.comment(
                "How much FE one item costs to smelt, spread evenly over the smelt. Without the share for a",
                "tick in its buffer, it waits.")
                .defineInRange("furnaceForgeEnergyPerItem",
                        4000L, 0L, 1_000_000_000L);
        // The text's hundred and two hundred ticks correspond to the default 2.
        FURNACE_SPEED = BUILDER
                .comment("How many times faster than a furnace it smelts: 2 takes a hundred ticks over what a furnace",
                        "takes two hundred.")
                .defineInRange("furnaceSpeed", 2, 1, 64);
        BUILDER.pop();

        // Opens faces; only the item push interval is set here, energy pushing using each
        // machine's own rate.
        BUILDER.comment("",
                "  THE FACES",
                "",
                "  Every machine's six faces are set in its window, items and energy apart:",
                "  a face takes a kind in, gives it out, or neither. Each machine starts as",
                "  it always worked - the Unwinder taking stones at the top and giving energy",
                "  everywhere else, the Spirit Grinder taking ores at the top, giving at the",
                "  bottom and taking energy through its sides. A face set to give items",
                "  pushes what the machine made into the inventory beside it by itself, a",
                "  stack at a time; a face set to give energy pushes energy as the machines",
                "  that make it always have.",
                "").push("faces");

        // An int from 1 to 1,200 ticks, default 8; at twenty ticks a second the most is one push a
        // minute.
        PUSH_EVERY_TICKS = BUILDER.comment(
                "How many ticks pass between one push of finished items out of a face set to give them and",
                "the next. 8 is a hopper's pace; 1 pushes every tick; a larger number pushes less often.")
                .defineInRange("pushItemsEveryTicks", 8, 1, 1200);
        BUILDER.pop();

        // Opens formations, which holds the grand batteries, the reservoir, the turbine and the
        // reactors until the pop after sunOverloads.
        BUILDER.comment("",
                "  THE FORMATIONS",
                "",
                "  A formation is many blocks raised as one machine. Eight Qi Batteries of one",
                "  grade set in a cube two blocks on a side merge into a Grand Qi Battery: one",
                "  store holding the eight together, energy in through every outer face and out",
                "  of the four that make its front. The charge is kept in eight equal shares,",
                "  one in each battery, so a battery broken out of it carries its own share",
                "  and the rest keep theirs, to the last FE. What the eight hold together is",
                "  what each grade's battery holds, eight times over; what it moves is set",
                "  here. Rates per tick, each way.",
                "",
                "  A Spirit Turbine turns steam into energy, at any size it is made: the",
                "  steam its valves take in passes as fast as its vents let it out and its",
                "  blades turn it, and is worth what its blades and coils make of it. Every",
                "  figure of energy it makes ends with a nought.",
                "").push("formations");

        // The 4 in the text is a literal, matching 6,400 / 1,600 = 4 only while both defaults stay
        // as shipped.
        GRAND_BATTERY_LOW_PER_TICK = BUILDER.comment(
                "How much FE a Low-grade Grand Qi Battery takes in, and gives out, each tick. As it ships, "
                        + figure(4L) + " times",
                "what one Low-grade Qi Battery moves.")
                .defineInRange("grandBatteryLowPerTick",
                        6400L, 0L, 2_000_000_000L);
        GRAND_BATTERY_MID_PER_TICK = BUILDER.comment(
                "How much FE a Mid-grade Grand Qi Battery takes in, and gives out, each tick.")
                .defineInRange("grandBatteryMidPerTick",
                        25_600L, 0L, 2_000_000_000L);
        GRAND_BATTERY_HIGH_PER_TICK = BUILDER.comment(
                "How much FE a High-grade Grand Qi Battery takes in, and gives out, each tick.")
                .defineInRange("grandBatteryHighPerTick",
                        102_400L, 0L, 2_000_000_000L);
        GRAND_BATTERY_SUPREME_PER_TICK = BUILDER.comment(
                "How much FE a Supreme-grade Grand Qi Battery takes in, and gives out, each tick.")
                .defineInRange("grandBatterySupremePerTick",
                        409_600L, 0L, 2_000_000_000L);
        GRAND_BATTERY_IMMORTAL_PER_TICK = BUILDER.comment(
                "How much FE an Immortal-grade Grand Qi Battery takes in, and gives out, each tick.")
                .defineInRange("grandBatteryImmortalPerTick",
                        1_638_400L, 0L, 2_000_000_000L);

        // FE held per cell, default 100,000,000, with 0 allowed and a ceiling of
        // 1,000,000,000,000, above any other FE figure here.
        RESERVOIR_CELL_ENERGY = BUILDER.comment(
                "How much FE one Reservoir Cell holds. A Qi Reservoir holds what its cells hold together,",
                "and a cell broken out of it takes only its own share of the charge with it.")
                .defineInRange("reservoirCellEnergy",
                        100_000_000L, 0L, 1_000_000_000_000L);
        // FE moved a tick per conduit, with the usual 2,000,000,000 ceiling.
        RESERVOIR_CONDUIT_PER_TICK = BUILDER.comment(
                "How much FE one Reservoir Conduit moves each tick. A Qi Reservoir takes in, and gives out,",
                "what its conduits move together, each way.")
                .defineInRange("reservoirConduitPerTick",
                        100_000L, 0L, 2_000_000_000L);
        // The text's three blocks on a side is the least reservoir; this setting bounds only the
        // greatest.
        RESERVOIR_REACH = BUILDER.comment(
                "How far a Reservoir Controller looks along each way for its Qi Reservoir's walls, in blocks. A",
                "reservoir has no greatest size of its own: from three blocks on a side it may be as large as this",
                "lets its controller see, and a larger one reads itself again more slowly.")
                .defineInRange("reservoirReach", 100, 20, 200);

        // The floor of 10 for steam sits ten below the boiler's floor of 20.
        TURBINE_FE_PER_MB = BUILDER.comment(
                "How much FE a mB of Spirit Steam is worth through a Spirit Turbine's full rotor - twenty-eight",
                "blades or more, with coils enough to carry them. Fewer blades make a share of it; any other steam four tenths.",
                "Whatever this is set to, a Qi Boiler always spends at least ten FE more to boil a mB.")
                .defineInRange("turbineFePerMb", 10L, 10L, 1_000_000L);
        // The text caps the steam passing per tick at what the turbine holds and what its vents
        // let out together.
        TURBINE_VENT_FLOW = BUILDER.comment(
                "How many mB of steam one Turbine Vent lets out of a Spirit Turbine each tick. The steam that",
                "passes is what the turbine holds, up to what its vents let out together.")
                .defineInRange("turbineVentFlow", 1000L, 10L, 1_000_000L);
        // Default and least value 20, so the smallest boiler figure stays ten above the smallest
        // steam figure.
        BOILER_FE_PER_MB = BUILDER.comment(
                "How much FE a Qi Boiler spends to boil a mB of water into Spirit Steam. Held at least ten above",
                "what a mB of steam gives back, so no turbine can run its own boiler with energy to spare.")
                .defineInRange("boilerFePerMb", 20L, 20L, 1_000_000L);
        TURBINE_STEAM_PER_BLOCK = BUILDER.comment(
                "How many mB of steam a Spirit Turbine holds for every block of its steam chamber - the inside",
                "below the Rotational Complex, the rotor's own column with it.")
                .defineInRange("turbineSteamPerBlock", 10_000L, 1000L, 1_000_000L);
        // FE held for each coil, default 1,000,000.
        TURBINE_COIL_ENERGY = BUILDER.comment(
                "How much FE a Spirit Turbine holds for every Electromagnetic Coil, ready to be drawn from its valves.")
                .defineInRange("turbineCoilEnergy", 1_000_000L, 10_000L, 1_000_000_000L);
        // A bigger turbine turns more steam by this rate, the text says, up to what its vents
        // allow.
        TURBINE_BLADE_FLOW = BUILDER.comment(
                "How many mB of steam one Rotor Blade turns each tick for every block across a Spirit Turbine's",
                "inside. A taller rotor carries more blades and a wider turbine longer ones, so the larger the",
                "turbine, the more steam it turns - as far as its vents let the steam out.")
                .defineInRange("turbineBladeFlow", 100L, 10L, 1_000_000L);
        // The text's least turbine is three blocks on a side and five high.
        TURBINE_REACH = BUILDER.comment(
                "How far a Turbine Valve looks along each side for its turbine's walls, in blocks. A turbine has",
                "no greatest size of its own: from three blocks on a side and five high it may be as large as this",
                "lets a valve see. A larger turbine reads itself again more slowly, so a great one costs the",
                "server no more each second than a small one.")
                .defineInRange("turbineReach", 100, 20, 200);
        // The grade names, in order, are used both in the text and in each key, such as
        // turbineDilutedInferiorPercent. The loop bound of 6 matches this array and
        // TURBINE_DILUTED_PERCENT, and TurbineRules.DILUTED_PERCENT needs at least six entries.
        String[] dilutedGrades = {"Inferior", "Low", "Mid", "High", "Top", "Supreme"};
        for (int grade = 0; grade < 6; grade++) {
            // Each grade's default comes from TurbineRules.DILUTED_PERCENT[grade], and the range
            // of 10 to 100,000 is the same for every grade.
            TURBINE_DILUTED_PERCENT[grade] = BUILDER.comment(
                    "What a mB of " + dilutedGrades[grade]
                            + " Diluted Spiritual Water - Realm Expansion's, pumped from where two",
                    "grades of spiritual water meet - is worth in a Spirit Turbine, in hundredths of Spirit Steam's worth:",
                    TurbineRules.DILUTED_PERCENT[grade] + " as shipped, each grade twice the one below. 10 to 100000.")
                    .defineInRange("turbineDiluted" + dilutedGrades[grade] + "Percent",
                            TurbineRules.DILUTED_PERCENT[grade], 10, 100_000);
        }
        // Default 50, range 1 to 100.
        TURBINE_HALF_PERCENT = BUILDER.comment(
                "How much of all its rotor can turn a Spirit Turbine turns with its throttle at half, in hundredths:",
                "50 as shipped. 1 to 100.")
                .defineInRange("turbineHalfPercent", 50, 1, 100);
        // Default 10, range 1 to 100, a fifth of the half setting as shipped.
        TURBINE_TRICKLE_PERCENT = BUILDER.comment(
                "How much of all its rotor can turn a Spirit Turbine turns with its throttle at a trickle, in hundredths:",
                "10 as shipped. 1 to 100.")
                .defineInRange("turbineTricklePercent", 10, 1, 100);
        // With 10 as shipped, a side of fifteen is ten blocks past five, and 10 × 10 = 100
        // hundredths added make 200, twice a five-block turbine's worth. 0 turns the bonus off.
        TURBINE_SIZE_BONUS_PERCENT = BUILDER.comment(
                "What each block of a Spirit Turbine's side past the least five adds to what every mB of Diluted",
                "Spiritual Water is worth, in hundredths: 10 as shipped, so a turbine fifteen blocks wide",
                "makes twice as much of it as one of five, and a great one more than its share. Steam is never grown, so",
                "no turbine runs its own boiler with energy to spare. 0 to 100.")
                .defineInRange("turbineSizeBonusPercent", 10, 0, 100);

        // An int from 4 to 2,000. A radius of 250 spans 2 × 250 + 1 = 501 blocks, and the least,
        // 4, spans 9.
        FUSION_MOST_RADIUS = BUILDER.comment(
                "How far out a Fusion Core reads the ball of its Spirit Fusion Reactor, in blocks: the largest",
                "ball's radius. 250 as shipped, a ball 501 blocks across; the least ball is",
                "4 out, 9 across. A larger ball holds more lasers and ports.")
                .defineInRange("fusionMostRadius", 250, 4, 2000);

        // An int from 100 to 1,000,000, shared by both kinds of reactor. At 4,000 a tick, a ball
        // 501 blocks across is read over many ticks rather than in one.
        BALL_READ_BLOCKS = BUILDER.comment(
                "How many blocks of a Spirit Fusion or Spirit Sun Reactor's ball its heart reads a tick. A ball is",
                "read a share a tick, so the largest costs a tick no more than the least: 4000 as shipped reads",
                "the least ball in one tick and a ball 501 across in a few seconds.")
                .defineInRange("ballReadBlocks", 4000, 100, 1_000_000);

        // The wanted heat is this times the ball's radius. The least ball, 4 out, wants 4 × 150 =
        // 600; six lasers give 6 a tick, so it takes 100 ticks, five seconds at twenty a second.
        IGNITION_HEAT = BUILDER.comment(
                "The heat a Spirit Fusion or Spirit Sun Reactor's heart wants before it ignites, for every block of",
                "its ball's radius; every laser firing at it gives it one a tick. 150 as shipped: the least",
                "ball, 4 out, lights in five seconds with six lasers, and a great ball wants many lasers.",
                "0 lights a heart the tick its lasers fire.")
                .defineInRange("ignitionHeat", 150, 0, 100_000);

        // A plain boolean, off by default.
        FUSION_MELTDOWNS = BUILDER.comment(
                "Whether a Spirit Fusion Reactor whose Turbid Qi has nowhere to go melts down and bursts. Off,",
                "as it ships, it quenches instead: the burn stops, nothing breaks, and what is left of the stone",
                "waits for the next ignition.")
                .define("fusionMeltdowns", false);

        // Same range and default as fusionMostRadius, from 4 to 2,000 and 250, so both reactors'
        // largest balls match as shipped.
        SUN_MOST_RADIUS = BUILDER.comment(
                "How far out a Stone Dump reads the ball of its Spirit Sun Reactor, in blocks: the largest ball's",
                "radius. The ball is the Spirit Fusion Reactor's: 250 as shipped, 501 blocks across, and a",
                "larger ball holds more stones and more lasers.")
                .defineInRange("sunMostRadius", 250, 4, 2000);
        // On by default, unlike the two other reactor switches.
        SUN_BLASTS = BUILDER.comment(
                "Whether a spiritual sun strained to the end - too hot for its coolant, or in a chamber too",
                "small for its grade - bursts in the blast a strained Spiritual Energy Cube bursts in. On, as it",
                "ships; off, the sun dies out instead and its stones are lost, and nothing breaks.")
                .define("sunBlasts", true);
        // Off by default, so an over-high current is refused with a warning rather than burning
        // the machine out.
        SUN_OVERLOADS = BUILDER.comment(
                "Whether a sun's current, or a step-down transformer's, given into a machine that takes only a",
                "lower current overloads it and burns it out. Off, as it ships: the current is refused, with",
                "a warning to the players near, and nothing breaks.")
                .define("sunOverloads", false);
        // Closes formations, which also holds the reactor settings above.
        BUILDER.pop();

        // Opens heaven; its text says an empty list or a pack with none of the listed worlds lets
        // the tier work anywhere.
        BUILDER.comment("",
                "  THE HEAVEN TIER",
                "",
                "  The highest machines drink the heavens' own qi, and work only in the worlds",
                "  listed below - as it ships, Realm Expansion's Myriad Realms, which only a",
                "  Myriad Gate or the breakthrough to immortality can reach. Anywhere else a",
                "  machine of the tier stands idle and its window says why; what it holds",
                "  stays with it, and every battery, cube and reservoir keeps working wherever",
                "  it stands. Where no world of the list exists - a pack without Realm",
                "  Expansion, or the list left empty - the tier works anywhere, and its",
                "  windows say so.",
                "").push("heaven");

        // Validated like darkWorlds: a String whose trimmed, lower-cased form HeavenTier.validName
        // accepts. The default comes lazily from HeavenTier.DEFAULT_WORLDS.
        HEAVEN_WORLDS = BUILDER.comment(
                "The worlds of the heavens, by the names the game knows them by, as namespace:path.",
                "A name that could be no world's is left out when the file loads.")
                .defineListAllowEmpty(List.of("heavenWorlds"), () -> HeavenTier.DEFAULT_WORLDS,
                        entry -> entry instanceof String name && HeavenTier.validName(
                                name.trim().toLowerCase(java.util.Locale.ROOT)));

        // The in-plane figure in the text comes from HeavenRules.drawn, given 20 with a fire
        // element in a fire plane, so the printed figure follows that method's rule.
        HEAVENLY_CONDENSER_PER_TICK = BUILDER.comment(
                "How much Immortal Spiritual Energy (ISE) the Heavenly Condenser draws from the heavens' qi each",
                "tick. In a plane of the element it took on it draws half again: as it ships, "
                        + figure(20L) + " ISE a tick, and "
                        + figure(HeavenRules.drawn(20L, true, true, "fire", "fire"))
                        + " there.",
                "Keep it a multiple of twenty and both figures stay round.")
                .defineInRange("heavenlyCondenserPerTick",
                        20L, 0L, 1_000_000L);
        // ISE held, default 100,000, matching the default Immortal Spirit Stone worth.
        HEAVENLY_CONDENSER_STORE = BUILDER.comment(
                "How much ISE the Heavenly Condenser holds. As it ships, a fully condensed Immortal Spirit Stone's worth.")
                .defineInRange("heavenlyCondenserStore",
                        100_000L, 1L, 1_000_000_000L);
        HEAVENLY_CONDENSER_PUSH_PER_TICK = BUILDER.comment(
                "How much ISE the Heavenly Condenser hands each tick to the machines against its faces - every face",
                "but its top - all of them together.")
                .defineInRange("heavenlyCondenserOutPerTick",
                        1000L, 0L, 1_000_000_000L);
        // The text's figure comes from HeavenRules.catalysed for the shipped 20 ISE a tick, so it
        // follows that method too.
        HEAVENLY_CONDENSER_CATALYST = BUILDER.comment(
                "How many times over a Realm Stone in the Heavenly Condenser's catalyst slot makes it draw - home or not.",
                "The stone is never spent. As shipped " + figure(10L) + ": "
                        + figure(HeavenRules.catalysed(20L, true))
                        + " ISE a tick.")
                .defineInRange("heavenlyCondenserCatalyst",
                        10L, 1L, 1000L);

        // FE a crossing within a world, default 50,000, with 0 allowed by the range.
        HEAVENLY_TELEPORTER_FE_WITHIN = BUILDER.comment(
                "How much Forge Energy a Heavenly Teleporter spends to carry a traveller to a twin in the same world.",
                "It is paid from the pad stood on, and only once the traveller has arrived.")
                .defineInRange("heavenlyTeleporterFeWithin",
                        50_000L, 0L, 1_000_000_000L);
        // Default 500,000, ten times the within-world price.
        HEAVENLY_TELEPORTER_FE_ACROSS = BUILDER.comment(
                "How much Forge Energy a crossing to a twin in another world costs - between a mortal world and the",
                "Myriad Realms. As it ships, ten times one within a world.")
                .defineInRange("heavenlyTeleporterFeAcross",
                        500_000L, 0L, 1_000_000_000L);
        // ISE a crossing within a world, default 1,000.
        HEAVENLY_TELEPORTER_ISE_WITHIN = BUILDER.comment(
                "How much ISE a crossing within one world costs: from the pad stood on, and what it lacks from its twin.")
                .defineInRange("heavenlyTeleporterIseWithin",
                        1000L, 0L, 1_000_000_000L);
        HEAVENLY_TELEPORTER_ISE_ACROSS = BUILDER.comment(
                "How much ISE a crossing between worlds costs. As it ships, ten times one within a world.")
                .defineInRange("heavenlyTeleporterIseAcross",
                        10_000L, 0L, 1_000_000_000L);
        // The text asks that it stay at least the across-worlds FE price; the floor of 1 does not
        // enforce that.
        HEAVENLY_TELEPORTER_FE_BUFFER = BUILDER.comment(
                "How much Forge Energy a Heavenly Teleporter's pad holds. Keep it at least a crossing between worlds,",
                "or the pad can never pay for one.")
                .defineInRange("heavenlyTeleporterFeBuffer",
                        1_000_000L, 1L, 2_000_000_000L);
        HEAVENLY_TELEPORTER_FE_PER_TICK = BUILDER.comment(
                "How much Forge Energy the pad takes in a tick, through every face but its top.")
                .defineInRange("heavenlyTeleporterFePerTick",
                        10_000L, 0L, 1_000_000_000L);
        // ISE held by the pad, default 100,000.
        HEAVENLY_TELEPORTER_ISE_STORE = BUILDER.comment(
                "How much ISE the pad holds, filled by a Heavenly Condenser beside it. As it ships, a fully condensed",
                "Immortal Spirit Stone's worth.")
                .defineInRange("heavenlyTeleporterIseStore",
                        100_000L, 1L, 1_000_000_000L);

        // ISE held, default 20,000, range 1 to 1,000,000,000.
        STAR_FORGE_ISE_STORE = BUILDER.comment(
                "How much ISE the Star Forge holds, filled by a Heavenly Condenser beside it. A forging spends its",
                "ISE a share each tick, so the store need not hold a whole recipe's.")
                .defineInRange("starForgeIseStore",
                        20_000L, 1L, 1_000_000_000L);
        STAR_FORGE_FE_BUFFER = BUILDER.comment(
                "How much Forge Energy the Star Forge holds.")
                .defineInRange("starForgeFeBuffer",
                        1_000_000L, 1L, 2_000_000_000L);
        STAR_FORGE_FE_PER_TICK = BUILDER.comment(
                "How much Forge Energy the Star Forge takes in a tick, through its four sides. What a forging costs",
                "is the recipe's own, in the recipe's file.")
                .defineInRange("starForgeFePerTick",
                        10_000L, 0L, 1_000_000_000L);

        // FE a tick by day for each open-sky mirror, default 100.
        CELESTIAL_FE_PER_MIRROR = BUILDER.comment(
                "How much Forge Energy a Celestial Array gathers a tick by day, for every mirror of its ring with the",
                "open sky above it. A mirror under a roof gathers nothing.")
                .defineInRange("celestialFePerMirror",
                        100L, 0L, 1_000_000_000L);
        // ISE a second by night for each open-sky mirror, default 10, paid in shares each tick.
        CELESTIAL_ISE_PER_MIRROR = BUILDER.comment(
                "How much ISE a Celestial Array gathers a second by night, under the stars, for every mirror with the",
                "open sky above it - paid a share each tick.")
                .defineInRange("celestialIsePerMirror",
                        10L, 0L, 1_000_000_000L);
        CELESTIAL_FE_BUFFER = BUILDER.comment(
                "How much Forge Energy a Celestial Focus holds.")
                .defineInRange("celestialFeBuffer",
                        1_000_000L, 1L, 2_000_000_000L);
        CELESTIAL_ISE_STORE = BUILDER.comment(
                "How much ISE a Celestial Focus holds.")
                .defineInRange("celestialIseStore",
                        100_000L, 1L, 1_000_000_000L);
        CELESTIAL_FE_PUSH_PER_TICK = BUILDER.comment(
                "How much Forge Energy a Celestial Focus gives out a tick, through every face but its top together.")
                .defineInRange("celestialFePushPerTick",
                        10_000L, 0L, 1_000_000_000L);
        CELESTIAL_ISE_PUSH_PER_TICK = BUILDER.comment(
                "How much ISE a Celestial Focus hands on a tick to the machines beside it that take ISE, together.")
                .defineInRange("celestialIsePushPerTick",
                        1000L, 0L, 1_000_000_000L);

        // At the default 10, 1,000 FE sent loses 100; the ceiling of 90 keeps at least a tenth
        // arriving.
        GRID_LOSS_PERCENT = BUILDER.comment(
                "Of every hundred Forge Energy one Qi Relay sends its twin, how many the way loses - rounded up, so the",
                "way never makes energy. At most ninety, so something always arrives.")
                .defineInRange("gridLossPercent",
                        10L, 0L, 90L);
        GRID_PER_TICK = BUILDER.comment(
                "How much Forge Energy a Qi Relay sends its twin a tick, and a receiving relay gives out a tick.")
                .defineInRange("gridPerTick",
                        10_000L, 0L, 1_000_000_000L);
        GRID_BUFFER = BUILDER.comment(
                "How much Forge Energy a Qi Relay holds.")
                .defineInRange("gridBuffer",
                        100_000L, 1L, 2_000_000_000L);
        BUILDER.pop();

        // Opens matter. Its examples show the three line shapes the validator below accepts
        // through MatterRules.line.
        BUILDER.comment("",
                "  MATTER",
                "",
                "  What the Matter Decompiler takes a thing apart into and the Matter",
                "  Compiler prints it from. Each line gives one thing - an item by its id, or",
                "  every item of a tag by the tag's id after # - its worth in SE and its",
                "  atoms by their elements' symbols, as the Codex lists them, ten atoms to",
                "  every SE as every line the mod ships:",
                "    examplemod:ruby 40 Al:160 O:240",
                "  or makes it the same as another thing, or as two others added together:",
                "    examplemod:ruby_block = examplemod:ruby",
                "    examplemod:ruby_ore = minecraft:stone + examplemod:ruby",
                "  These lines are read after every line the mod ships, so one here stands",
                "  over any of them, from the next time the world starts or its data packs",
                "  reload. A line that names no element it knows is left out.",
                "").push("matter");

        // The default is List::of, an empty list; each entry has to be a String for which
        // MatterRules.line returns non-null, or it fails the check.
        MATTER_LINES = BUILDER.comment(
                "Your own lines of the matter table, one thing to a line, read last.")
                .defineListAllowEmpty(List.of("matterLines"), List::of,
                        entry -> entry instanceof String line && MatterRules.line(line) != null);
        BUILDER.pop();

        // Opens grades. Its text says a falling ladder goes back to the shipped one, which publish
        // hands to MachineGrades.Rules.settled.
        BUILDER.comment("",
                "  THE FIVE GRADES",
                "",
                "  Every working block is made in five grades - Low, Mid, High, Supreme and",
                "  Immortal - and each grade scales the Low grade's figures by three ladders,",
                "  a percentage of the Low grade's a rung:",
                "    speed - how fast it works: what it makes, takes or moves a tick;",
                "    store - what it holds: its buffer, its store, its tank;",
                "    yield - what a generator makes of the same fuel.",
                "  Each rung is at least the one below it; a ladder that falls anywhere goes",
                "  back to the shipped one. The heaven tier's machines stand above the five",
                "  and keep their own figures.",
                "").push("grades");

        // Runs over GRADE_SPEED_PERCENT's length and fills all three ladders at the same index.
        // MachineGrades.GRADES needs at least that many entries.
        for (int i = 0; i < GRADE_SPEED_PERCENT.length; i++) {
            String grade = MachineGrades.GRADES.get(i);
            // Capitalises the grade's first letter for the text and the keys, so "low" becomes Low
            // and speedPercentLow. An empty grade name would make substring throw.
            String name = grade.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + grade.substring(1);
            // Speed rungs range from 1 to 1,000,000,000, with defaults from DEFAULT_SPEED_PERCENT
            // at the same index.
            GRADE_SPEED_PERCENT[i] = BUILDER.comment(
                    "How fast a " + name + "-grade machine works, as a percentage of a Low-grade one's pace.")
                    .defineInRange("speedPercent" + name, MachineGrades.DEFAULT_SPEED_PERCENT[i], 1L, 1_000_000_000L);
            // Store rungs share speed's range of 1 to 1,000,000,000.
            GRADE_STORE_PERCENT[i] = BUILDER.comment(
                    "What a " + name + "-grade machine holds, as a percentage of what a Low-grade one holds.")
                    .defineInRange("storePercent" + name, MachineGrades.DEFAULT_STORE_PERCENT[i], 1L, 1_000_000_000L);
            // Yield rungs are capped lower, at 1,000,000.
            GRADE_YIELD_PERCENT[i] = BUILDER.comment(
                    "What a " + name + "-grade generator makes of the same fuel, as a percentage of a Low-grade one's.")
                    .defineInRange("yieldPercent" + name, MachineGrades.DEFAULT_YIELD_PERCENT[i], 1L, 1_000_000L);
        }
        BUILDER.pop();

        // Opens updates, the last section, so settingsSchema sits apart from every figure it
        // protects.
        BUILDER.comment(
                "How far this file has taken the defaults Black Tech changed on purpose. A file at the",
                "current number is never touched again; leave it as it is.")
                .push("updates");
        // An int from 0 to 1,000, default 0, so a file without the key reads as the oldest schema;
        // takeMovedDefaults sets it to SCHEMA.
        SETTINGS_SCHEMA = BUILDER.comment(
                "The last batch of changed defaults this file has taken - 0 for a file older than any.")
                .defineInRange("settingsSchema", 0, 0, 1000);
        BUILDER.pop();

        // Built only after every push above has its pop; every value handle defined earlier reads
        // its figures through this spec.
        SPEC = BUILDER.build();
    }
}
