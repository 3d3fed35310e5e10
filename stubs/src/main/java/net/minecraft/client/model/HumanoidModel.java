// Stand-in for Minecraft's `HumanoidModel` (host): only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidModel<T> {
}
