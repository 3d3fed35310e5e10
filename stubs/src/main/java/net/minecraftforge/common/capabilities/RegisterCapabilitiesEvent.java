// Stand-in for Forge's `RegisterCapabilitiesEvent` (host): only the members this mod calls.
package net.minecraftforge.common.capabilities;

public class RegisterCapabilitiesEvent {
}
