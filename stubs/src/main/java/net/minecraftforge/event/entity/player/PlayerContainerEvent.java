// Stand-in for Forge's `PlayerContainerEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerContainerEvent {
}
