// Stand-in for Minecraft's `SignText` (host): only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class SignText {
}
