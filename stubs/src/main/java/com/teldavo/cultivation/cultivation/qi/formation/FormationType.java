// Replacement for the cultivation mod's `FormationType`: only the members this mod calls.
package com.teldavo.cultivation.cultivation.qi.formation;

import com.teldavo.cultivation.cultivation.ItemTier;

/** The formations a formation core plate can run. A formation's strength and reach follow its flags' tier. */
public enum FormationType {
    /** Gathers the qi of the area: qi emitted inside it is multiplied. */
    QI_GATHERING(new double[]{1.2, 1.5, 2.0, 3.0, 5.0}),
    /** Links the storage cores inside it into one store. */
    STORAGE(new double[]{1.0, 1.0, 1.0, 1.0, 1.0});

    /**
     * What a formation does at one flag tier.
     *
     * @param emitMult how much the qi emitted inside the formation is multiplied
     * @param radius   how far from the core plate, in blocks, the formation reaches
     */
    public record TierModifier(double emitMult, int radius) {
    }

    private final double[] emitMults;

    FormationType(double[] emitMults) {
        this.emitMults = emitMults;
    }

    /** The formation's strength and reach at this flag tier (the lowest tier's for none). */
    public TierModifier modifierForTier(ItemTier tier) {
        int t = tier == null ? 0 : tier.ordinal();
        return new TierModifier(emitMults[t], 8 + 8 * t);
    }
}
