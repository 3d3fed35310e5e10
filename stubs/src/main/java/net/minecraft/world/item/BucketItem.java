// Stand-in for Minecraft's `BucketItem` (host): only the members this mod calls.
package net.minecraft.world.item;

public class BucketItem {
}
