// Stand-in for Forge's `LootModifier` (host): only the members this mod calls.
package net.minecraftforge.common.loot;

public class LootModifier {
}
