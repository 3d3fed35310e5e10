// Stand-in for Minecraft's `BeaconRenderer` (host): only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer {
}
