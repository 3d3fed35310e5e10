// Stand-in for Forge's `RegisterCommandsEvent` (host): only the members this mod calls.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
