/*
 * Formats energy and counts as text and reads such text back as numbers. grouped adds thousands
 * separators, shortened cuts a value to three significant digits with a unit letter from UNITS,
 * and fit picks whichever of the two fits a width. read parses either form, and truthful checks
 * that shown text never claims more than the real value.
 */
package com.teldavo.blacktech.content;

import java.math.BigDecimal;
import java.util.Locale;

public final class FigureRules {

    private FigureRules() {}

    public static final String[] UNITS = { "", "k", "M", "G", "T", "P", "E" };

    public static final int STEP = 1000;

    public static final int KEPT = 3;

    public static final int MOST_SHORT = 5;

    public static String grouped(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Values from -999 to 999 stay plain; larger ones truncate rather than round. For example,
     * 12345 has 5 digits, so unit is 1 and intDigits is 2, giving "12.3k". 1000 gives "1.00k" and
     * 999999 gives "999k". Long.MIN_VALUE negates to itself, but Long.toUnsignedString still
     * yields 19 digits, giving "-9.22E".
     */
    public static String shortened(long value) {
        if (value > -STEP && value < STEP) return Long.toString(value);
        String sign = value < 0 ? "-" : "";
        String digits = Long.toUnsignedString(value < 0 ? -value : value);
        int unit = (digits.length() - 1) / 3;
        int intDigits = digits.length() - unit * 3;
        String head = digits.substring(0, KEPT);
        String body = intDigits == KEPT ? head : head.substring(0, intDigits) + "." + head.substring(intDigits);
        return sign + body + UNITS[unit];
    }

    public static String fit(long value, int maxChars) {
        String grouped = grouped(value);
        return grouped.length() <= maxChars ? grouped : shortened(value);
    }

    /**
     * Commas are stripped, then the unit suffixes are tried from "E" down to "k"; "12.3k" reads as
     * 12.3 × 1000 = 12300. Text that is neither a number nor a number plus a suffix makes
     * BigDecimal throw NumberFormatException.
     */
    public static BigDecimal read(String text) {
        if (text == null || text.isEmpty()) return BigDecimal.ZERO;
        String s = text.replace(",", "");
        for (int unit = UNITS.length - 1; unit > 0; unit--) {
            if (s.endsWith(UNITS[unit])) {
                return new BigDecimal(s.substring(0, s.length() - UNITS[unit].length()))
                        .multiply(BigDecimal.valueOf(STEP).pow(unit));
            }
        }
        return new BigDecimal(s);
    }

    /**
     * Compares magnitudes only. Since shortened truncates, its output always passes: 12345 shown
     * as "12.3k" reads as 12300, which is at most 12345.
     */
    public static boolean truthful(long truth, String said) {
        BigDecimal read = read(said).abs();
        BigDecimal real = new BigDecimal(truth).abs();
        return read.compareTo(real) <= 0;
    }

    /**
     * Gives the same unit index shortened would use, for example 1 for 12345 and 0 for anything
     * under 1000.
     */
    public static int unitOf(long value) {
        String digits = Long.toUnsignedString(value < 0 ? -value : value);
        return (digits.length() - 1) / 3;
    }
}
