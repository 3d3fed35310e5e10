// Stand-in for Minecraft's `Position` (host): only the members this mod calls.
package net.minecraft.core;

/** A point with double coordinates. */
public interface Position {
    double m_7096_(); // x
    double m_7098_(); // y
    double m_7094_(); // z
}
