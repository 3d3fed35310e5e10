// Stand-in for Minecraft's `RecordItem` (host): only the members this mod calls.
package net.minecraft.world.item;

public class RecordItem {
}
