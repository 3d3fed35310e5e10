/*
 * Holds the pure, world-free arithmetic of the oxygen machines as static constants and methods.
 * Gases are numbered by their place in GASES, and faces by the numbers 0 to 5. The per-tick
 * methods (split, burn, refine, skim, mix, liquefy) take the current amounts, room and energy, and
 * return what to take and make without changing anything, so the caller applies the figures
 * itself. The work-based methods return leftover work, which the caller must pass back on the next
 * tick. Grade scaling is handed to MachineGrades, and mode and status numbers index MODE_WORDS and
 * STATUS_WORDS, so those lists must stay in step with the constants.
 */
package com.teldavo.blacktech.content;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pure arithmetic behind the oxygen machines, kept free of any world: the
 * gases they carry, what each machine stores, takes and makes at a grade, which
 * faces give and take what, how a room's readings are packed and judged, and the
 * statuses their screens show.
 */
public final class OxygenRules {

  /**
   * Everything here is static, so the class is never instantiated.
   */
  private OxygenRules() {
  }

  /**
   * The gases bars and pipes carry, by name. Empty is no gas at all.
   */
  public static final String OXYGEN = "oxygen", HYDROGEN = "hydrogen", RAW_AIR = "raw_air", NITROGEN = "nitrogen",
      ARGON = "argon", CARBON_DIOXIDE = "carbon_dioxide";
  /**
   * The empty name sits at index 0, so a gas's index is its number and NO_GAS is 0. Every range
   * check below bounds a gas number by GASES.size(), which is 7 here, so WATER (7) falls just past
   * the end and those checks read it as no gas.
   */
  public static final List<String> GASES = List.of("", OXYGEN, HYDROGEN, RAW_AIR, NITROGEN, ARGON, CARBON_DIOXIDE);

  /**
   * The gases by their places in {@link #GASES}, as packed words carry them.
   */
  public static final int NO_GAS = 0, GAS_OXYGEN = 1, GAS_HYDROGEN = 2, GAS_RAW_AIR = 3, GAS_NITROGEN = 4,
      GAS_ARGON = 5, GAS_CARBON_DIOXIDE = 6;

  /**
   * Liquid oxygen, with the density, viscosity and temperature its fluid is
   * given.
   */
  public static final String LIQUID_OXYGEN = "liquid_oxygen";
  public static final int LIQUID_OXYGEN_DENSITY = 1141, LIQUID_OXYGEN_VISCOSITY = 200, LIQUID_OXYGEN_TEMPERATURE = 90;

  /**
   * Water vapour, lighter than air. {@link #WATER} is water's own number, which
   * an open line never takes.
   */
  public static final String WATER_VAPOUR = "water_vapour";
  /**
   * WATER equals GASES.size(), so takesGas and canisterTakes refuse it by their bounds alone.
   * storeTakes refuses it too, unless a store is set to take only WATER.
   */
  public static final int WATER_VAPOUR_DENSITY = -10, WATER = 7;

  /**
   * Every gas shares one viscosity and one temperature; among the densities only hydrogen's
   * differs from the rest.
   */
  public static final int OXYGEN_DENSITY = -10, HYDROGEN_DENSITY = -100, RAW_AIR_DENSITY = -10,
      NITROGEN_DENSITY = -10, ARGON_DENSITY = -10, CARBON_DIOXIDE_DENSITY = -10, GAS_VISCOSITY = 100,
      GAS_TEMPERATURE = 300;
  public static final long BUCKET = 1_000;
  public static final int VENT_GAS = GAS_OXYGEN;

  /** The gas a fluid has made its name, or {@link #NO_GAS} for one that has none. */
  public static int gas(String fluid) {
    // This check has to come before indexOf, because List.of lists throw on a null lookup. The
    // empty name would find index 0 anyway.
    if (fluid == null || fluid.isEmpty()) {
      return NO_GAS;
    }
    var found = GASES.indexOf(fluid);
    // An unknown name gives -1 and maps to NO_GAS, so gas("nitrogen") is 4 while gas("water") is
    // 0.
    return found < 0 ? NO_GAS : found;
  }

  /**
   * The fluid name of a gas, or the empty one for none.
   */
  public static String gasName(int gas) {
    // Index 0, negative numbers and numbers from 7 up all give the empty name, so gasName(WATER)
    // is "" as well.
    return gas > NO_GAS && gas < GASES.size() ? GASES.get(gas) : "";
  }

  /**
   * Whether a store already carrying {@code held} gas of {@code amount} takes
   * {@code offered}. Only one gas goes into one store at a time, so an empty
   * store takes any, an occupied store takes its own, and nothing at all is not a
   * gas.
   */
  public static boolean takesGas(int held, long amount, int offered) {
    // This rejects NO_GAS, negative numbers and WATER before the holding is looked at.
    if (offered <= NO_GAS || offered >= GASES.size()) {
      return false;
    }
    // A store whose amount is zero or below counts as empty even if it still names a gas. So a
    // store holding HYDROGEN at amount 0 takes OXYGEN, but at amount 5 it does not.
    return amount <= 0 || held == NO_GAS || held == offered;
  }

  /**
   * Whether a store takes {@code offered}: a store set to {@code only} takes that
   * alone; otherwise water is refused, a wanted gas must match, and the store's
   * own holding decides the rest.
   */
  public static boolean storeTakes(int only, int wanted, int held, long amount, int offered) {
    // NO_GAS is refused before the only setting is read, so a store set to NO_GAS never accepts
    // nothing.
    if (offered == NO_GAS) {
      return false;
    }
    // With only set, wanted, held and amount are all ignored. This check runs before the water
    // refusal, so a store set to WATER takes water and nothing else.
    if (only != NO_GAS) {
      return offered == only;
    }
    if (offered == WATER) {
      return false;
    }
    // A wanted gas narrows what is accepted, and takesGas then keeps a store to a single gas. For
    // example, wanted OXYGEN with held NITROGEN at amount 300 refuses OXYGEN.
    return (wanted == NO_GAS || offered == wanted) && takesGas(held, amount, offered);
  }

  /**
   * The gas a tank's dial names, or {@link #NO_GAS} for any.
   */
  public static int tankTakes(int gas) {
    // Dial values outside 1 to 6 fall back to NO_GAS, meaning any gas.
    return gas > NO_GAS && gas < GASES.size() ? gas : NO_GAS;
  }

  /**
   * The gas after {@code gas} in {@link #GASES}, wrapping back to none.
   */
  public static int nextTankTakes(int gas) {
    // The dial cycles 0, 1, …, 6 and back to 0. A stray value such as 9 first becomes 0, so the
    // next one is 1.
    return (tankTakes(gas) + 1) % GASES.size();
  }

  /**
   * What a store holding {@code held} of {@code capacity} takes of an offer:
   * never past the room it has, never below none.
   */
  public static long taken(long offered, long held, long capacity) {
    // The offer is capped by whatever MachineRules.room reports for this store and then floored at
    // zero, so a negative offer takes 0.
    return Math.max(0, Math.min(offered, MachineRules.room(held, capacity)));
  }

  /**
   * The oxygen machines.
   */
  public static final List<String> MACHINES = List.of(
      "oxygen_tank", "water_splitter", "hydrogen_engine", "oxygen_vent", "oxygen_detector", "oxygen_gatherer",
      "oxygen_refiner", "deatomizer", "reatomizer", "oxygen_liquefier", "room_heater", "room_cooler", "water_purifier",
      "gas_mixer", "radiator", "heat_exchanger", "gas_pump",
      "lithography_machine", "cryogenic_liquefier", "vaporizer", "crucible", "rare_gas_column");

  /**
   * The most gas pushed out in one tick, and the face numbers for down and up.
   */
  public static final long GAS_PUSH = 1_000;
  /**
   * Faces run from 0 to 5, with each face and its opposite differing only in the lowest bit (see
   * opposite).
   */
  public static final int DOWN = 0, UP = 1;

  /** What an oxygen tank holds. */
  public static final long TANK_STORE = 100_000;
  /** What a tank moves through its faces in one tick. */
  public static final long TANK_FLOW = 1_000;

  /** What a canister holds, in millibuckets. */
  public static final long CANISTER_MB = 10_000;
  /** The millibuckets of oxygen one second of air costs. */
  public static final long MB_PER_AIR_SECOND = 10;
  /** An air cap that is no cap at all. */
  public static final int NO_CAP = Integer.MAX_VALUE;

  /**
   * Water splitting and hydrogen burning per tick at the base grade, with the
   * stores and energy buffers of both machines.
   */
  public static final long SPLITTER_WATER = 10, SPLITTER_OXYGEN = 10, SPLITTER_HYDROGEN = 20, SPLITTER_FE = 100;
  public static final long SPLITTER_WATER_STORE = 10_000, SPLITTER_OXYGEN_STORE = 10_000,
      SPLITTER_HYDROGEN_STORE = 20_000, SPLITTER_BUFFER = SPLITTER_WATER_STORE, SPLITTER_RECEIVE = GAS_PUSH;
  /**
   * At the base figures the engine burns 10 hydrogen for 30 energy, and paidBackPercent weighs
   * this against the splitter's cost.
   */
  public static final long ENGINE_HYDROGEN = 10, ENGINE_FE = 3 * ENGINE_HYDROGEN;
  /**
   * The engine's hydrogen store is 1,000 times its burn, which is 10,000.
   */
  public static final long ENGINE_HYDROGEN_STORE = 1_000 * ENGINE_HYDROGEN, ENGINE_BUFFER = SPLITTER_WATER_STORE,
      ENGINE_PUSH = SPLITTER_RECEIVE;

