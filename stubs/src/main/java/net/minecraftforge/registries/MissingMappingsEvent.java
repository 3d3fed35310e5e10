// Stand-in for Forge's `MissingMappingsEvent` (host): only the members this mod calls.
package net.minecraftforge.registries;

public class MissingMappingsEvent {
    public static class Mapping<T> {
    }
}
