// Stand-in for Forge's `EntityAttributeCreationEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity;

public class EntityAttributeCreationEvent {
}
