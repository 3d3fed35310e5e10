/*
 * Holds the tunable settings and the pure rules for the condenser, the teleporter pad and the star
 * forge. Each volatile setting starts at its DEFAULT_ constant and reset restores them; the
 * celestial array and grid settings are only stored here. Methods take plain values and return
 * amounts, flags or int codes. For the condenser, catalysed and taken each take a drawn amount
 * such as drawn returns. For the pad, charged builds a charge that ready tests, beforeCrossing and
 * afterCrossing pick an outcome, and spent prices it.
 */
package com.teldavo.blacktech.content;

import java.util.List;
import java.util.Locale;

public final class HeavenRules {

   private HeavenRules() {}

   public static final long DEFAULT_HEAVENLY_CONDENSER_PER_TICK = 20;

   public static final long DEFAULT_HEAVENLY_CONDENSER_STORE = 100_000;

   public static final long DEFAULT_HEAVENLY_CONDENSER_PUSH_PER_TICK = 1_000;

   public static final long DEFAULT_HEAVENLY_CONDENSER_CATALYST = 10;

   public static final int CATALYST_SLOT = 1;

   public static final String CATALYST_TAG = "condenser_catalysts";

   /**
    * Live condenser settings, volatile so a value written on one thread is seen by the next read
    * on any other; of these, only condenserCatalyst is read in this class, by catalysed.
    */
   public static volatile long condenserPerTick = DEFAULT_HEAVENLY_CONDENSER_PER_TICK;

   public static volatile long condenserStore = DEFAULT_HEAVENLY_CONDENSER_STORE;

   public static volatile long condenserPushPerTick =
         DEFAULT_HEAVENLY_CONDENSER_PUSH_PER_TICK;

   public static volatile long condenserCatalyst = DEFAULT_HEAVENLY_CONDENSER_CATALYST;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_FE_WITHIN = 50_000;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_FE_ACROSS = 500_000;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_ISE_WITHIN = 1_000;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_ISE_ACROSS = 10_000;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_FE_BUFFER = 1_000_000;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_FE_PER_TICK = 10_000;

   public static final long DEFAULT_HEAVENLY_TELEPORTER_ISE_STORE = 100_000;

   /**
    * charged never climbs past this and ready needs it reached, so a full charge takes 40 aiming
    * ticks from zero.
    */
   public static final int CHARGE_TICKS = 40;

   public static volatile long teleporterFeWithin = DEFAULT_HEAVENLY_TELEPORTER_FE_WITHIN;

   public static volatile long teleporterFeAcross = DEFAULT_HEAVENLY_TELEPORTER_FE_ACROSS;

   public static volatile long teleporterIseWithin =
         DEFAULT_HEAVENLY_TELEPORTER_ISE_WITHIN;

   public static volatile long teleporterIseAcross =
         DEFAULT_HEAVENLY_TELEPORTER_ISE_ACROSS;

   public static volatile long teleporterFeBuffer = DEFAULT_HEAVENLY_TELEPORTER_FE_BUFFER;

   public static volatile long teleporterFePerTick =
         DEFAULT_HEAVENLY_TELEPORTER_FE_PER_TICK;

   public static volatile long teleporterIseStore = DEFAULT_HEAVENLY_TELEPORTER_ISE_STORE;

   public static final long DEFAULT_STAR_FORGE_ISE_STORE = 20_000;

   public static final long DEFAULT_STAR_FORGE_FE_BUFFER = 1_000_000;

   public static final long DEFAULT_STAR_FORGE_FE_PER_TICK = 10_000;

   public static volatile long forgeIseStore = DEFAULT_STAR_FORGE_ISE_STORE;

   public static volatile long forgeFeBuffer = DEFAULT_STAR_FORGE_FE_BUFFER;

   public static volatile long forgeFePerTick = DEFAULT_STAR_FORGE_FE_PER_TICK;

   public static final int FORGE_MOST = 64;

   public static final long DEFAULT_CELESTIAL_FE_PER_MIRROR = 100;

   public static final long DEFAULT_CELESTIAL_ISE_PER_MIRROR = 10;

   public static final long DEFAULT_CELESTIAL_FE_BUFFER = 1_000_000;

   public static final long DEFAULT_CELESTIAL_ISE_STORE = 100_000;

   public static final long DEFAULT_CELESTIAL_FE_PUSH_PER_TICK = 10_000;

   public static final long DEFAULT_CELESTIAL_ISE_PUSH_PER_TICK = 1_000;

   public static volatile long arrayFePerMirror = DEFAULT_CELESTIAL_FE_PER_MIRROR;

   public static volatile long arrayIsePerMirror = DEFAULT_CELESTIAL_ISE_PER_MIRROR;

