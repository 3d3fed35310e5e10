// Stand-in for Minecraft's `SynchedEntityData` (host): only the members this mod calls.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