  /** The realm a room is found in. */
  public static final String REALM_EXPANSION = "example_realm_expansion";
  /** Tag names for the machines that make air, the gauges and the suits. */
  public static final String AIR_MAKERS = "air_makers";
  public static final String AIR_GAUGES = "air_gauges";
  public static final String AIR_SUITS = "air_suits";

  /**
   * The keys a room's readings are stored under.
   */
  public static final String KEY_OXYGEN = "RealmExpansionRoomOxygen", KEY_CO2 = "RealmExpansionRoomCo2",
      KEY_SEALED = "RealmExpansionRoomSealed", KEY_PRESSURIZED = "RealmExpansionRoomPressurized",
      KEY_VOLUME = "RealmExpansionRoomVolume", KEY_AT = "RealmExpansionRoomAt";

  /**
   * The key a room's gases are stored under, each as parts per million.
   */
  public static final String KEY_GASES = "RealmExpansionRoomGases";
  /**
   * How long a room's written figures stay fresh, in ticks.
   */
  public static final long STALE_TICKS = 40;
  /** A full percentage. */
  public static final int FULL_ROOM = 100;
  /**
   * Ticks in a second.
   */
  public static final int SECOND = 20;
  /**
   * A whole in parts per million, and the parts per million in one hundredth of
   * a percent.
   */
  public static final int PPM_WHOLE = 1_000_000, PERCENT_FROM_PPM = 100, PPM_PER_HUNDREDTH = 100;

  /**
   * The most gases a room's reading keeps.
   */
  public static final int MOST_GASES = 100;

  /**
   * How a gas's share is shown: as a percent, in parts per million, or as a bare
   * trace.
   */
  public static final int SHARE_PERCENT = 0, SHARE_PPM = 1, SHARE_TRACE = 2;

  /** The registry name of one of these machines at a grade. */
  public static String blockName(String machine, int grade) {
    // The grade is clamped to the known grades first, so an out-of-range grade still produces a
    // name.
    int g = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    // Grade 0 keeps the bare machine name, and every other grade puts its word and an underscore
    // in front.
    return g == 0 ? machine : MachineGrades.word(g) + "_" + machine;
  }

  /**
   * A store at a grade.
   */
  public static long store(long base, int grade) {
    // This hands the scaling to MachineGrades, as speed and made do; all of the per-tick methods
    // below use these three.
    return MachineGrades.store(base, grade);
  }

  /**
   * A rate at a grade.
   */
  public static long speed(long base, int grade) {
    return MachineGrades.speed(base, grade);
  }

  /**
   * What a machine makes at a grade: its rate, with the grade's yield on top.
   */
  public static long made(long base, int grade) {
    // The yield is applied on top of the scaled rate, which is why burn uses made for the energy
    // it produces but speed for the hydrogen it draws.
    return MachineGrades.yield(speed(base, grade), grade);
  }

  /**
   * A duration of {@code base} ticks at a grade, rounded up and never below one.
   */
  public static int ticks(int base, int grade) {
    // The grade's speed percent divides the duration, so a faster grade means fewer ticks.
    long percent = MachineGrades.Rules.percent(MachineGrades.speedPercent, grade);
    // (100 × base + percent − 1) / percent rounds up. For example, base 200 at 150 percent gives
    // 20,149 / 150 = 134. A base or percent of zero or below skips the division and returns at
    // least 1. The long result is capped at Integer.MAX_VALUE before the cast.
    return base <= 0 || percent <= 0 ? Math.max(1, base)
        : (int) Math.max(1, Math.min(Integer.MAX_VALUE, (100L * base + percent - 1) / percent));
  }

  /**
   * A neighbour that takes what it can of an offer and says how much it took.
   */
  public interface Taker {
    /**
     * Implementations report the amount they accepted. push clamps that report between 0 and the
     * offer, so a bad return cannot push its tally past what was offered.
     */
    long take(long amount);
  }

  /**
   * Pushes from {@code held} to the takers in turn, no more than {@code budget}
   * in all, each keeping what it takes. Returns what went.
   */
  public static long push(long held, long budget, Iterable<Taker> takers) {
    // Negative held or budget values are treated as zero, so nothing is pushed.
    var left = Math.max(0, held);
    var allowed = Math.max(0, budget);
    var given = 0L;
    // Takers are tried in iteration order, so the earlier ones get first claim on the budget.
    for (var taker : takers) {
      if (left <= 0 || allowed <= 0) {
        break;
      }
      // Each taker is offered the smaller of what is left and what the budget still allows. For
      // example, with held 2,500 and budget 1,000, a first taker offered 1,000 takes 600, and a
      // second is offered 400.
      var offered = Math.min(left, allowed);
      var took = Math.max(0, Math.min(offered, taker.take(offered)));
      left -= took;
      allowed -= took;
      given += took;
    }
    // The result is only a tally. The caller must take the returned amount off its own store,
    // because push changes nothing itself.
    return given;
  }

  /**
   * The face across from {@code face}, or -1 for no face.
   */
  public static int opposite(int face) {
    // XOR with 1 pairs faces 0 with 1, 2 with 3 and 4 with 5, so opposite(DOWN) is UP. Anything
    // outside 0 to 5 gives -1.
    return face < DOWN || face > 5 ? -1 : face ^ 1;
  }

  /** Any face but the front. */
  public static boolean takesButFront(int face, int front) {
    // Out-of-range faces are refused even when they differ from the front.
    return face >= DOWN && face <= 5 && face != front;
  }

  /** The front alone. */
  public static boolean givesFront(int face, int front) {
    return face == front;
  }

  /**
   * A face a splitter gives its oxygen out of: its front.
   */
  public static boolean splitterGivesOxygen(int face, int front) {
    return face == front;
  }

  /** A face a splitter gives its hydrogen out of: its back. */
  public static boolean splitterGivesHydrogen(int face, int front) {
    // The back is the opposite of the front. An out-of-range front gives -1, which matches no
    // face.
    return face == opposite(front);
  }

  /** A face a splitter takes water from: any but its front and back. */
  public static boolean splitterTakesWater(int face, int front) {
    // Only the four side faces take water; with front 2, faces 0, 1, 4 and 5 qualify.
    return face >= DOWN && face <= 5 && face != front && face != opposite(front);
  }

  /**
   * A face an engine takes hydrogen from: any.
   */
  public static boolean engineTakesHydrogen(int face) {
    return face >= DOWN && face <= 5;
  }

  /**
   * A face a gatherer gives raw air out of: any but the top.
   */
  public static boolean gathererGivesRawAir(int face) {
    // The top face (UP, 1) is the only real face left out.
    return face >= DOWN && face <= 5 && face != UP;
  }

  /** A gas an oxygen canister will hold: any real one. */
  public static boolean canisterTakes(int gas) {
    // This uses the same bound as takesGas, so NO_GAS and WATER are never held.
    return gas > NO_GAS && gas < GASES.size();
  }

  /**
   * The whole seconds of air a canister's {@code oxygen} gives a player who has
   * {@code air} of {@code cap}: never past the cap, rounding down.
   */
  public static int airSecondsGiven(long oxygen, int air, int cap) {
    // The room is the cap less the current air, with both floored at zero; the oxygen then buys
    // whole seconds at 10 each. For example, oxygen 95 with air 280 of cap 300 gives room 20 and 9
    // seconds bought, so the result is 9.
    long room = Math.max(0, (long) Math.max(0, cap) - Math.max(0, air));
    long bought = Math.max(0, oxygen) / MB_PER_AIR_SECOND;
    // Room cannot exceed an int because the cap is an int, so the cast is exact once bought is
    // also capped.
    return (int) Math.min(room, Math.min(bought, Integer.MAX_VALUE));
  }

  /**
   * What {@code seconds} of air cost from a canister.
   */
  public static long airCost(int seconds) {
    // This is the counterpart of airSecondsGiven: 9 seconds cost 90, which leaves 5 of the 95 in
    // the canister.
    return Math.max(0, seconds) * MB_PER_AIR_SECOND;
  }

