// Stand-in for Minecraft's `Lighting` (host): only the members this mod calls.
package com.mojang.blaze3d.platform;

/** Item lighting set-ups; nothing is lit, so these do nothing. */
public final class Lighting {
    private Lighting() {
    }

    public static void m_84931_() { // setupFor3DItems
    }

    public static void m_166384_() { // setupForFlatItems / entity in gui
    }
}
