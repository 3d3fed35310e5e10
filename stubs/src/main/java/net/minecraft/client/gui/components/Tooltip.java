// Stand-in for Minecraft's `Tooltip` (host): only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A widget's hover text. */
public final class Tooltip {
    private final Component message;
    private final Component narration;

    private Tooltip(Component message, Component narration) {
        this.message = message;
        this.narration = narration;
    }

    public static Tooltip m_257550_(Component message) { // create
        return new Tooltip(message, message);
    }

    public static Tooltip m_257563_(Component message, Component narration) { // create with narration
        return new Tooltip(message, narration == null ? message : narration);
    }

    /** The text shown. */
    public Component message() {
        return message;
    }

    public Component narration() {
        return narration;
    }
}
