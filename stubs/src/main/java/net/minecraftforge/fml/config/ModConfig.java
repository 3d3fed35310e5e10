// Stand-in for Forge's `ModConfig` (host): only the members this mod calls.
package net.minecraftforge.fml.config;

public class ModConfig {
    public static class Type {
    }
}
