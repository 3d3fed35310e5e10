/*
 * Pure arithmetic and predicates for the void gatherer, with no game types. The machine reads the
 * world and its slots and passes plain numbers and flags in. Back come darkness, status codes, how
 * much SE to bind, whether a stone may be eaten and how much ISE to accept. Every method clamps
 * negative inputs to 0 rather than failing.
 */
package com.teldavo.blacktech.content;

import java.util.Collection;

/**
 * The void gatherer's rules: while it is dark over the machine, the machine
 * binds spiritual energy from its buffer into dark matter, one
 * {@link #DARK_MATTER_SE} piece at a time. Pure Java, no Minecraft; the machine
 * reads the world and feeds these gates.
 *
 * <p>
 * Dark means open sky over the machine and, in a world with sky light that is
 * not listed as dark, a daylight value at or below {@link #DARK_READING}.
 */
public final class VoidRules {

  private VoidRules() {}

  // --- the ledger -----------------------------------------------------------

  /** SE bound into one piece of dark matter. */
  public static final long DARK_MATTER_SE = 100_000_000L;

  /** Capacity of the SE buffer. */
  public static final long BUFFER = 1_000_000_000L;

  /** Most SE bound per tick. */
  public static final long BIND_PER_TICK = 100_000L;

  /** Most stone worth taken into the buffer per tick. */
  public static final long STONE_SE_PER_TICK = 100_000L;

  /** Most ISE taken per tick. */
  public static final long ISE_PER_TICK = 100L;

  /** The highest daylight value that counts as dark. */
  public static final int DARK_READING = 4;

  /** The output slot cap. */
  public static final int OUTPUT_STACK = 64;

  /** Game ticks per second. */
  public static final int SECOND = 20;

  // --- darkness -------------

  /** A daylight value at or below {@link #DARK_READING} counts dark. */
  public static boolean darkEnough(int daylightValue) {
    // Example: 4 counts as dark, 5 does not.
    return daylightValue <= DARK_READING;
  }

  /**
   * The machine's own predicate: open sky over it AND a dark world — a listed
   * dark world or one without sky light is always dark, otherwise the daylight
   * value decides.
   */
  public static boolean dark(boolean skyOverMachine, int daylightValue, boolean darkWorld, boolean skyLight) {
    // Without open sky the result is false even in a listed dark world. With it, a listed world or
    // one without sky light is dark regardless of the daylight value.
    return skyOverMachine && (darkWorld || !skyLight || darkEnough(daylightValue));
  }

  /** Whether the dimension id is one of the listed dark worlds. */
  public static boolean isDarkWorld(String dimensionId, Collection<String> darkWorlds) {
    // A null id or null list means not dark.
    if (dimensionId == null || darkWorlds == null) {
      return false;
    }
    // Exact, case-sensitive string match; an empty list never matches.
    for (String listed : darkWorlds) {
      if (dimensionId.equals(listed)) {
        return true;
      }
    }
    return false;
  }

  // --- the cycle -------------------------------------------------------------

  /** Whether enough SE is bound for one piece. */
  public static boolean pieceDone(long bound) {
    return bound >= DARK_MATTER_SE;
  }

  /**
   * The SE bound in one tick: the per-tick rate, capped by the buffer and by
   * what the current piece still needs — 0 when it is not dark, the output has
   * no room, or there is nothing to bind with.
   */
  public static long bound(boolean gate, int outputRoom, long buffer, long bound, long perTick) {
    // Any closed gate (not dark, no output room, empty buffer or a non-positive rate) binds
    // nothing.
    if (!gate || outputRoom <= 0 || buffer <= 0L || perTick <= 0L) {
      return 0L;
    }
    // A negative bound counts as 0, so at most a full DARK_MATTER_SE is needed.
    long needed = Math.max(0L, DARK_MATTER_SE - Math.max(0L, bound));
    // Example: bound 99_950_000, buffer 500_000 and perTick 100_000 give min(100_000, 500_000,
    // 50_000) = 50_000.
    return Math.max(0L, Math.min(Math.min(perTick, buffer), needed));
  }