   public static volatile long arrayFeBuffer = DEFAULT_CELESTIAL_FE_BUFFER;

   public static volatile long arrayIseStore = DEFAULT_CELESTIAL_ISE_STORE;

   public static volatile long arrayFePushPerTick = DEFAULT_CELESTIAL_FE_PUSH_PER_TICK;

   public static volatile long arrayIsePushPerTick = DEFAULT_CELESTIAL_ISE_PUSH_PER_TICK;

   public static final long DEFAULT_GRID_LOSS_PERCENT = 10;

   public static final long DEFAULT_GRID_PER_TICK = 10_000;

   public static final long DEFAULT_GRID_BUFFER = 100_000;

   public static volatile long gridLossPercent = DEFAULT_GRID_LOSS_PERCENT;

   public static volatile long gridPerTick = DEFAULT_GRID_PER_TICK;

   public static volatile long gridBuffer = DEFAULT_GRID_BUFFER;

   public static final String NO_ELEMENT = "";

   /**
    * ELEMENTS and ELEMENT_WORDS are parallel: planeElement maps a match at index i of
    * ELEMENT_WORDS to ELEMENTS.get(i), so both lists must keep the same order and length.
    */
   public static final List<String> ELEMENTS = List.of("metal", "wood", "water", "fire",
         "earth");

   public static final List<String> ELEMENT_WORDS = List.of("jin", "mu", "shui", "huo",
         "tu");

   /**
    * Side ordinal excluded by condenserGives and padTakesEnergy, and the only side forgeTakesItems
    * accepts.
    */
   public static final int TOP = 1;

   /**
    * Lowercases, drops any namespace up to the first colon, splits on underscore, slash, hyphen
    * and dot, and returns the element of the first matching word. For each word the English list
    * is checked before the pinyin one. Example: "Mod:Deep_Shui-Fire" gives words deep, shui, fire;
    * shui matches first, giving "water". Null or no match gives NO_ELEMENT.
    */
   public static String planeElement(String biomePath) {
      if (biomePath == null)
         return NO_ELEMENT;
      String path = biomePath.toLowerCase(Locale.ROOT);
      int colon = path.indexOf(':');
      if (colon >= 0)
         path = path.substring(colon + 1);
      // Each word of the biome path may name an element, in English or in pinyin.
      for (String word : path.split("[_/\\-.]")) {
         int english = ELEMENTS.indexOf(word);
         if (english >= 0)
            return ELEMENTS.get(english);
         int theirs = ELEMENT_WORDS.indexOf(word);
         if (theirs >= 0)
            return ELEMENTS.get(theirs);
      }
      return NO_ELEMENT;
   }

   /**
    * Exact, case-sensitive check against ELEMENTS: "fire" passes, while "Fire", a pinyin word or
    * null give NO_ELEMENT.
    */
   public static String element(String value) {
      return value != null && ELEMENTS.contains(value) ? value : NO_ELEMENT;
   }

   /**
    * A valid own element wins; otherwise the plane's element, itself validated, or NO_ELEMENT.
    */
   public static String attuned(String set, String plane) {
      String own = element(set);
      return own.isEmpty() ? element(plane) : own;
   }

   /**
    * Zero outside the heavens or for a non-positive rate. With roof set and a valid element equal
    * to the validated plane element, the rate rises by half with integer division: 20 gives 30, 7
    * gives 10. plane must be an element name, not a raw biome path.
    */
   public static long drawn(long perTick, boolean heavens, boolean roof, String element,
         String plane) {
      if (!heavens || perTick <= 0)
         return 0;
      String own = element(element);
      // Half again as much when attuned to the plane's own element.
      boolean home = roof && !own.isEmpty() && own.equals(element(plane));
      return home ? perTick + perTick / 2 : perTick;
   }

   /**
    * Unkindled or non-positive input passes through, floored at zero. Otherwise it is multiplied
    * by condenserCatalyst, floored at 1, and saturates at Long.MAX_VALUE instead of overflowing;
    * with defaults, 30 becomes 300.
    */
   public static long catalysed(long drawn, boolean kindled) {
      if (!kindled || drawn <= 0)
         return Math.max(0, drawn);
      long times = Math.max(1L, condenserCatalyst);
      return drawn > Long.MAX_VALUE / times ? Long.MAX_VALUE : drawn * times;
   }

   /**
    * Caps drawn by what MachineRules.room returns for held and capacity, then floors at zero, so a
    * negative room never yields a negative take.
    */
   public static long taken(long held, long capacity, long drawn) {
      return Math.max(0, Math.min(drawn, MachineRules.room(held, capacity)));
   }

   public static final int CROSSED = 0;

   public static final int TWIN_GONE = 1;

   public static final int NOT_ENOUGH = 2;

   public static final int COVERED = 3;

