// Replacement for the cultivation mod's `TechNetworks`: only the members this mod calls.
package com.teldavo.cultivation.technology;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.qi.field.IQiFieldEffect;
import com.teldavo.cultivation.cultivation.qi.field.QiFieldRegistry;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.items.IItemHandler;

/** How the cultivation world's machines reach item stores. */
public final class TechNetworks {
    private TechNetworks() {
    }

    /**
     * The stores a machine whose input stands at {@code input} can use: those of every running
     * STORAGE formation that reaches the input, each store once.
     */
    public static List<IItemHandler> storage(ServerLevel level, BlockPos input, Player user) {
        List<IItemHandler> out = new ArrayList<>();
        if (level == null || input == null) return out;
        Set<BlockPos> seen = new HashSet<>();
        for (IQiFieldEffect field : QiFieldRegistry.of(level).activeFieldsAt(input)) {
            if (field instanceof FormationCorePlateBlockEntity plate
                    && plate.containsActiveFormation(FormationType.STORAGE, input)) {
                for (IItemHandler handler : StorageNetwork.linkedHandlers(level, plate.m_58899_(), plate)) { // getBlockPos
                    BlockPos at = StorageNetwork.positionOf(handler);
                    if (at == null || seen.add(at)) out.add(handler);
                }
            }
        }
        return out;
    }
}
