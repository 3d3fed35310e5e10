/*
 * Builds integer tables that label each slot of a menu with a kind constant, and answers where a
 * shift-click from a given slot should try to go. Layout builders (machine, press, bay, suit)
 * describe the menu's own slots and hand them to table(), which appends 27 inventory and 9 hotbar
 * entries. targets() and trade() then read such a table and return index ranges; they move no
 * items themselves. Table indices are meant to line up with the menu's slot order.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.List;

/** Shift-click routing for menus. A menu is described as a table of slot
 *  kinds: its own slots first, then the player's main inventory, then the
 *  hotbar. */
public final class ShiftRules {
    private ShiftRules() {}

    /**
     * These are only labels. A value outside them still fills a slot, but it is never a player
     * slot or a target.
     */
    public static final int INPUT = 0;
    public static final int FUEL = 1;
    public static final int MODULE = 2;
    public static final int OUTPUT = 3;
    public static final int INVENTORY = 4;
    public static final int HOTBAR = 5;
    public static final int STORE = 6;
    /** Passed to {@link #machine} for a menu without a slot of its own. */
    public static final int NONE = -1;

    /** Machine kinds a shift from the player's slots tries, in this order. */
    public static final int[] TAKING = {INPUT, FUEL, MODULE, STORE};

    // Player slots follow the machine's: main inventory, then hotbar.
    public static final int INVENTORY_SLOTS = 27;
    public static final int HOTBAR_SLOTS = 9;

    public static int[] table(int... machine) {
        // With two machine slots the table is 38 long: indices 0–1 are copied, 2–28 are INVENTORY
        // and 29–37 are HOTBAR.
        int[] t = new int[machine.length + INVENTORY_SLOTS + HOTBAR_SLOTS];
        System.arraycopy(machine, 0, t, 0, machine.length);
        java.util.Arrays.fill(t, machine.length, machine.length + INVENTORY_SLOTS, INVENTORY);
        java.util.Arrays.fill(t, machine.length + INVENTORY_SLOTS,
                t.length, HOTBAR);
        return t;
    }

    /** A machine with one slot of the given kind, optionally followed by an output slot. */
    public static int[] machine(int slot, boolean output) {
        // NONE yields just the 36 player entries, so every index is a player slot and targets()
        // from any slot looks only at machine kinds, finding none.
        if (slot == NONE) return table();
        return output ? table(slot, OUTPUT) : table(slot);
    }

    public static int[] press(int matrix) {
        return press(matrix, false);
    }

    /** A press: the input grid, its output, and optionally a module slot after it. */
    public static int[] press(int matrix, boolean stamp) {
        // press(9, true) makes 11 machine slots: 0–8 INPUT, 9 OUTPUT and 10 MODULE, with the
        // player area starting at 11.
        int[] slots = new int[matrix + 1 + (stamp ? 1 : 0)];
        java.util.Arrays.fill(slots, 0, matrix, INPUT);
        slots[matrix] = OUTPUT;
        if (stamp) slots[matrix + 1] = MODULE;
        return table(slots);
    }

    /** A bay: input slots, then module sockets, then one fuel slot. */
    public static int[] bay(int rows, int columns) {
        // bay(3, 2) makes 0–2 INPUT, 3–4 MODULE and 5 FUEL.
        int[] slots = new int[rows + columns + 1];
        java.util.Arrays.fill(slots, 0, rows, INPUT);
        java.util.Arrays.fill(slots, rows, rows + columns, MODULE);
        slots[rows + columns] = FUEL;
        return table(slots);
    }

    /** A suit menu: fuel slots, then {@code storage} store slots, then the
     *  spirit sockets as modules. */
    public static int[] suit(int slots, int storage) {
        return suit(slots, storage, 0);
    }

    public static int[] suit(int slots, int storage, int spirits) {
        // suit(2, 4, 3) makes 0–1 FUEL, 2–5 STORE and 6–8 MODULE. The two-argument form leaves the
        // sockets out.
        int[] machine = new int[slots + storage + spirits];
        java.util.Arrays.fill(machine, 0, slots, FUEL);
        java.util.Arrays.fill(machine, slots, slots + storage, STORE);
        java.util.Arrays.fill(machine, slots + storage, machine.length, MODULE);
        return table(machine);
    }

    /** Whether the kind is one of the player's own slots. */
    public static boolean players(int kind) {
        return kind == INVENTORY || kind == HOTBAR;
    }

    /** The index of the first player slot, or the table length if there is none. */
    public static int playerFirst(int[] table) {
        for (int i = 0; i < table.length; i++) if (players(table[i])) return i;
        return table.length;
    }

    /** Ranges of slots worth trying, in order, as {@code {from, toExclusive,
     *  flag}} rows. From a machine slot that is the player's slots; from a
     *  player slot it is every run of each {@link #TAKING} kind. Empty for a
     *  missing table or an index outside it. */
    public static List<int[]> targets(int[] table, int from) {
        List<int[]> found = new ArrayList<>();
        if (table == null || from < 0 || from >= table.length) return found;
        if (!players(table[from])) {
            // From any non-player slot, OUTPUT included, the whole player area is one range with
            // flag 0. A table with no player slots yields nothing.
            int tail = playerFirst(table);
            if (tail < table.length) found.add(new int[] {tail, table.length, 0});
            return found;
        }
        // Rows come out grouped by TAKING order, not slot order, and a kind split into several
        // runs gives one row per run. OUTPUT is never a target. For press(9, true) from a player
        // slot the rows are {0,9,1} then {10,11,1}.
        for (int kind : TAKING) {
            int at = 0;
            while (at < table.length) {
                if (table[at] != kind) { at++; continue; }
                int from2 = at;
                while (at < table.length && table[at] == kind) at++;
                found.add(new int[] {from2, at, 1});
            }
        }
        return found;
    }

    /** The span of the other player area (hotbar for inventory and the
     *  reverse) as {from, toExclusive}; null when the slot is not a player
     *  slot or the other area is missing. */
    public static int[] trade(int[] table, int from) {
        if (table == null || from < 0 || from >= table.length || !players(table[from])) return null;
        // For a two-slot machine, a hotbar index gives {2, 29} and an inventory index gives {29,
        // 38}. The span runs from the first match to one past the last, so any other slots between
        // them fall inside it.
        int other = table[from] == HOTBAR ? INVENTORY : HOTBAR;
        int first = -1, end = -1;
        for (int i = 0; i < table.length; i++) {
            if (table[i] != other) continue;
            if (first < 0) first = i;
            end = i + 1;
        }
        return first < 0 ? null : new int[] {first, end};
    }
}
