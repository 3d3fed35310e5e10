// Stand-in for Minecraft's `AbstractWidget` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
