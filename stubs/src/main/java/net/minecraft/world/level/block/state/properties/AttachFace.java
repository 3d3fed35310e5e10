// Stand-in for Minecraft's `AttachFace` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Values of the vanilla `AttachFace` property. */
public enum AttachFace implements StringRepresentable {
    FLOOR, WALL, CEILING;

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); } // getSerializedName

    @Override
    public String toString() { return m_7912_(); }
}
