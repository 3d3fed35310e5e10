// Stand-in for Minecraft's `BufferBuilder` (host): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
