// Stand-in for Forge's `ItemTooltipEvent` (host): only the members this mod calls.
package net.minecraftforge.event.entity.player;

public class ItemTooltipEvent {
}
