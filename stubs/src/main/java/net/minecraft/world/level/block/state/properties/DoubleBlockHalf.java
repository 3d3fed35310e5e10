// Stand-in for Minecraft's `DoubleBlockHalf` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Values of the vanilla `DoubleBlockHalf` property. */
public enum DoubleBlockHalf implements StringRepresentable {
    UPPER, LOWER;

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); } // getSerializedName

    @Override
    public String toString() { return m_7912_(); }
}
