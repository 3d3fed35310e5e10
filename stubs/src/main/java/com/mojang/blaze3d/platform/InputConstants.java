// Stand-in for Minecraft's `InputConstants` (host): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Type {
    }
}
