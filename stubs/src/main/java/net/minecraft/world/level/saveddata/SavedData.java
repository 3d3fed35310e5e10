// Stand-in for Minecraft's `SavedData` (host): only the members this mod calls.
package net.minecraft.world.level.saveddata;

public class SavedData {
}
