// Stand-in for Forge's `EntityMountEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityMountEvent {
}
