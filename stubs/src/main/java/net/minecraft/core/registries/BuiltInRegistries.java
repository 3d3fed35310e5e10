// Stand-in for Minecraft's `BuiltInRegistries` (host): only the members this mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
