// Stand-in for Minecraft's `Registries` (host): only the members this mod calls.
package net.minecraft.core.registries;

public class Registries {
}
