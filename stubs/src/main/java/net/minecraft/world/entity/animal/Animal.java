// Stand-in for Minecraft's `Animal` (host): only the members this mod calls.
package net.minecraft.world.entity.animal;

public class Animal {
}
