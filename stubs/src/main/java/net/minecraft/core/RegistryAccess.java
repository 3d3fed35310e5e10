// Stand-in for Minecraft's `RegistryAccess` (host): only the members this mod calls.
package net.minecraft.core;

public class RegistryAccess {
}