  /**
   * One tick of water splitting: water taken, oxygen and hydrogen made and
   * energy spent, or all none when anything is short.
   */
  public static long[] split(long water, long oxygenRoom, long hydrogenRoom, long fe, int grade) {
    long w = speed(SPLITTER_WATER, grade);
    long o = speed(SPLITTER_OXYGEN, grade);
    long h = speed(SPLITTER_HYDROGEN, grade);
    long cost = speed(SPLITTER_FE, grade);
    // It is all or nothing. If the water, either gas's room or the energy is short of a full tick,
    // nothing happens at all.
    if (water < w || oxygenRoom < o || hydrogenRoom < h || fe < cost) {
      return new long[] { 0, 0, 0, 0 };
    }
    // The entries are, in order, water taken, oxygen made, hydrogen made and energy spent. The
    // caller applies each one to its stores.
    return new long[] { w, o, h, cost };
  }

  /**
   * One tick of hydrogen burning: hydrogen taken and energy made, or both none
   * when anything is short.
   */
  public static long[] burn(long hydrogen, long feRoom, int grade) {
    long h = speed(ENGINE_HYDROGEN, grade);
    long fe = made(ENGINE_FE, grade);
    // The energy room must fit the tick's whole output, so a nearly full buffer stops burning
    // rather than accepting part of it.
    if (hydrogen < h || feRoom < fe) {
      return new long[] { 0, 0 };
    }
    // The entries are, in order, hydrogen taken and energy made.
    return new long[] { h, fe };
  }

  /**
   * How much of the energy a splitter spends an engine burning its hydrogen pays
   * back, as a percentage.
   */
  public static long paidBackPercent(int splitterGrade, int engineGrade) {
    long cost = speed(SPLITTER_FE, splitterGrade);
    long hydrogen = speed(SPLITTER_HYDROGEN, splitterGrade);
    long burnt = speed(ENGINE_HYDROGEN, engineGrade);
    long fe = made(ENGINE_FE, engineGrade);
    // It multiplies the hydrogen one splitter tick makes by the energy each unit of burnt hydrogen
    // yields, then compares that with the splitter's cost. With the base figures unscaled this is
    // 20 × 30 × 100 / (10 × 100) = 60 percent. A zero cost or burn returns 0 instead of dividing.
    return cost <= 0 || burnt <= 0 ? 0 : hydrogen * fe * FULL_ROOM / (burnt * cost);
  }

  /**
   * Whether a room's figures may be trusted now: written, not from the future,
   * and no older than {@link #STALE_TICKS}.
   */
  public static boolean fresh(boolean written, long at, long now) {
    // A reading written at tick 100 is fresh from tick 100 through tick 140 and stale from tick
    // 141 on. A reading stamped later than now is never fresh.
    return written && now >= at && now - at <= STALE_TICKS;
  }

  /** A percentage held to its range. */
  public static int percent(int value) {
    // This clamps to 0 to 100; signals, comparator and packRoom all pass their inputs through it.
    return Math.max(0, Math.min(FULL_ROOM, value));
  }

  /**
   * The words for each way a share is shown.
   */
  public static final List<String> SHARE_WORDS = List.of("percent", "ppm", "trace");

  /** The worlds that have no air of their own. */
  public static final List<String> AIRLESS_WORLDS = MachineRules.AIRLESS_WORLDS;

  public static final long VENT_SPEND = 10, VENT_STORE = 10_000;

  /**
   * These numbers index MODE_WORDS. MODES is the count, used as the bound in mode() and as the
   * wrap in nextMode.
   */
  public static final int MODE_PRESSURIZED = 0, MODE_SEALED = 1, MODE_BREATHABLE = 2, MODE_BREACHED = 3,
      MODE_STRAINING = 4, MODE_SCALDING = 5, MODE_FIRE = 6, MODES = 7;

  /** Whether a world has air of its own. */
  public static boolean airOfItsOwn(String world) {
    // A null world counts as having air and is never looked up in the list.
    return world == null || !AIRLESS_WORLDS.contains(world);
  }

  /** Whether a spot with no fresh room reading breathes the world's own air. */
  public static boolean openAir(boolean fresh, String world) {
    // Open air applies only when there is no fresh room reading; a fresh reading always takes
    // precedence over the world's air.
    return !fresh && airOfItsOwn(world);
  }

  /**
   * The gases a room was found to be carrying, settled: named ones only, every
   * share held to a whole, the greatest first and equals by name, no more than
   * {@link #MOST_GASES} of them.
   */
  public static Map<String, Integer> gases(Map<String, Integer> given) {
    // A null or empty input gives an empty, immutable map.
    if (given == null || given.isEmpty()) {
      return Map.of();
    }
    var all = new java.util.ArrayList<java.util.Map.Entry<String, Integer>>();
    for (var gas : given.entrySet()) {
      // Entries with a null or empty name or a null share are dropped, not counted as zero.
      if (gas.getKey() == null || gas.getKey().isEmpty() || gas.getValue() == null) {
        continue;
      }
      // Shares are clamped to between 0 and 1,000,000 before sorting, so a share of −5 sorts as 0.
      all.add(java.util.Map.entry(gas.getKey(), Math.max(0, Math.min(PPM_WHOLE, gas.getValue()))));
    }
    // This sorts by share from greatest to least and breaks ties by name in ascending order. For
    // example, {neon 9,300, oxygen 209,500, argon 9,300} orders as oxygen, argon, neon.
    all.sort((left, right) -> left.getValue().equals(right.getValue()) ? left.getKey().compareTo(right.getKey())
        : Integer.compare(right.getValue(), left.getValue()));
    var kept = new LinkedHashMap<String, Integer>();
    for (var gas : all) {
      // The insertion-ordered map keeps the sorted order and stops after MOST_GASES entries, so
      // the smallest shares are the ones dropped.
      if (kept.size() >= MOST_GASES) {
        break;
      }
      kept.put(gas.getKey(), gas.getValue());
    }
    return Collections.unmodifiableMap(kept);
  }

  /**
   * The named gases, sorted by name and without repeats.
   */
  public static List<String> byName(Collection<String> gases) {
    if (gases == null) {
      return List.of();
    }
    // Distinct comes after sorting, so repeats are adjacent and only one of each survives. Null
    // and empty names are filtered out first.
    return gases.stream().filter(name -> name != null && !name.isEmpty()).sorted().distinct().toList();
  }

  /**
   * Which way {@code ppm} is shown.
   */
  public static int shareKind(int ppm) {
    // 100 ppm or more is shown as a percent, 1 to 99 ppm as a ppm count, and zero or below as a
    // trace.
    return ppm >= PPM_PER_HUNDREDTH ? SHARE_PERCENT : ppm >= 1 ? SHARE_PPM : SHARE_TRACE;
  }

  /**
   * The number {@code ppm} shows: a percent with two decimals, a count of parts
   * per million, or nothing for a trace.
   */
  public static String shareFigure(int ppm) {
    // The share is clamped before its kind is chosen, so a negative share shows as a trace.
    var p = Math.max(0, Math.min(PPM_WHOLE, ppm));
    return switch (shareKind(p)) {
      case SHARE_PERCENT -> {
        // 100 ppm make one hundredth of a percent, so 209,512 ppm gives 2,095 hundredths.
        var hundredths = p / PPM_PER_HUNDREDTH;
        // Whole percent and two padded decimals follow: 2,095 gives "20.95", and 500 ppm gives 5
        // hundredths, padded to "0.05".
        yield (hundredths / PERCENT_FROM_PPM) + "." + (hundredths % PERCENT_FROM_PPM < 10 ? "0" : "")
            + hundredths % PERCENT_FROM_PPM;
      }
      case SHARE_PPM -> Integer.toString(p);
      // A trace has no figure and shows the empty string.
      default -> "";
    };
  }

  /**
   * The gas's name with spaces for underscores.
   */
  public static String plainName(String gas) {
    return gas == null ? "" : gas.replace('_', ' ');
  }

  /**
   * A comparator's strength for one gas's share: none for none, full for all,
   * and otherwise somewhere between.
   */
  public static int gasSignal(int ppm) {
    // Nothing gives 0, and a share at or above the whole gives full strength.
    if (ppm <= 0) {
      return 0;
    }
    if (ppm >= PPM_WHOLE) {
      return FULL_SIGNAL;
    }
    // The share is scaled to 15 and floored, then held to between 1 and 14. So any trace reads at
    // least 1 and nothing short of the whole reaches 15; 500,000 ppm gives 7.
    return (int) Math.max(1, Math.min(FULL_SIGNAL - 1, ppm * (long) FULL_SIGNAL / PPM_WHOLE));
  }

  /**
   * A comparator reading: the chosen gas's share, or the oxygen reading when no
   * gas is chosen. A stale reading gives none.
   */
  public static int comparatorFor(boolean fresh, int oxygen, String chosen, Map<String, Integer> gases) {
    if (chosen == null || chosen.isEmpty()) {
      // With no gas chosen this falls back to the oxygen reading, where comparator handles
      // staleness itself.
      return comparator(fresh, oxygen);
    }
    if (!fresh || gases == null) {
      return 0;
    }
    var ppm = gases.get(chosen);
    // A chosen gas that is missing from the map reads 0, the same as a stale reading.
    return ppm == null ? 0 : gasSignal(ppm);
  }

