// Stand-in for Minecraft's `SpawnEggItem` (host): only the members this mod calls.
package net.minecraft.world.item;

/** An egg that spawns a mob (only tested for by this mod). */
public class SpawnEggItem extends Item {
    public SpawnEggItem(Item.Properties properties) {
        super(properties);
    }
}
