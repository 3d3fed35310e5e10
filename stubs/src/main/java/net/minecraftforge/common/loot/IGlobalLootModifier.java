// Stand-in for Forge's `IGlobalLootModifier` (host): only the members this mod calls.
package net.minecraftforge.common.loot;

public class IGlobalLootModifier {
}
