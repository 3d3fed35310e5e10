// Replacement for the cultivation mod's `WorldgenPlanner`: only the members this mod calls.
package com.teldavo.cultivation.worldgen;

/** Plans the cultivation world's structures ahead of chunk generation. */
public final class WorldgenPlanner {
    private WorldgenPlanner() {
    }

    /** How soon a caller needs a planning answer. */
    public enum Urgency {
        /** Chunk generation waits on the answer: work it out now. */
        BLOCKING,
        /** Asked from outside chunk generation: a later answer will do. */
        DEFERRABLE;

        /** The urgency of the calling thread: blocking on a world generation worker, deferrable elsewhere. */
        public static Urgency forCaller() {
            String thread = Thread.currentThread().getName();
            return thread.startsWith("Worker-") || thread.contains("worldgen") ? BLOCKING : DEFERRABLE;
        }
    }
}
