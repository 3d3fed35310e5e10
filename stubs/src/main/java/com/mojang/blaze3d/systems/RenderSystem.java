// Stand-in for Minecraft's `RenderSystem` (host): only the members this mod calls.
package com.mojang.blaze3d.systems;

/** Graphics state switches: nothing is drawn, so these only remember the blend flag. */
public final class RenderSystem {
    private static boolean blend;

    private RenderSystem() {
    }

    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    public static void defaultBlendFunc() {
    }

    public static boolean blending() {
        return blend;
    }
}