   public static final int REFUSED = 4;

   public static final int UNANCHORED = 5;

   /**
    * Checks run in order, so a stopped condenser reports 16 even when full, and a full one reports
    * 7 whatever it draws; 0 means running with room but nothing drawn.
    */
   public static int condenserStatus(boolean running, long room, long drawn) {
      if (!running)
         return 16;
      if (room <= 0)
         return 7;
      return drawn > 0 ? 17 : 0;
   }

   public static boolean condenserGives(int dirOrdinal) {
      return dirOrdinal != TOP;
   }

   public static final int BOTTOM = 0;

   /**
    * across picks the across price (500,000 FE by default, against 50,000 within); a negative
    * setting costs zero.
    */
   public static long crossingFe(boolean across) {
      return Math.max(0, across ? teleporterFeAcross : teleporterFeWithin);
   }

   public static long crossingIse(boolean across) {
      return Math.max(0, across ? teleporterIseAcross : teleporterIseWithin);
   }

   /**
    * FE must come from the pad alone, while ISE may be pooled from pad and twin, each floored at
    * zero: pad 400 plus twin 700 covers a 1,000 ISE crossing.
    */
   public static boolean affords(long padFe, long padIse, long twinIse, long fe, long ise) {
      return Math.max(0, padFe) >= fe
            && Math.max(0, padIse) + Math.max(0, twinIse) >= ise;
   }

   /**
    * The pad pays ISE first, up to the need, and iseFromTwin covers the rest, so for a
    * non-negative need the two add up to it: need 1,000 with pad 400 gives pad 400, twin 600.
    */
   public static long iseFromPad(long padIse, long ise) {
      return Math.max(0, Math.min(padIse, ise));
   }

   public static long iseFromTwin(long padIse, long ise) {
      return Math.max(0, ise - iseFromPad(padIse, ise));
   }

   /**
    * Equal positions only count within the same named world; a null or empty first world never
    * matches.
    */
   public static boolean twins(String worldA, long posA, String worldB, long posB) {
      return worldA != null && !worldA.isEmpty() && worldA.equals(worldB)
            && posA == posB;
   }

   /**
    * Needs a non-empty marked world and a non-null target, and fails when the target is the marked
    * spot itself, in the same world at the same position.
    */
   public static boolean pairable(String markedWorld, long markedPos, String world,
         long pos) {
      return markedWorld != null && !markedWorld.isEmpty() && world != null
            && (!markedWorld.equals(world) || markedPos != pos);
   }

   /**
    * Aiming adds one tick, treating a negative charge as zero and capping at CHARGE_TICKS (39 goes
    * to 40, 40 stays 40); not aiming drops it to zero.
    */
   public static int charged(int charge, boolean aiming) {
      return aiming ? Math.min(Math.max(0, charge) + 1, CHARGE_TICKS) : 0;
   }

   public static boolean ready(int charge) {
      return charge >= CHARGE_TICKS;
   }

   public static int teleporterStatus(boolean heavens, boolean paired, int charge,
         long padFe, long fe) {
      return teleporterStatus(heavens, true, paired, charge, padFe, fe);
   }

   /**
    * The first failing test decides the code; any charge in progress reports 19 before energy is
    * looked at, and otherwise the pad's FE, floored at zero, against fe picks 20 or 21.
    */
   public static int teleporterStatus(boolean heavens, boolean opens, boolean paired,
         int charge, long padFe, long fe) {
      if (!heavens)
         return 16;
      if (!opens)
         return 37;
      if (!paired)
         return 18;
      if (charge > 0)
         return 19;
      return Math.max(0, padFe) >= fe ? 20 : 21;
   }

   /**
    * An anchor always opens the pad; without one it opens for every reach except 2.
    */
   public static boolean padOpens(boolean anchor, int reach) {
      return anchor || reach != 2;
   }

   public static boolean anchored(boolean anchorHere, int reachHere, boolean anchorThere,
         int reachThere) {
      return padOpens(anchorHere, reachHere) && padOpens(anchorThere, reachThere);
   }

   public static int beforeCrossing(boolean paired, boolean affords, boolean roomAtTwin) {
      return beforeCrossing(paired, true, affords, roomAtTwin);
   }

   /**
    * Precedence: a missing twin, then a missing anchor, then lack of energy; only then does room
    * at the twin choose CROSSED over COVERED.
    */
   public static int beforeCrossing(boolean paired, boolean anchored, boolean affords,
         boolean roomAtTwin) {
      if (!paired)
         return TWIN_GONE;
      if (!anchored)
         return UNANCHORED;
      if (!affords)
         return NOT_ENOUGH;
      return roomAtTwin ? CROSSED : COVERED;
   }

