// Stand-in for Forge's `ForgeRegistries` (host): only the members this mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
