// Stand-in for Minecraft's `LootParams` (host): only the members this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder<T, U> {
    }
}
