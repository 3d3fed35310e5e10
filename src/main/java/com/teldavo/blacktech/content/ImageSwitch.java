/*
 * Holds a replaceable static click hook that toggles a multiblock's diagram, plus stateless rules
 * that decide the diagram's on/off state, when it ends, which gesture toggles it, and how
 * follow-up messages are treated. click rejects null arguments before calling the hook, and hooks
 * installs an always-false hook when given null, so the field is never null. Rules works only on
 * plain ints: a stored ON or OFF overrides the held item, and any other value counts as UNSET.
 */
package com.teldavo.blacktech.content;

import net.minecraft.core.BlockPos;

/**
 * Switching the build diagram on and off. Pure state lives in {@link Rules}; a block-entity
 * calls {@link #click} and learns only whether the interaction was consumed.
 */
public final class ImageSwitch {
    private ImageSwitch() {}

    /**
     * Until hooks installs one, every click reports the interaction as not consumed.
     */
    private static Game game = (controller, multiblock) -> false;

    public static void hooks(Game switched) { game = switched == null ? (controller, multiblock) -> false : switched; }

    public static boolean click(BlockPos controller, String multiblock) {
        // Short-circuits, so the hook never receives a null controller or multiblock.
        return controller != null && multiblock != null && game.click(controller, multiblock);
    }

    public interface Game { boolean click(BlockPos controller, String multiblock); }

    /** Pure rules for the diagram switch. */
    public static final class Rules {
        public static final int UNSET = 0, ON = 1, OFF = 2;
        public static final int STAYS = 0, WHOLE = 1, FAR = 2, GONE = 3;
        public static final int LEAVE_BLOCKS = 40;
        public static final int LEAST_LEAVE = 10;
        public static final int MOST_LEAVE = 200;
        public static final int MOST_KEPT = 100;
        public static final int OWN_CLICK = 0, SNEAK_CLICK = 1, DIAGRAM_CLICK = 2;
        public static final int JOIN_TICKS = 40, NOT_OURS = 0, REPLACED = 1, JOINED = 2;

        private Rules() {}

        /**
         * Any other stored value, such as 7, becomes UNSET.
         */
        public static int state(int kept) { return kept == ON || kept == OFF ? kept : UNSET; }
        public static boolean shown(int state, boolean handShows) {
            int held = state(state);
            // UNSET defers to handShows, while ON and OFF ignore it. For example, state 0 with
            // handShows true is shown.
            return held == ON || held == UNSET && handShows;
        }
        public static int clicked(int state, boolean handShows) {
            // Flips what is currently visible, so clicking an UNSET diagram that the hand shows
            // stores OFF, not ON.
            return shown(state, handShows) ? OFF : ON;
        }
        /**
         * Clamps to the range 10..200 blocks. The default of 40 passes through unchanged.
         */
        public static int leave(int blocks) { return Math.max(LEAST_LEAVE, Math.min(MOST_LEAVE, blocks)); }

        public static int ends(boolean loaded, boolean controllerThere, boolean whole, double distanceSquared, int leaveBlocks) {
            // Checks in order: an unloaded area counts as FAR, then distance, then a missing
            // controller as GONE, then a whole structure. Example: leaveBlocks 5 clamps to 10, so
            // the limit is 100; a squared distance of 101 is FAR, while 100 is not.
            if (!loaded) return FAR;
            double leave = leave(leaveBlocks);
            if (distanceSquared > leave * leave) return FAR;
            if (!controllerThere) return GONE;
            if (whole) return WHOLE;
            return STAYS;
        }

        /**
         * Only a diagram explicitly stored as ON reports its end, and only for WHOLE or FAR.
         */
        public static boolean tells(int state, int why) { return state(state) == ON && (why == WHOLE || why == FAR); }

        public static int gesture(String multiblock) {
            // Shaped multiblocks toggle with a plain click, and reservoir and turbine with a sneak
            // click. Everything else gets DIAGRAM_CLICK, which toggles never accepts.
            if (ImageRules.shaped(multiblock)) return OWN_CLICK;
            if (ImageRules.RESERVOIR.equals(multiblock) || ImageRules.TURBINE.equals(multiblock)) return SNEAK_CLICK;
            return DIAGRAM_CLICK;
        }

        /** Whether {@code multiblock} is a known, non-shaped multiblock switched by diagram. */
        public static boolean byDiagram(String multiblock) {
            return multiblock != null && !ImageRules.shaped(multiblock) && ImageRules.MULTIBLOCKS.contains(multiblock);
        }

        public static boolean toggles(int gesture, boolean emptyHand, boolean sneaking, boolean whole) {
            // An occupied hand or a finished structure never toggles.
            if (!emptyHand || whole) return false;
            if (gesture == OWN_CLICK) return !sneaking;
            if (gesture == SNEAK_CLICK) return sneaking;
            return false;
        }

        /**
         * A click stamped later than now never joins. The window includes exactly 40 ticks after
         * the click.
         */
        public static boolean joins(long now, long clicked) { return now >= clicked && now - clicked <= JOIN_TICKS; }

        public static int answer(String key, String namespace) {
            if (key == null || namespace == null) return NOT_OURS;
            // Builds the key prefix from the namespace; namespace "x" gives "message.x.".
            String ours = "message." + namespace + ".";
            // The two missing-structure keys are checked before the formation prefix, so they are
            // REPLACED, and any other key under the formation. prefix is JOINED.
            if (key.equals(ours + "works.missing") || key.equals(ours + "cultivation_chamber.missing")) return REPLACED;
            if (key.startsWith(ours + "formation.")) return JOINED;
            return NOT_OURS;
        }
    }
}
