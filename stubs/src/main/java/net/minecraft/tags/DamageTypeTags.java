// Stand-in for Minecraft's `DamageTypeTags` (host): only the members this mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
