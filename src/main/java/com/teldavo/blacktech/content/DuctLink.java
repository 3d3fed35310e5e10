/*
 * Names the three face link states; ordinals 0, 1 and 2 are the ints stored elsewhere, names come
 * from VentRules.LINKS, and of maps bad numbers to WALL.
 */
package com.teldavo.blacktech.content;

import net.minecraft.util.StringRepresentable;

/** One link state of a duct face: wall, join or open. */
public enum DuctLink implements StringRepresentable {
    WALL, JOIN, OPEN;

    @Override
    public String m_7912_() {
        return VentRules.LINKS.get(ordinal());
    }

    public static DuctLink of(int link) {
        return link < 0 || link >= DuctLink.values().length ? WALL : DuctLink.values()[link];
    }
}
