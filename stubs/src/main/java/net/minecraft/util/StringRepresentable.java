// Stand-in for Minecraft's `StringRepresentable` (host): only the members this mod calls.
package net.minecraft.util;

/** A value with a stable lower-case name (used for block state property values). */
public interface StringRepresentable {
    String m_7912_(); // getSerializedName
}