  /**
   * The carried gas after {@code chosen} in name order, wrapping back to none.
   */
  public static String nextGas(Collection<String> carried, String chosen) {
    // The cycle runs over the carried gases in name order, without repeats.
    var names = byName(carried);
    var now = chosen == null ? "" : chosen;
    if (now.isEmpty()) {
      // From none it goes to the first name, or stays none when nothing is carried.
      return names.isEmpty() ? "" : names.get(0);
    }
    var at = names.indexOf(now);
    // The last name, or a name no longer carried, wraps back to none. For example, with {oxygen,
    // argon, nitrogen}, "" goes to argon, argon to nitrogen, and oxygen to "".
    return at < 0 || at + 1 >= names.size() ? "" : names.get(at + 1);
  }

  /**
   * Whether a vent breathes into its room this tick: running, able to spend,
   * the room's reading fresh and its oxygen not yet full.
   */
  public static boolean ventBreathes(boolean running, long oxygen, long spend, boolean fresh, int roomOxygen) {
    // A spend of zero or below never breathes. The room's oxygen is clamped, so a reading of 100
    // or above stops the vent.
    return running && spend > 0 && oxygen >= spend && fresh && percent(roomOxygen) < FULL_ROOM;
  }

  /** The modes a detector answers to, in order. */
  public static final List<String> MODE_WORDS = List.of("pressurized", "sealed", "breathable", "breached", "straining",
      "scalding", "fire");

  /** How many modes a screen shows across before it begins a row down. */
  public static final int MODES_A_ROW = 4;

  /** The carbon dioxide percentage a breathable room stays below. */
  public static final int BREATHABLE_CO2 = 10;

  /** A comparator's full strength. */
  public static final int FULL_SIGNAL = 15;

  /** A detector screen's reach at the base grade, and the reach that is unlimited. */
  public static final int SCREEN_REACH = 20, ANYWHERE = -1;

  public static final int GATHERER_REACH = 10;
  public static final long GATHERER_PER_PLANT = 10;
  /**
   * gathered clamps the plant count to this limit.
   */
  public static final int GATHERER_MOST_PLANTS = 100;
  public static final long GATHERER_STORE = 10_000;
  public static final int GATHERER_COUNT_TICKS = 100;
  /** A refiner's rate, cost and batch, and what one batch of raw air gives. */
  public static final long REFINER_RAW = 100, REFINER_FE = 40, REFINER_BATCH = 1_000,
      REFINER_OXYGEN = 20 * GATHERER_PER_PLANT, REFINER_NITROGEN = 78 * GATHERER_PER_PLANT;
  /**
   * A batch's shares are 200 oxygen, 780 nitrogen, 10 argon and 10 carbon dioxide, which sum to
   * 1,000, exactly REFINER_BATCH.
   */
  public static final long REFINER_ARGON = GATHERER_PER_PLANT, REFINER_CO2 = GATHERER_PER_PLANT;
  /**
   * The argon and carbon dioxide stores each hold 50 shares, which is 500.
   */
  public static final long REFINER_RAW_STORE = 10_000, REFINER_OXYGEN_STORE = 10_000,
      REFINER_NITROGEN_STORE = 39_000, REFINER_ARGON_STORE = 50 * REFINER_ARGON,
      REFINER_CO2_STORE = REFINER_ARGON_STORE;
  public static final long REFINER_BUFFER = REFINER_RAW_STORE, REFINER_RECEIVE = GAS_PUSH;

  /** A mode held to the known ones, the first for any other. */
  public static int mode(int mode) {
    // Any number outside 0 to 6 becomes MODE_PRESSURIZED, so mode(9) is 0.
    return mode < MODE_PRESSURIZED || mode >= MODES ? MODE_PRESSURIZED : mode;
  }

  /** The mode after {@code mode}, wrapping to the first. */
  public static int nextMode(int mode) {
    // MODE_FIRE (6) wraps to 0.
    return (mode(mode) + 1) % MODES;
  }

  /**
   * Whether a mode's condition reads true for a room, knowing nothing of strain,
   * heat or fire.
   */
  public static boolean signals(int mode, boolean fresh, boolean sealed, boolean pressurized, int co2) {
    // Straining, scalding and fire are passed as false, so those three modes always read false
    // through this overload.
    return signals(mode, fresh, sealed, pressurized, co2, false, false, false);
  }

  /**
   * An oxygen detector's answer: whether {@code mode}'s condition reads true in a
   * room as given. A stale reading answers no mode.
   */
  public static boolean signals(int mode, boolean fresh, boolean sealed, boolean pressurized, int co2,
      boolean straining, boolean scalding, boolean fire) {
    // A stale reading answers no to every mode, including breached, so an unknown room never
    // reports a breach.
    if (!fresh) {
      return false;
    }
    return switch (mode(mode)) {
    case MODE_SEALED -> sealed;
    // Carbon dioxide is clamped before the comparison, so a breathable room needs a reading from 0
    // to 9.
    case MODE_BREATHABLE -> sealed && pressurized && percent(co2) < BREATHABLE_CO2;
    case MODE_BREACHED -> !sealed;
    case MODE_STRAINING -> straining;
    case MODE_SCALDING -> scalding;
    case MODE_FIRE -> fire;
    // Pressurized comes here after mode() has normalised the number, and so does any out-of-range
    // mode.
    default -> sealed && pressurized;
    };
  }

  /**
   * A mode's cell on the screen: its column and its row.
   */
  public static int modeColumn(int mode) {
    // Modes fill a grid four cells wide. Modes 0 to 3 sit on row 0 and 4 to 6 on row 1, so
    // MODE_FIRE (6) is at column 2, row 1.
    return mode(mode) % MODES_A_ROW;
  }

  public static int modeRow(int mode) {
    // The row is the mode divided by four, using the same normalised mode as the column.
    return mode(mode) / MODES_A_ROW;
  }

  /** A detector's comparator strength for a room's oxygen; none when stale. */
  public static int comparator(boolean fresh, int oxygen) {
    // Integer division floors the result: oxygen 50 gives 50 × 15 / 100 = 7, and 100 gives 15.
    return fresh ? percent(oxygen) * FULL_SIGNAL / FULL_ROOM : 0;
  }

  /**
   * A screen's reach at a grade, doubling each grade; the top grade reaches
   * anywhere.
   */
  public static int screenReach(int grade) {
    // The grade is clamped first, so any grade past the top reaches anywhere.
    int g = MachineGrades.Rules.clamp(grade, MachineGrades.count());
    if (g >= MachineGrades.count() - 1) {
      // The last grade is unlimited; if there is only one grade, grade 0 is already unlimited.
      return ANYWHERE;
    }
    // The reach doubles with each grade: 20 at grade 0, 40 at grade 1 and 80 at grade 2.
    return SCREEN_REACH << g;
  }

  /** Whether a screen at a grade reaches {@code distance}. */
  public static boolean screenReaches(int grade, double distance) {
    int reach = screenReach(grade);
    // The distance check applies only with a finite reach, and a negative distance never
    // qualifies.
    return reach == ANYWHERE || distance >= 0.0 && distance <= reach;
  }

  /** The width of a cube reaching {@code reach} each way from its middle. */
  public static int cubeWidth(int reach) {
    // A reach of 10 gives a width of 21, and a negative reach gives 1.
    return Math.max(0, reach) * 2 + 1;
  }

  /** The raw air a gatherer makes from its counted plants at a grade. */
  public static long gathered(int plants, int grade) {
    // The count is held to between 0 and GATHERER_MOST_PLANTS, so 150 plants yield the same as
    // 100.
    int counted = Math.max(0, Math.min(GATHERER_MOST_PLANTS, plants));
    return counted * speed(GATHERER_PER_PLANT, grade);
  }

  /**
   * The refined gases, by their places in {@link #GASES}, with what a batch gives
   * of each and what a refiner can keep of each, in one order.
   */
  public static final int[] REFINED = { GAS_OXYGEN, GAS_NITROGEN, GAS_ARGON, GAS_CARBON_DIOXIDE };
  /**
   * REFINED, REFINED_SHARES and REFINED_STORES are parallel arrays, with index i naming the same
   * gas in all three. refine, mix, batchFits and mixFits index them together, so their order must
   * match.
   */
  public static final long[] REFINED_SHARES = { REFINER_OXYGEN, REFINER_NITROGEN, REFINER_ARGON, REFINER_CO2 },
      REFINED_STORES = { REFINER_OXYGEN_STORE, REFINER_NITROGEN_STORE, REFINER_ARGON_STORE, REFINER_CO2_STORE };

  public static final int DEATOMIZER_TICKS = 200;
  public static final long DEATOMIZER_FE = 100, DEATOMIZER_BUFFER = 10_000, DEATOMIZER_RECEIVE = GAS_PUSH,
      DEATOMIZER_ATOM_STORE = 2_000;

  /**
   * The atoms a block breaks into, by its id.
   */
  public static final Map<String, Long> ATOMS;
  /** The atoms any stone-like block breaks into. */
  public static final long STONE_ATOMS = 10;

