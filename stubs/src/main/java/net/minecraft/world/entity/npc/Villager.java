// Stand-in for Minecraft's `Villager` (host): only the members this mod calls.
package net.minecraft.world.entity.npc;

public class Villager {
}
