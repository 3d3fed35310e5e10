// Stand-in for Minecraft's `HumanoidArmorModel` (host): only the members this mod calls.
package net.minecraft.client.model;

public class HumanoidArmorModel {
}
