// Stand-in for Minecraft's `Lighting` (host): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
}
