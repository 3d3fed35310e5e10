package com.teldavo.blacktech.content;

public final class GridRules {
    public static final int LOSS_MOST = 90;
    public static final int HUNDRED = 100;

    private GridRules() {
    }

    /**
     * Clamps a loss percentage to 0..90; negative values count as no loss.
     */
    public static int lossShare(long percent) {
        return (int) Math.max(0L, Math.min(LOSS_MOST, percent));
    }

    public static long lost(long sent, long percent) {
        long s = Math.max(0L, sent);
        long p = lossShare(percent);
        if (s == 0L || p == 0L) {
            return 0L;
        }
        // Rounds up, so any non-zero loss costs at least one unit.
        return Math.min(s, (s * p + HUNDRED - 1L) / HUNDRED);
    }

    public static long arrives(long sent, long percent) {
        return Math.max(0L, sent) - lost(sent, percent);
    }

    /**
     * What to send from {@code held} at {@code pace}: all of it when what arrives
     * after loss fits the receiver's room, else the least send whose arrival fills
     * that room (sending more would only add to the loss).
     */
    public static long sent(long held, long room, long pace, long percent) {
        long most = Math.min(Math.max(0L, held), Math.max(0L, pace));
        long space = Math.max(0L, room);
        if (arrives(most, percent) <= space) {
            return most;
        }

        long kept = HUNDRED - lossShare(percent);
        long sent = Math.min(most, (space * HUNDRED + kept - 1L) / kept);
        // Step down until the arriving amount fits the room.
        while (sent > 0L && arrives(sent, percent) > space) {
            --sent;
        }
        return sent;
    }

    /**
     * A router keeps chunks loaded only while it is open, paired, running, holds
     * charge and its twin has room.
     */
    public static boolean keepsLoaded(boolean open, boolean paired, boolean running, long held, long twinRoom) {
        return open && paired && running && held > 0L && twinRoom > 0L;
    }

    /** The router's status code. */
    public static int status(boolean open, boolean paired, boolean sending, long held,
                             long twinRoom, long arrived) {
        if (!open) return 16;
        if (!paired) return 18;
        if (sending) {
            if (held <= 0L) return 9;
            if (twinRoom <= 0L) return 7;
            return 35;
        }
        return arrived > 0L ? 36 : 0;
    }
}
