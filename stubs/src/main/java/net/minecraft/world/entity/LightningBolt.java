// Stand-in for Minecraft's `LightningBolt` (host): only the members this mod calls.
package net.minecraft.world.entity;

public class LightningBolt {
}
