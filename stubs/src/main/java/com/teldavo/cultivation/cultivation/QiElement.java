// Replacement for the cultivation mod's `QiElement`: only the members this mod calls.
package com.teldavo.cultivation.cultivation;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** The five elements qi comes in; a block's qi and a spirit root lean to one of them. */
public enum QiElement {
    METAL,
    WOOD,
    WATER,
    FIRE,
    EARTH;

    public Component displayName() {
        return Component.m_237115_("qi_element.teldavo_cultivation." + name().toLowerCase(Locale.ROOT)); // translatable
    }
}
