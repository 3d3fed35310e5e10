// Stand-in for Minecraft's `VertexConsumer` (host): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
