// Stand-in for Minecraft's `Axis` (host): only the members this mod calls.
package com.mojang.math;

public class Axis {
}