  /** Ticks for one piece at a rate. */
  public static long pieceTicks(long rate) {
    // Ceiling division with the rate floored at 1. At BIND_PER_TICK 100_000 a piece takes 1_000
    // ticks, 50 seconds at SECOND 20; a rate of 0 is treated as 1 and gives 100_000_000.
    return (DARK_MATTER_SE + Math.max(1L, rate) - 1L) / Math.max(1L, rate);
  }

  /** Ticks left on the current piece at a rate. */
  public static long ticksLeft(long bound, long rate) {
    long needed = Math.max(0L, DARK_MATTER_SE - Math.max(0L, bound));
    // Same ceiling division on what remains: bound 99_950_001 at 100_000 leaves 49_999 SE, which
    // takes 1 tick.
    return (needed + Math.max(1L, rate) - 1L) / Math.max(1L, rate);
  }

  /**
   * Room for fresh dark matter: the slot cap, counted against the carried
   * stack (0 = full).
   */
  public static int outputRoom(int carried, int stackCap) {
    // The cap is never above OUTPUT_STACK. Example: 60 carried under a 64 cap leaves 4; an
    // overfull or equal stack gives 0, not a negative value.
    return Math.max(0, Math.min(OUTPUT_STACK, stackCap) - Math.max(0, carried));
  }

  /**
   * The machine status: 6 no open sky, 7 output full, 54 too bright, 44 buffer
   * empty, 53 binding.
   */
  public static int status(boolean skyOverMachine, boolean dark, long buffer, int outputRoom) {
    // The order decides which code shows. A full output under open sky reports 7 even in daylight,
    // and brightness (54) is reported before an empty buffer (44).
    if (!skyOverMachine) {
      return 6;
    } else if (outputRoom <= 0) {
      return 7;
    } else if (!dark) {
      return 54;
    } else if (buffer <= 0L) {
      return 44;
    }
    return 53;
  }

  // --- stones ---------------------------------------------

  /**
   * One whole stone eaten: worth positive, the buffer able to receive the whole
   * piece, and the per-tick rate not overdrawn (the first stone of a tick is
   * always allowed).
   */
  public static boolean takesStone(long worthSE, long takenThisTick, long perTick, long room) {
    // The first stone of a tick passes even if it alone exceeds perTick, provided the room holds
    // it whole. Example: worth 150_000 with 0 taken and room 200_000 passes; the same stone with
    // 10_000 already taken is refused.
    return worthSE > 0L && worthSE <= Math.max(0L, room) && (takenThisTick <= 0L
        || takenThisTick + worthSE <= Math.max(0L, perTick));
  }

  // --- immortal spiritual energy in ---

  /** SE worth of one ISE. */
  public static long seOfOneIse(long immortalChiPerIse, long qiPerImmortalChi, long qiPerSpiritualEnergy) {
    // Converts one ISE to qi, then that qi to SE, using the three supplied ratios.
    return Energies.Rules.spiritualEnergyOf(
        Energies.Rules.qiOfImmortalSpiritualEnergy(1L, immortalChiPerIse, qiPerImmortalChi), qiPerSpiritualEnergy);
  }

  /**
   * How much of an ISE offer is taken: the offer, the tick's remaining ISE
   * budget, and what the buffer's room can hold in whole ISE.
   */
  public static long iseTaken(long offered, long iseThisTick, long room, long seOfOneIse) {
    // No offer, a spent budget or a worthless ISE take nothing.
    if (offered <= 0L || iseThisTick <= 0L || seOfOneIse <= 0L) {
      return 0L;
    }
    // Integer division: the room holds only whole ISE, so room 2_999 with one ISE worth 1_000 fits
    // 2.
    long iseThatFits = Math.max(0L, room) / seOfOneIse;
    return Math.max(0L, Math.min(Math.min(offered, iseThisTick), iseThatFits));
  }

  /** SE worth of an amount of ISE. */
  public static long seOfIse(long ise, long seOfOneIse) {
    // Multiplies out the SE of the given ISE through Energies.Rules.qiFor.
    return Energies.Rules.qiFor(ise, seOfOneIse);
  }
}