   /**
    * Room beside the teleporter keeps CROSSED; none gives REFUSED.
    */
   public static int afterCrossing(boolean roomBesideTeleporter) {
      return roomBesideTeleporter ? CROSSED : REFUSED;
   }

   /**
    * FE floored at zero for CROSSED, nothing for any other outcome.
    */
   public static long spent(int outcome, long fe) {
      return outcome == CROSSED ? Math.max(0, fe) : 0;
   }

   public static boolean padTakesEnergy(int side) {
      return side != TOP;
   }

   /**
    * Clamps a batch size to 1 through FORGE_MOST: 0 gives 1, 100 gives 64.
    */
   public static int forgeCount(int held) {
      return Math.max(1, Math.min(FORGE_MOST, held));
   }

   public static int forgeTicks(int ticks) {
      return Math.max(1, ticks);
   }

   public static long forgeCost(long ise) {
      return Math.max(0, ise);
   }

   /**
    * Compares against the clamped count, so a count of 0 still needs 1 item and a count of 100
    * needs only 64.
    */
   public static boolean enough(int held, int count) {
      return held >= forgeCount(count);
   }

   /**
    * Clamps cost to zero or more and ticks to one or more before handing both, with progress, to
    * MachineRules.smeltShare.
    */
   public static long forgeShare(long cost, int ticks, int progress) {
      return MachineRules.smeltShare(forgeCost(cost), forgeTicks(ticks), progress);
   }

   /**
    * The first failing check decides the code, with the FE share tested before the ISE share and
    * negative shares counting as zero; 22 only when every check passes.
    */
   public static int forgeStatus(boolean heavens, boolean knownMaterial, boolean haveAll,
         boolean roomToForge, long feHeld, long feShare, long iseHeld, long iseShare) {
      if (!heavens)
         return 16;
      if (!knownMaterial)
         return 0;
      if (!haveAll)
         return 24;
      if (!roomToForge)
         return 7;
      if (feHeld < Math.max(0, feShare))
         return 9;
      if (iseHeld < Math.max(0, iseShare))
         return 23;
      return 22;
   }

   /**
    * Items go in only at TOP and come out only at BOTTOM, while energy enters on every other side.
    */
   public static boolean forgeTakesItems(int side) {
      return side == TOP;
   }

   public static boolean forgeGivesItems(int side) {
      return side == BOTTOM;
   }

   public static boolean forgeTakesEnergy(int side) {
      return side != TOP && side != BOTTOM;
   }

   /**
    * HeavenTier.reset restores the world list separately.
    */
   public static void reset() {
      condenserPerTick = DEFAULT_HEAVENLY_CONDENSER_PER_TICK;
      condenserStore = DEFAULT_HEAVENLY_CONDENSER_STORE;
      condenserPushPerTick = DEFAULT_HEAVENLY_CONDENSER_PUSH_PER_TICK;
      condenserCatalyst = DEFAULT_HEAVENLY_CONDENSER_CATALYST;
      teleporterFeWithin = DEFAULT_HEAVENLY_TELEPORTER_FE_WITHIN;
      teleporterFeAcross = DEFAULT_HEAVENLY_TELEPORTER_FE_ACROSS;
      teleporterIseWithin = DEFAULT_HEAVENLY_TELEPORTER_ISE_WITHIN;
      teleporterIseAcross = DEFAULT_HEAVENLY_TELEPORTER_ISE_ACROSS;
      teleporterFeBuffer = DEFAULT_HEAVENLY_TELEPORTER_FE_BUFFER;
      teleporterFePerTick = DEFAULT_HEAVENLY_TELEPORTER_FE_PER_TICK;
      teleporterIseStore = DEFAULT_HEAVENLY_TELEPORTER_ISE_STORE;
      forgeIseStore = DEFAULT_STAR_FORGE_ISE_STORE;
      forgeFeBuffer = DEFAULT_STAR_FORGE_FE_BUFFER;
      forgeFePerTick = DEFAULT_STAR_FORGE_FE_PER_TICK;
      arrayFePerMirror = DEFAULT_CELESTIAL_FE_PER_MIRROR;
      arrayIsePerMirror = DEFAULT_CELESTIAL_ISE_PER_MIRROR;
      arrayFeBuffer = DEFAULT_CELESTIAL_FE_BUFFER;
      arrayIseStore = DEFAULT_CELESTIAL_ISE_STORE;
      arrayFePushPerTick = DEFAULT_CELESTIAL_FE_PUSH_PER_TICK;
      arrayIsePushPerTick = DEFAULT_CELESTIAL_ISE_PUSH_PER_TICK;
      gridLossPercent = DEFAULT_GRID_LOSS_PERCENT;
      gridPerTick = DEFAULT_GRID_PER_TICK;
      gridBuffer = DEFAULT_GRID_BUFFER;
   }
}
