// Stand-in for Minecraft's `EntityDataSerializers` (host): only the members this mod calls.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
