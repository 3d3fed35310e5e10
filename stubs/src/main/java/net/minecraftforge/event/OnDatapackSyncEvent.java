// Stand-in for Forge's `OnDatapackSyncEvent` (host): only the members this mod calls.
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
