// Stand-in for Forge's `MovementInputUpdateEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent {
}
