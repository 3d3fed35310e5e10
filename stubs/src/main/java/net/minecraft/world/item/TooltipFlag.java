// Stand-in for Minecraft's `TooltipFlag` (host): only the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false; // NORMAL
    TooltipFlag f_256730_ = () -> true; // ADVANCED

    boolean m_7050_(); // isAdvanced
}
