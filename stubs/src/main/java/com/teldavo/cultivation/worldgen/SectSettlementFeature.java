// Replacement for the cultivation mod's `SectSettlementFeature`: only the members this mod calls.
package com.teldavo.cultivation.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Sect settlements in the world. The land is cut into cells; a settlement's plan names its cell,
 * and resolving the cell gives the spot the settlement is built on. World generation does nothing
 * here, so the spot is the cell's centre at the plan's height.
 */
public final class SectSettlementFeature {
    private SectSettlementFeature() {
    }

    /**
     * A settlement's plan: the cell it stands in.
     *
     * @param cellX  the cell's x index
     * @param cellZ  the cell's z index
     * @param size   the cell's side in blocks
     * @param height the height the settlement is built at
     */
    public record CellPlan(int cellX, int cellZ, int size, int height) {
    }

    /**
     * The spot of the plan's cell, or null when there is none. A deferrable caller gets the same
     * answer as a blocking one: working it out costs nothing here.
     */
    static BlockPos resolveCellSite(WorldGenLevel level, CellPlan plan, WorldgenPlanner.Urgency urgency) {
        if (plan == null || plan.size() <= 0) return null;
        return new BlockPos(plan.cellX() * plan.size() + plan.size() / 2, plan.height(),
                plan.cellZ() * plan.size() + plan.size() / 2);
    }
}
