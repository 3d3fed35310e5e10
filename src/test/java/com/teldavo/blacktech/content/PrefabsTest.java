/*
 * Checks prefab spreading decoded from JSON and the client ship traffic, each on a freshly booted
 * game.
 */
package com.teldavo.blacktech.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.teldavo.blacktech.Game;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import org.junit.jupiter.api.Test;
import standin.Boot;

class PrefabsTest {
    @Test
    void spreadPicksOneCandidateChunkPerCell() {
        Game.fresh();
        // The registered SPREAD type's codec parses the prefabs name and salt, and the decoded
        // spacing is 30.
        PrefabSpread spread = BlackTechPrefabs.SPREAD.get().m_205012_().parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"prefabs\":\"surface\",\"salt\":1234}")).result().orElseThrow();
        assertEquals("surface", spread.where());
        assertEquals(30, spread.m_205003_());
        // With seed 42, chunks (45,45) and (31,59) both fall in the cell starting at 30, so they
        // share one candidate, which lies in chunks 30 to 49 on each axis.
        ChunkPos at = spread.m_227008_(42L, 45, 45);
        assertTrue(at.f_45578_ >= 30 && at.f_45578_ < 50 && at.f_45579_ >= 30 && at.f_45579_ < 50, at.toString());
        assertEquals(at, spread.m_227008_(42L, 31, 59));
        ChunkGeneratorStructureState state = new ChunkGeneratorStructureState(42L);
        // Only the candidate chunk places; another chunk in the same cell does not.
        assertTrue(spread.m_214090_(state, at.f_45578_, at.f_45579_));
        assertFalse(spread.m_214090_(state, at.f_45578_ == 30 ? 31 : 30, at.f_45579_));
        // An unknown prefabs name falls back to surface.
        assertEquals("surface", new PrefabSpread("nowhere", 1).where());
    }

    @Test
    void shipsCrossOnlyABusyWorldOnePerTwentyTicks() throws Exception {
        Boot game = Game.fresh();
        // SHIPS is a private static list, read by reflection.
        java.lang.reflect.Field field = com.teldavo.blacktech.client.TrafficClient.class.getDeclaredField("SHIPS");
        field.setAccessible(true);
        java.util.List<?> ships = (java.util.List<?>) field.get(null);
        // Under the default worlds list, 40 ticks spawn no ships; with the overworld listed, 40
        // ticks give 2, one per 20 ticks.
        game.tick(40);
        assertEquals(0, ships.size());
        var worlds = com.teldavo.blacktech.config.TrafficConfig.WORLDS;
        var before = worlds.get();
        worlds.set(java.util.List.of("minecraft:overworld"));
        try {
            game.tick(40);
            assertEquals(2, ships.size());
        } finally {
            worlds.set(before);
        }
    }
}
