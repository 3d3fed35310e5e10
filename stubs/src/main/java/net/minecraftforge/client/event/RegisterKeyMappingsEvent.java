// Stand-in for Forge's `RegisterKeyMappingsEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
