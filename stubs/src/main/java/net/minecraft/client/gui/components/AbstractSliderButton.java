// Stand-in for Minecraft's `AbstractSliderButton` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}
