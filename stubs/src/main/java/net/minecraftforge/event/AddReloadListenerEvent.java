// Stand-in for Forge's `AddReloadListenerEvent` (host): only the members this mod calls.
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
