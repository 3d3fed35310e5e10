// Stand-in for Minecraft's `NoteBlockInstrument` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** Note block sounds a block may set. */
public enum NoteBlockInstrument implements StringRepresentable {
    HARP, HAT, IRON_XYLOPHONE;

    @Override
    public String m_7912_() { return name().toLowerCase(Locale.ROOT); } // getSerializedName
}