  static {
    var atoms = new LinkedHashMap<String, Long>();
    // The ice entries grow ninefold at each step, 20, 180 and 1,620, just as iceWater's do.
    atoms.put("minecraft:ice", 20L);
    atoms.put("minecraft:packed_ice", 180L);
    atoms.put("minecraft:blue_ice", 1_620L);
    atoms.put("minecraft:snow_block", 10L);
    // atomsOf reads these two quartz entries by key for its tag matches, so they have to stay in
    // the map.
    atoms.put("minecraft:quartz", 10L);
    atoms.put("minecraft:quartz_block", 40L);
    atoms.put("minecraft:clay", STONE_ATOMS);
    // Each bare stone name gets the "minecraft:" prefix and the stone figure, the same as clay.
    for (var stone : List.of("sand", "red_sand", "gravel", "stone", "cobblestone", "deepslate", "cobbled_deepslate",
        "end_stone", "terracotta", "calcite", "smooth_basalt")) {
      atoms.put("minecraft:" + stone, STONE_ATOMS);
    }
    // The map is wrapped so it cannot be changed through this field, and it keeps its insertion
    // order.
    ATOMS = Collections.unmodifiableMap(atoms);
  }

  /** One batch of refining: raw air taken, gases made, energy spent, work left over and batches done. */
  public record Refined(long raw, long[] made, long fe, long work, int batches) {
  }

  /**
   * One tick of refining: work builds up by the grade's rate and every whole
   * batch of it turns raw air into its gases while the stores have room.
   */
  public static Refined refine(long raw, long work, long[] rooms, long fe, int grade) {
    // The rate is the work added per tick and the cost is the energy charged per tick, both scaled
    // by grade.
    long rate = speed(REFINER_RAW, grade);
    long cost = speed(REFINER_FE, grade);
    long[] made = new long[REFINED.length];
    long worked = Math.max(0, work);
    // If the first batch cannot fit, the energy is short or the rate is not positive, nothing is
    // taken or spent. The work is handed back unchanged apart from being floored at zero.
    if (!batchFits(raw, rooms, made) || fe < cost || rate <= 0) {
      return new Refined(0, made, 0, worked, 0);
    }
    // Stored work is capped at one batch plus a tick's rate. For example, with rate 100, work 950
    // becomes 1,050, so one batch runs and 50 carry over. With rate 2,500, work 0 becomes 2,500,
    // so two batches run and 500 carry over.
    worked = Math.min(worked + rate, REFINER_BATCH + rate);
    long taken = 0;
    int batches = 0;
    // Each further batch is checked against the raw air still left and the room after this tick's
    // output. If either runs out, the loop stops early and the unused work carries over.
    while (worked >= REFINER_BATCH && batchFits(raw - taken, rooms, made)) {
      taken += REFINER_BATCH;
      worked -= REFINER_BATCH;
      batches++;
      for (int i = 0; i < made.length; i++) {
        made[i] += REFINED_SHARES[i];
      }
    }
    // The full cost is charged for every tick that passes the gate, including ticks that only
    // build up work without finishing a batch.
    return new Refined(taken, made, cost, worked, batches);
  }

