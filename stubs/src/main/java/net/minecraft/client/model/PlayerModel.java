// Stand-in for Minecraft's `PlayerModel` (host): only the members this mod calls.
package net.minecraft.client.model;

public class PlayerModel<T> {
}
