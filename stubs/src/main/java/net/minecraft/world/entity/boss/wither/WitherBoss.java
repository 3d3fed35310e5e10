// Stand-in for Minecraft's `WitherBoss` (host): only the members this mod calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
