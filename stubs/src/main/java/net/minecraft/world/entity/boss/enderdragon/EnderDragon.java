// Stand-in for Minecraft's `EnderDragon` (host): only the members this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
