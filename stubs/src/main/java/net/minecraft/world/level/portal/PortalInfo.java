// Stand-in for Minecraft's `PortalInfo` (host): only the members this mod calls.
package net.minecraft.world.level.portal;

public class PortalInfo {
}
