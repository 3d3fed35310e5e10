// Stand-in for Minecraft's `StairsShape` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Values of the vanilla `StairsShape` property. */
public enum StairsShape implements StringRepresentable {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT;

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); } // getSerializedName

    @Override
    public String toString() { return m_7912_(); }
}
