// Stand-in for Minecraft's `TargetingConditions` (host): only the members this mod calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
