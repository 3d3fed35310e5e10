/*
 * Turns a hologram's settings into numbers that are ready to draw. Every setting is first clamped
 * by held to its least and most values. Size and strength are percents of the shipped value, reach
 * is counted in blocks and time in seconds. A written colour string is parsed into 0xRRGGBB, and
 * channel splits it into the 0–1 floats a shader takes.
 */
package com.teldavo.blacktech.content;

import java.util.Locale;

/**
 * How big, how solid, how far, for how long, and in what colour a hologram is drawn, as plain numbers. Settings are held to a range and
 * counted in percent.
 */
public final class HoloLookRules {
  private HoloLookRules() {}

  // -- Size ----------------------------------------------------------------------------------------------------------

  /** The percent that draws at the shipped size and strength. */
  public static final int AS_SHIPPED = 100;

  /** The least size percent. */
  public static final int LEAST_SIZE = 10;

  /** And the most. */
  public static final int MOST_SIZE = 400;

  /** The faintest strength percent. */
  public static final int LEAST_STRENGTH = 10;

  public static final int MOST_STRENGTH = 200;

  // -- Distance ------------------------------------------------------------------------------------------------------

  /** The reach in blocks is held between these. */
  public static final int LEAST_REACH = 10;

  public static final int MOST_REACH = 60;

  // -- Time ----------------------------------------------------------------------------------------------------------

  public static final int LEAST_SECONDS = 0;

  public static final int MOST_SECONDS = 600;

  /**
   * Seconds are multiplied by this to get ticks: 30 seconds gives 600.
   */
  public static final int SECOND_TICKS = 20;

  // -- Colour --------------------------------------------------------------------------------------------------------

  public static final String OWN_COLOUR = "";

  public static final int COLOUR_DIGITS = 6;

  /** Colours are written in hexadecimal. */
  public static final int HEX = 16;

  /** Bits per colour channel. */
  public static final int CHANNEL_BITS = 8;

  /**
   * 255, the largest value one 8-bit channel holds and the mask used to pick one out.
   */
  public static final int FULL = (1 << CHANNEL_BITS) - 1;

  // ------------------------------------------------------------------------------------------------------------------

  public static int held(int value, int least, int most) {
    // Assumes least ≤ most. If they are crossed, least is returned.
    return Math.max(least, Math.min(most, value));
  }

  /** The scale, times the size percent held to its range. */
  public static double sized(double scale, int percent) {
    // A negative scale counts as zero, and the percent is clamped to 10–400. A scale of 2.0 at
    // 500% is read as 400%, giving 8.0.
    return Math.max(0, scale) * held(percent, LEAST_SIZE, MOST_SIZE) / AS_SHIPPED;
  }

  /** The alpha scaled by the strength percent, held between zero and one. */
  public static float strength(float alpha, int percent) {
    // Alpha 0.8 at 200% is 1.6, which is capped to 1.0. The percent itself can't go below 10.
    return Math.max(0F, Math.min(1F, alpha * held(percent, LEAST_STRENGTH, MOST_STRENGTH) / AS_SHIPPED));
  }

  /** A 0&ndash;255 alpha, scaled the same way and held to 0&ndash;255. */
  public static int strength255(int shipped, int percent) {
    // Multiplied as a long so a large shipped value can't overflow before dividing. Shipped 200 at
    // 150% gives 300, which is held to 255.
    return held((int) ((long) Math.max(0, shipped) * held(percent, LEAST_STRENGTH, MOST_STRENGTH) / AS_SHIPPED), 0, FULL);
  }

  public static int reach(int blocks) {
    return held(blocks, LEAST_REACH, MOST_REACH);
  }

  public static long ticks(int seconds) {
    // Clamped to 0–600 seconds first: 1000 seconds gives 600 × 20 = 12000 ticks.
    return (long) held(seconds, LEAST_SECONDS, MOST_SECONDS) * SECOND_TICKS;
  }

  /**
   * The colour written, as {@code 0xRRGGBB}: six hexadecimal digits, the {@code #} optional, and nothing else. Anything else is {@code own}.
   */
  public static int colour(String written, int own) {
    if (written == null) return own;
    // Surrounding spaces and letter case are ignored, and one leading "#" is allowed.
    String digits = written.trim().toLowerCase(java.util.Locale.ROOT);
    if (digits.startsWith("#")) digits = digits.substring(1);
    // Exactly six digits are needed, so the three-digit "#fff" falls back to own.
    if (digits.length() != COLOUR_DIGITS) return own;
    int out = 0;
    for (int i = 0; i < digits.length(); i++) {
      int digit = Character.digit(digits.charAt(i), HEX);
      // Any character that is not a hex digit sends the whole string back to own, rather than
      // giving a partial value.
      if (digit < 0) return own;
      // Each digit shifts the value one hex place: "ff8800" builds up to 0xff8800.
      out = out * HEX + digit;
    }
    return out;
  }

  /** Red, green and blue of an {@code 0xRRGGBB}, in the zero-to-one a shader's uniform is held in. */
  public static float channel(int colour, int which) {
    // which 0, 1 and 2 shift by 16, 8 and 0 bits for red, green and blue, and anything else is
    // clamped. For 0xff8800, which 1 picks 0x88, which is 136/255, about 0.533.
    int shift = (2 - held(which, 0, 2)) * CHANNEL_BITS;
    return ((colour >> shift) & FULL) / (float) FULL;
  }

}