  /** Whether one more batch has its raw air and room for all it makes. */
  static boolean batchFits(long raw, long[] rooms, long[] made) {
    // Null or too-short rooms mean nothing fits, so refine then returns nothing.
    if (raw < REFINER_BATCH || rooms == null || rooms.length < REFINED.length) {
      return false;
    }
    for (int i = 0; i < REFINED.length; i++) {
      // Room is measured after what this tick has already made, so a second batch sees the room
      // the first batch left behind.
      if (rooms[i] - made[i] < REFINED_SHARES[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * The places of the stores holding anything, fullest share of its capacity
   * first, equals by place.
   */
  public static int[] fullestFirst(long[] held, long[] capacity) {
    // A null held array gives an empty order. The capacity array is indexed alongside held, so it
    // must be at least as long.
    int n = held == null ? 0 : held.length;
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      // Empty stores are left out of the order entirely.
      if (held[i] > 0) {
        order.add(i);
      }
    }
    // Compares held[b] / capacity[b] with held[a] / capacity[a] by cross products, without overflow.
    order.sort((a, b) -> {
      // Comparing b's share before a's sorts the fullest first. Capacities of zero or below count
      // as 1. For example, held {500, 0, 300} of {1,000, 10, 400} gives {2, 0}, since 0.75 beats
      // 0.5.
      int by = BigInteger.valueOf(held[b]).multiply(BigInteger.valueOf(Math.max(1, capacity[a])))
          .compareTo(BigInteger.valueOf(held[a]).multiply(BigInteger.valueOf(Math.max(1, capacity[b]))));
      // Stores with equal shares keep ascending index order.
      return by != 0 ? by : Integer.compare(a, b);
    });
    return order.stream().mapToInt(Integer::intValue).toArray();
  }

  /**
   * atomsOf tries these tags in this order, after the quartz tags, and any match gives
   * STONE_ATOMS.
   */
  public static final List<String> STONE_TAGS = List.of("forge:stone", "forge:cobblestone", "forge:sand",
      "forge:gravel", "forge:end_stones", "minecraft:sand", "minecraft:base_stone_overworld",
      "minecraft:base_stone_nether", "minecraft:terracotta");

  /**
   * atomsOf matches this suffix only on ids with the "minecraft:" prefix.
   */
  public static final String CONCRETE_POWDER = "_concrete_powder";
  public static final String QUARTZ_TAG = "forge:gems/quartz";
  public static final String QUARTZ_BLOCK_TAG = "forge:storage_blocks/quartz";

  public static final long REATOMIZER_MB = 100;
  public static final int REATOMIZER_TICKS = 100;
  public static final long REATOMIZER_FE = 80, REATOMIZER_OXYGEN_STORE = 10_000, REATOMIZER_BUFFER = 10_000,
      REATOMIZER_RECEIVE = GAS_PUSH;

  /** The oxygen a unit of liquid oxygen is made from. */
  public static final long LIQUEFACTION = 861;
  /**
   * At the base rate of 100 oxygen per tick the liquefier takes nine ticks to gather the 861
   * behind each unit of liquid (see liquefy).
   */
  public static final long LIQUEFIER_OXYGEN = 100, LIQUEFIER_FE = 80, LIQUEFIER_OXYGEN_STORE = 20_000,
      LIQUEFIER_LIQUID_STORE = 10_000, LIQUEFIER_BUFFER = 10_000, LIQUEFIER_RECEIVE = GAS_PUSH;

  /** A heater's or cooler's most power, buffer and intake, and the temperature it keeps a room at. */
  public static final long CLIMATE_WATTS = 1_000, CLIMATE_BUFFER = 10_000, CLIMATE_RECEIVE = 1_000;
  /**
   * climateWatts aims for this temperature, and roomUnits counts air relative to it.
   */
  public static final double CLIMATE_KELVIN = 293.15;
  /** The heat capacity of one unit of room air, in joules per kelvin. */
  public static final double HEAT_CAPACITY = 20.786156545;
  public static final String HEAT_WATTS = "RealmExpansionHeatWatts";

  /**
   * Standard air pressure.
   */
  public static final double ATMOSPHERE_PASCALS = 101_325;

  /**
   * The purifier's energy cost is twice its water rate, which is 20.
   */
  public static final long PURIFIER_WATER = 10, PURIFIER_FE = PURIFIER_WATER * 2;
  public static final long PURIFIER_WATER_STORE = SPLITTER_WATER_STORE, PURIFIER_BUFFER = SPLITTER_WATER_STORE,
      PURIFIER_RECEIVE = SPLITTER_RECEIVE, PURIFIER_VAPOUR_STORE = 10_000;

  /** The vapour that condenses into {@link #VAPOUR_WATER} of water, and the water a block of ice holds. */
  public static final long GAS_MOLE = 1_000, VAPOUR_WATER = 18, ICE_WATER = 1_000;

  public static final int LITHO_TICKS = 200;
  public static final long LITHO_FE = 40, LITHO_BUFFER = 20_000, LITHO_RECEIVE = GAS_PUSH;

  public static final long PUMP_RATE = 1 * TANK_FLOW;
  /**
   * The pump's energy is its rate divided by 50, which is 20 per tick.
   */
  public static final long PUMP_FE = PUMP_RATE / 50, PUMP_BUFFER = CANISTER_MB, PUMP_RECEIVE = PUMP_RATE;

  /**
   * A pump's fill setting moves in steps of ten percent up to whole.
   */
  public static final int PUMP_STEP = FULL_ROOM / 10, PUMP_WHOLE = FULL_ROOM;

  /** The Stefan-Boltzmann constant, in watts per square metre per kelvin^4. */
  public static final double STEFAN_BOLTZMANN = 5.670_374_419e-8;

  /**
   * A radiator's emissivity: the share of a black body's glow it gives.
   */
  public static final double RADIATOR_EMISSIVITY = 0.9;

  /** A radiator's area at the base grade. */
  public static final long RADIATOR_AREA = 10;

  /**
   * A radiator's convection per unit of area at standard pressure, and a heat
   * exchanger's conductance at the base grade.
   */
  public static final long RADIATOR_CONVECTION = 10, EXCHANGER_CONDUCTANCE = 100;

  public static final long EXCHANGE_FE = 100, EXCHANGE_BUFFER = 10_000, EXCHANGE_RECEIVE = 1_000;
  /** The most heat any one exchange moves in a tick. */
  public static final long MOST_HEAT_WATTS = 1_000_000;

  /** A rare gas column's rate, cost, batch and shares, with their limits and stores. */
  public static final long COLUMN_RAW = 1_000, COLUMN_RAW_LEAST = 10, COLUMN_RAW_MOST = 100_000, COLUMN_FE = 80,
      COLUMN_FE_MOST = 10_000, COLUMN_BATCH = 10_000, COLUMN_NEON = 40, COLUMN_KRYPTON = 20, COLUMN_XENON = 10,
      COLUMN_SHARE_MOST = 1_000;
  /**
   * The leftover-air store shares the raw-air store's size.
   */
  public static final long COLUMN_RAW_STORE = 20_000, COLUMN_NEON_STORE = 4_000, COLUMN_KRYPTON_STORE = 2_000,
      COLUMN_XENON_STORE = 1_000, COLUMN_REST_STORE = 20_000, COLUMN_BUFFER = 20_000, COLUMN_RECEIVE = 1_000;
  /** The gases a rare gas column makes, the last being what is left of the air. */
  public static final List<String> COLUMN_GASES = List.of("neon", "krypton", "xenon", "raw_air");
  /** The same, under the names their bars are shown by. */
  public static final List<String> COLUMN_BARS = List.of("neon", "krypton", "xenon", "rest_air");
  /**
   * This array is parallel to COLUMN_GASES, with the leftover air last at COLUMN_REST; skim and
   * columnFits index both with the same i.
   */
  public static final long[] COLUMN_STORES = { COLUMN_NEON_STORE, COLUMN_KRYPTON_STORE, COLUMN_XENON_STORE,
      COLUMN_REST_STORE };
  /** The place of the leftover air in {@link #COLUMN_GASES}. */
  public static final int COLUMN_REST = 3;

  public static final long MIXER_RAW = 100, MIXER_FE = 40, MIXER_RAW_STORE = 10_000, MIXER_BUFFER = 10_000,
      MIXER_RECEIVE = 1_000;

  /**
   * The machines' statuses, numbered from {@link #FIRST_STATUS}.
   */
  public static final int FIRST_STATUS = 100, EMPTY = FIRST_STATUS, HOLDING = FIRST_STATUS + 1,
      GIVING = FIRST_STATUS + 2, SPLITTING = FIRST_STATUS + 3, NO_WATER = FIRST_STATUS + 4,
      NO_POWER = FIRST_STATUS + 5, FULL = FIRST_STATUS + 6, BURNING = FIRST_STATUS + 7, NO_HYDROGEN = FIRST_STATUS + 8,
      BREATHING = FIRST_STATUS + 9, ROOM_FULL = FIRST_STATUS + 10, NO_ROOM = FIRST_STATUS + 11,
      NO_OXYGEN = FIRST_STATUS + 12, BREACHED = FIRST_STATUS + 13, READING = FIRST_STATUS + 14,
      GATHERING = FIRST_STATUS + 15, NOTHING_GROWS = FIRST_STATUS + 16, REFINING = FIRST_STATUS + 17,
      NO_RAW_AIR = FIRST_STATUS + 18, DEATOMIZING = FIRST_STATUS + 19, NOTHING_TO_BREAK = FIRST_STATUS + 20,
      REATOMIZING = FIRST_STATUS + 21, NO_ATOMS = FIRST_STATUS + 22, OPEN_AIR = FIRST_STATUS + 23,
      LIQUEFYING = FIRST_STATUS + 24, HEATING = FIRST_STATUS + 25, COOLING = FIRST_STATUS + 26,
      TEMPERED = FIRST_STATUS + 27, PURIFYING = FIRST_STATUS + 28, NO_ICE = FIRST_STATUS + 29,
      MIXING = FIRST_STATUS + 30, NO_MIX = FIRST_STATUS + 31, RADIATING = FIRST_STATUS + 32,
      EXCHANGING = FIRST_STATUS + 33, NO_PARTNER = FIRST_STATUS + 34, EVEN = FIRST_STATUS + 35,
      PUMPING = FIRST_STATUS + 36, NOTHING_BEHIND = FIRST_STATUS + 37, FILLED = FIRST_STATUS + 38,
      ETCHING = FIRST_STATUS + 39, NO_WAFER = FIRST_STATUS + 40, CONDENSING = FIRST_STATUS + 41,
      CHILLING = FIRST_STATUS + 42, WANTS_GAS = FIRST_STATUS + 43, BOILING = FIRST_STATUS + 44,
      WANTS_LIQUID = FIRST_STATUS + 45, MELTING = FIRST_STATUS + 46, WANTS_SOLID = FIRST_STATUS + 47,
      SKIMMING = FIRST_STATUS + 48, LAST_STATUS = SKIMMING;

  /**
   * The statuses' words, in order.
   */
  public static final List<String> STATUS_WORDS = List.of("empty", "holding", "giving", "splitting", "no_water",
      "no_power", "full", "burning", "no_hydrogen", "breathing", "room_full", "no_room", "no_oxygen", "breached",
      "reading", "gathering", "nothing_grows", "refining", "no_raw_air", "deatomizing", "nothing_to_break",
      "reatomizing", "no_atoms", "open_air", "liquefying", "heating", "cooling", "tempered", "purifying", "no_ice",
      "mixing", "no_mix", "radiating", "exchanging", "no_partner", "even", "pumping", "nothing_behind", "filled",
      "etching", "no_wafer", "condensing", "chilling", "wants_gas", "boiling", "wants_liquid", "melting",
      "wants_solid", "skimming");

  /**
   * The atoms a block breaks into: by its id, then concrete powder, then its
   * quartz and stone tags; none otherwise.
   */
  public static long atomsOf(String id, Collection<String> tags) {
    // A direct id entry takes precedence over every other rule, and a null id skips the map.
    var own = id == null ? null : ATOMS.get(id);
    if (own != null) {
      return own;
    }
    // Concrete powder counts as stone by name alone, before any tags are consulted; for example
    // "minecraft:white_concrete_powder" gives 10.
    if (id != null && id.startsWith("minecraft:") && id.endsWith(CONCRETE_POWDER)) {
      return STONE_ATOMS;
    }
    // With no tags, anything not already matched breaks into nothing.
    if (tags == null) {
      return 0;
    }
    // The block tag is checked before the gem tag, so something tagged both way gets 40, not 10.
    if (tags.contains(QUARTZ_BLOCK_TAG)) {
      return ATOMS.get("minecraft:quartz_block");
    }
    if (tags.contains(QUARTZ_TAG)) {
      return ATOMS.get("minecraft:quartz");
    }
    // The first stone tag found decides, and all of them give the same figure.
    for (var tag : STONE_TAGS) {
      if (tags.contains(tag)) {
        return STONE_ATOMS;
      }
    }
    return 0;
  }

  /**
   * The oxygen a reatomizer makes at a grade.
   */
  public static long atomOxygen(int grade) {
    // The yield is applied to a fixed 100 with no speed step first, unlike made().
    return MachineGrades.yield(100, grade);
  }

  /**
   * A room's air in units of standard air at the kept temperature.
   */
  public static double roomUnits(double pascals, long volume, double kelvin) {
    // Pressure, volume or temperature of zero or below means no air at all.
    if (pascals <= 0 || volume <= 0 || kelvin <= 0) {
      return 0;
    }
    // Units scale with pressure and volume and inversely with temperature. For example, 101,325 Pa
    // and volume 100 at 293.15 K give 100 units, while the same room at 586.3 K gives 50.
    return pascals / ATMOSPHERE_PASCALS * volume * CLIMATE_KELVIN / kelvin;
  }

  /**
   * The heat a heater (positive) or cooler (negative) puts into a room to bring
   * it toward {@link #CLIMATE_KELVIN}, no more than {@code most}.
   */
  public static long climateWatts(boolean cooler, double kelvin, double units, long most) {
    if (kelvin <= 0 || units <= 0 || most <= 0) {
      return 0;
    }
    // The need is positive when the room is below the target and negative when it is above, scaled
    // by the room's heat capacity.
    double need = (CLIMATE_KELVIN - kelvin) * units * HEAT_CAPACITY;
    if (cooler) {
      // A cooler only draws heat out of a room above the target. Its magnitude is rounded up,
      // capped at most, and returned negative.
      return need < 0 ? -Math.min(most, (long) Math.ceil(-need)) : 0;
    }
    // A heater only adds heat below the target. For example, a room at 283.15 K with 10 units
    // needs about 2,078.6, which rounds up to 2,079 and is then capped at most.
    return need > 0 ? Math.min(most, (long) Math.ceil(need)) : 0;
  }

  /** The energy a heater or cooler spends for its heat. */
  public static long climateFe(long watts) {
    // Taking the absolute value makes a cooler's negative watts cost the same energy as a heater's
    // positive ones.
    return Math.abs(watts);
  }

  /** The water a block of ice melts into. */
  public static long iceWater(String id) {
    // A null id is turned into the empty string because switching on a null string throws.
    return switch (id == null ? "" : id) {
      case "minecraft:ice" -> ICE_WATER;
      // Packed ice holds nine times plain ice and blue ice 81 times, which is 9,000 and 81,000.
      case "minecraft:packed_ice" -> 9 * ICE_WATER;
      case "minecraft:blue_ice" -> 81 * ICE_WATER;
      default -> 0;
    };
  }

  /** The water a purifier opens up: the ice's, or else a mole's worth of vapour. */
  public static long opened(long ice, long vapour) {
    // Ice in hand takes precedence over vapour; this only reports an amount, and the caller
    // removes whatever it used.
    if (ice > 0) {
      return ice;
    }
    // Below a full mole of vapour nothing condenses. A mole of 1,000 gives 18 water.
    return vapour >= GAS_MOLE ? VAPOUR_WATER : 0;
  }

  /** The water a purifier melts this tick. */
  public static long melted(long melting, long room, long energy, int grade) {
    long rate = speed(PURIFIER_WATER, grade);
    long cost = speed(PURIFIER_FE, grade);
    // The energy check here only gates the melting; the cost is not returned, so the caller must
    // charge it.
    if (melting <= 0 || room <= 0 || energy < cost) {
      return 0;
    }
    // The melt is the least of the rate, the ice still melting and the room for water.
    return Math.min(rate, Math.min(melting, room));
  }

  /** A fill setting held within the steps offered, full for any other. */
  public static int pumpSetting(int setting) {
    // Only multiples of 10 from 10 to 100 are kept, and anything else counts as full. So 0, 15 and
    // 110 all become 100.
    return setting < PUMP_STEP || setting > FULL_ROOM || setting % PUMP_STEP != 0 ? FULL_ROOM : setting;
  }

  /** The next setting, wrapping from full to the first step. */
  public static int nextPumpSetting(int setting) {
    // Full wraps to the first step; 30 goes to 40, and an invalid 15 counts as full and goes to
    // 10.
    return pumpSetting(setting) >= PUMP_WHOLE ? PUMP_STEP : pumpSetting(setting) + PUMP_STEP;
  }

  /**
   * What a pump takes this tick: its rate, but no further than the setting's
   * share of the capacity.
   */
  public static long pumpRoom(long held, long capacity, int setting, long rate) {
    if (rate <= 0) {
      return 0;
    }
    var share = pumpSetting(setting);
    if (share >= PUMP_WHOLE) {
      // At the full setting the pump runs at its rate, whatever its store already holds.
      return rate;
    }
    if (capacity <= 0) {
      return 0;
    }
    // The share of the capacity, worked out without overflowing.
    var most = capacity / PUMP_WHOLE * share + capacity % PUMP_WHOLE * share / PUMP_WHOLE;
    // The pump fills only up to the setting's share and takes nothing once held reaches it. For
    // example, capacity 10,000 at setting 30 allows 3,000, so with 2,500 held it takes min(1,000,
    // 500) = 500.
    return Math.max(0, Math.min(rate, most - Math.max(0, held)));
  }

  /**
   * The heat a radiator brings into a room from outside, by glow and
   * convection, never more than would even the two out.
   */
  public static long radiated(double room, double outside, double outsidePascals, double units, int grade) {
    // A non-positive temperature or room size moves no heat.
    if (room <= 0 || outside <= 0 || units <= 0) {
      return 0;
    }
    double area = speed(RADIATOR_AREA, grade);
    // The glow is the radiator's share of the black-body difference between outside and room. It
    // is positive when outside is hotter, so heat flows into the room.
    double radiation = STEFAN_BOLTZMANN * RADIATOR_EMISSIVITY * area * (Math.pow(outside, 4) - Math.pow(room, 4));
    // Convection scales with the outside pressure against one atmosphere, so in a vacuum only glow
    // is left.
    double air = Math.max(0, outsidePascals) / ATMOSPHERE_PASCALS;
    double convection = RADIATOR_CONVECTION * area * air * (outside - room);
    // The cap is the heat that would bring the room to the outside temperature. For example, with
    // area 10, outside 303.15 K, room 293.15 K and one atmosphere, convection is 1,000 and glow is
    // about 541, giving about 1,541 unless that cap is lower.
    return heldWatts(radiation + convection, Math.abs(outside - room) * units * HEAT_CAPACITY);
  }

  /**
   * The heat an exchanger brings into a room from another, never more than
   * would even the two out.
   */
  public static long exchanged(double room, double other, double units, double otherUnits, int grade) {
    if (room <= 0 || other <= 0 || units <= 0 || otherUnits <= 0) {
      return 0;
    }
    double mine = units * HEAT_CAPACITY;
    double theirs = otherUnits * HEAT_CAPACITY;
    // Heat moves at the grade's conductance times the temperature gap. It is capped by the gap
    // times the two capacities combined as mine × theirs / (mine + theirs). For example, with 10
    // units each that product is about 103.9, so a 20 K gap caps at about 2,078.6 while
    // conductance 100 asks for 2,000.
    return heldWatts(speed(EXCHANGER_CONDUCTANCE, grade) * (other - room),
        Math.abs(other - room) * mine * theirs / (mine + theirs));
  }

  /** Heat held to {@code most} and to {@link #MOST_HEAT_WATTS}, keeping its sign. */
  static long heldWatts(double watts, double most) {
    // Zero heat or a non-positive cap moves nothing.
    if (Math.abs(watts) <= 0 || most <= 0) {
      return 0;
    }
    // The magnitude is capped and rounded first; MOST_HEAT_WATTS applies next, and then the
    // original sign comes back. For example, −1,541.4 under a cap of 20,786 gives −1,541.
    long held = Math.round(Math.min(Math.abs(watts), most));
    return (long) Math.signum(watts) * Math.min(MOST_HEAT_WATTS, held);
  }

  /** A column batch's shares of each gas, the rest being leftover air. */
  public static long[] columnShares(long neon, long krypton, long xenon) {
    long n = share(neon);
    long k = share(krypton);
    long x = share(xenon);
    // Each share is held to between 0 and 1,000, so the leftover air is never below 10,000 − 3,000
    // = 7,000. The base shares of 40, 20 and 10 leave 9,930.
    return new long[] { n, k, x, COLUMN_BATCH - n - k - x };
  }

  private static long share(long value) {
    return Math.max(0, Math.min(COLUMN_SHARE_MOST, value));
  }

  public static long columnRate(long value) {
    // Rates are held to between 10 and 100,000, so a column always makes some progress.
    return Math.max(COLUMN_RAW_LEAST, Math.min(COLUMN_RAW_MOST, value));
  }

  public static long columnPower(long value) {
    // Energy settings are held to between 0 and 10,000.
    return Math.max(0, Math.min(COLUMN_FE_MOST, value));
  }

  /** One tick of a column: raw air taken, gases made, leftover air vented, energy spent, work left and batches done. */
  public record Skimmed(long raw, long[] made, long vented, long fe, long work, int batches) {
  }

  /** One tick of a column at a grade, with its base shares. */
  public static Skimmed skim(long raw, long work, long[] rooms, long fe, int grade) {
    // The grade scales the rate and cost; the shares are always the base ones.
    return skim(raw, work, rooms, fe, speed(COLUMN_RAW, grade), speed(COLUMN_FE, grade),
        columnShares(COLUMN_NEON, COLUMN_KRYPTON, COLUMN_XENON));
  }

  /**
   * One tick of a column: work builds up by the rate and every whole batch of it
   * skims raw air into its gases; leftover air past its store is vented.
   */
  public static Skimmed skim(long raw, long work, long[] rooms, long fe, long rate, long cost, long[] shares) {
    long[] made = new long[COLUMN_GASES.size()];
    long worked = Math.max(0, work);
    // The gate matches refine's: no fitting batch, short energy or no rate returns nothing, keeps
    // the work and spends nothing.
    if (!columnFits(raw, rooms, made, shares) || fe < cost || rate <= 0) {
      return new Skimmed(0, made, 0, 0, worked, 0);
    }
    // Stored work is capped at one batch plus a tick's rate, just as in refine.
    worked = Math.min(worked + rate, COLUMN_BATCH + rate);
    long taken = 0;
    long vented = 0;
    int batches = 0;
    // Each batch is checked against the raw air left and the room for the three rare gases only.
    while (worked >= COLUMN_BATCH && columnFits(raw - taken, rooms, made, shares)) {
      taken += COLUMN_BATCH;
      worked -= COLUMN_BATCH;
      batches++;
      for (int i = 0; i < made.length; i++) {
        if (i != COLUMN_REST) {
          made[i] += shares[i];
        } else {
          // The leftover air keeps only what fits after this tick's output, and the excess is
          // counted as vented. For example, with room 5,000 and share 9,930 the first batch keeps
          // 5,000 and vents 4,930; a second batch keeps 0 and vents 9,930.
          long kept = Math.max(0, Math.min(shares[i], rooms[i] - made[i]));
          made[i] += kept;
          vented += shares[i] - kept;
        }
      }
    }
    // Raw air taken always equals batches × COLUMN_BATCH, and the full cost is charged even when
    // no batch finishes.
    return new Skimmed(taken, made, vented, cost, worked, batches);
  }

  /** Whether one more column batch has its raw air and room for all but the leftover air. */
  static boolean columnFits(long raw, long[] rooms, long[] made, long[] shares) {
    // Missing or short rooms or shares mean nothing fits, which also stops shares from being
    // indexed past its end.
    if (raw < COLUMN_BATCH || rooms == null || rooms.length < COLUMN_GASES.size() || shares == null
        || shares.length < COLUMN_GASES.size()) {
      return false;
    }
    for (int i = 0; i < COLUMN_GASES.size(); i++) {
      // The leftover air is skipped here because skim vents whatever does not fit, so a full
      // leftover store never blocks a batch.
      if (i != COLUMN_REST && rooms[i] - made[i] < shares[i]) {
        return false;
      }
    }
    return true;
  }

  /** One tick of mixing: gases taken, raw air made, energy spent, work left and batches done. */
  public record Mixed(long[] taken, long raw, long fe, long work, int batches) {
  }

  /**
   * One tick of mixing: work builds up by the grade's rate and every whole batch
   * of it mixes the refined gases back into raw air while there is room.
   */
  public static Mixed mix(long[] held, long work, long room, long fe, int grade) {
    // Mixing runs refining backwards: it uses the refiner's batch size and shares, but the mixer's
    // own rate and cost.
    long rate = speed(MIXER_RAW, grade);
    long cost = speed(MIXER_FE, grade);
    long[] taken = new long[REFINED.length];
    long worked = Math.max(0, work);
    // The first batch is checked with nothing made yet. A failure leaves the work unchanged and
    // spends nothing.
    if (!mixFits(held, taken, room, 0) || fe < cost || rate <= 0) {
      return new Mixed(taken, 0, 0, worked, 0);
    }
    worked = Math.min(worked + rate, REFINER_BATCH + rate);
    long made = 0;
    int batches = 0;
    // Each batch takes REFINED_SHARES of every gas and makes REFINER_BATCH of raw air, while every
    // gas and the single raw-air room last.
    while (worked >= REFINER_BATCH && mixFits(held, taken, room, made)) {
      made += REFINER_BATCH;
      worked -= REFINER_BATCH;
      batches++;
      for (int i = 0; i < taken.length; i++) {
        taken[i] += REFINED_SHARES[i];
      }
    }
    return new Mixed(taken, made, cost, worked, batches);
  }

  /** Whether one more mix has all its gases and room for its raw air. */
  static boolean mixFits(long[] held, long[] taken, long room, long made) {
    // Room is measured after this tick's raw air, and null or short holdings mean nothing fits.
    if (held == null || held.length < REFINED.length || room - made < REFINER_BATCH) {
      return false;
    }
    for (int i = 0; i < REFINED.length; i++) {
      // Each gas must still hold a full share after what this tick has already taken.
      if (held[i] - taken[i] < REFINED_SHARES[i]) {
        return false;
      }
    }
    return true;
  }

  /** One tick of liquefying: oxygen taken, liquid made, energy spent and work left. */
  public record Liquefied(long oxygen, long liquid, long fe, long work) {
  }

  /**
   * One tick of liquefying: work builds up by the grade's rate and every
   * {@link #LIQUEFACTION} of it turns that much oxygen into one unit of liquid.
   */
  public static Liquefied liquefy(long oxygen, long work, long room, long fe, int grade) {
    long rate = speed(LIQUEFIER_OXYGEN, grade);
    long cost = speed(LIQUEFIER_FE, grade);
    long worked = Math.max(0, work);
    // Liquefying needs at least one unit's worth of oxygen, room for one unit of liquid, enough
    // energy and a positive rate.
    if (oxygen < LIQUEFACTION || room < 1 || fe < cost || rate <= 0) {
      return new Liquefied(0, 0, 0, worked);
    }
    // Stored work is capped at one unit's worth plus a tick. For example, at rate 100 the first
    // unit comes on the ninth tick, once work reaches 900, leaving 39.
    worked = Math.min(worked + rate, LIQUEFACTION + rate);
    long taken = 0;
    long made = 0;
    // Room counts units of liquid, and each unit takes exactly LIQUEFACTION oxygen and work.
    while (worked >= LIQUEFACTION && oxygen - taken >= LIQUEFACTION && made < room) {
      taken += LIQUEFACTION;
      worked -= LIQUEFACTION;
      made++;
    }
    return new Liquefied(taken, made, cost, worked);
  }

  /** Whether a status is one of a machine at work. */
  public static boolean working(int status) {
    // GIVING and READING count as work. EMPTY, HOLDING, FULL, TEMPERED, EVEN, FILLED, OPEN_AIR,
    // the no_ statuses and the wants_ statuses do not.
    return status == GIVING || status == SPLITTING || status == BURNING || status == BREATHING || status == READING
        || status == GATHERING || status == REFINING || status == DEATOMIZING || status == REATOMIZING
        || status == LIQUEFYING || status == HEATING || status == COOLING || status == PURIFYING || status == MIXING
        || status == RADIATING || status == EXCHANGING || status == PUMPING || status == ETCHING
        || status == CONDENSING || status == CHILLING || status == BOILING || status == MELTING
        || status == SKIMMING;
  }

  /** A status's word, or the empty one for none. */
  public static String statusWord(int status) {
    // The offset from FIRST_STATUS indexes STATUS_WORDS: SPLITTING (103) gives "splitting", while
    // 99 or 149 give the empty word.
    int at = status - FIRST_STATUS;
    return at >= 0 && at < STATUS_WORDS.size() ? STATUS_WORDS.get(at) : "";
  }

  /** Two figures, each held to an int's range, packed into one long. */
  public static long pack(long high, long low) {
    // Both halves are held to between 0 and Integer.MAX_VALUE, so the low half never reaches bit
    // 31 and the high half fits above it. For example, pack(3, 5) gives 12,884,901,893, and a
    // negative figure packs as 0.
    return Math.max(0, Math.min(Integer.MAX_VALUE, high)) << 32 | Math.max(0, Math.min(Integer.MAX_VALUE, low));
  }

  /**
   * The unsigned shift brings back the high half with no sign fill.
   */
  public static long high(long packed) {
    return packed >>> 32;
  }

  /**
   * The mask brings back the low 32 bits.
   */
  public static long low(long packed) {
    return packed & 0xFFFF_FFFFL;
  }

  /**
   * A room's reading packed into one long: its flags in the low bits, its carbon
   * dioxide above them and its volume from bit 16.
   */
  public static long packRoom(int co2, boolean sealed, boolean pressurized, boolean fresh, long volume) {
    // Sealed, pressurized and fresh take bits 0, 1 and 2; bits 3 to 7 stay clear.
    long flags = (sealed ? 1 : 0) | (pressurized ? 2 : 0) | (fresh ? 4 : 0);
    // The carbon dioxide is clamped to between 0 and 100 so it fits bits 8 to 15. The volume is
    // held to 31 bits from bit 16, so the reading reaches no higher than bit 46. For example, co2
    // 12, all flags set and volume 300 packs to 19,663,879.
    return Math.max(0, Math.min(Integer.MAX_VALUE, volume)) << 16 | (long) percent(co2) << 8 | flags;
  }

  public static int roomCo2(long packed) {
    // This reads back the 8 bits at 8 to 15.
    return (int) (packed >>> 8 & 0xFF);
  }

  public static boolean roomSealed(long packed) {
    return (packed & 1) != 0;
  }

  public static boolean roomPressurized(long packed) {
    return (packed & 2) != 0;
  }

  public static boolean roomFresh(long packed) {
    return (packed & 4) != 0;
  }

  public static long roomVolume(long packed) {
    // The 31-bit mask matches the clamp in packRoom.
    return packed >>> 16 & 0x7FFF_FFFFL;
  }

  /**
   * A detector's state packed into one long: the room's reading in the low 48
   * bits, the mode above it and the signal at bit 51.
   */
  public static long packDetector(long room, int mode, boolean signal) {
    // The room's low 48 bits always hold a packRoom reading whole. The mode, from 0 to 6, fits the
    // three bits at 48 to 50, and the signal sits alone at bit 51.
    return room & 0xFFFF_FFFF_FFFFL | (long) mode(mode) << 48 | (signal ? 1L << 51 : 0);
  }

  public static int detectorMode(long packed) {
    // Three bits can read 7, which mode() turns back into MODE_PRESSURIZED.
    return mode((int) (packed >>> 48 & 7));
  }

  public static boolean detectorSignal(long packed) {
    // This reads bit 51 alone, so it is independent of the mode bits.
    return (packed >>> 51 & 1) != 0;
  }
}
