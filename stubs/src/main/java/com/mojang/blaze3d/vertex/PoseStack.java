// Stand-in for Minecraft's `PoseStack` (host): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
