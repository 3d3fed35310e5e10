// Stand-in for Minecraft's `LootContext` (host): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.util.RandomSource;

/** What a loot roll knows: here only its random. */
public class LootContext {
    private final RandomSource random;

    public LootContext(RandomSource random) { this.random = random; }

    public RandomSource m_230907_() { return random; } // getRandom
}
