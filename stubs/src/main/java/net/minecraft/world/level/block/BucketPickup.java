// Stand-in for Minecraft's `BucketPickup` (host): only the members this mod calls.
package net.minecraft.world.level.block;

public class BucketPickup {
}
