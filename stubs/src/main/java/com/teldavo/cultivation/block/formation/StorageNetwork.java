// Replacement for the cultivation mod's `StorageNetwork`: only the members this mod calls.
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.technology.LocatedStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.items.IItemHandler;

/** The item stores a STORAGE formation links together: every storage core inside its reach. */
public final class StorageNetwork {
    private StorageNetwork() {
    }

    /**
     * The stores linked to the formation core at {@code core}: the slots of every storage core
     * within the STORAGE formation's radius, nearest first. Empty when the plate runs no STORAGE
     * formation.
     */
    public static List<IItemHandler> linkedHandlers(ServerLevel level, BlockPos core, FormationCorePlateBlockEntity self) {
        List<IItemHandler> out = new ArrayList<>();
        if (level == null || core == null || self == null || !self.hasActiveFormation(FormationType.STORAGE)) {
            return out;
        }
        ItemTier tier = self.getActiveFlagTier(FormationType.STORAGE);
        int radius = FormationType.STORAGE.modifierForTier(tier).radius();
        List<StorageCoreBlockEntity> found = new ArrayList<>();
        for (int cx = (core.m_123341_() - radius) >> 4; cx <= (core.m_123341_() + radius) >> 4; cx++) {
            for (int cz = (core.m_123343_() - radius) >> 4; cz <= (core.m_123343_() + radius) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz); // getChunkSource, getChunkNow
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> placed : chunk.m_62954_().entrySet()) { // getBlockEntities
                    if (placed.getValue() instanceof StorageCoreBlockEntity store && !store.m_58901_() // isRemoved
                            && self.containsActiveFormation(FormationType.STORAGE, placed.getKey())) {
                        found.add(store);
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(store -> store.m_58899_().m_123331_(core))); // getBlockPos, distSqr
        for (StorageCoreBlockEntity store : found) {
            out.add(store.items());
        }
        return out;
    }

    /** Where a store stands, when it can say; null otherwise. */
    public static BlockPos positionOf(IItemHandler handler) {
        return handler instanceof LocatedStorage located ? located.storagePosition() : null;
    }
}
