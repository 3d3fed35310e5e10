// Stand-in for Forge's `RegisterItemDecorationsEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event;

public class RegisterItemDecorationsEvent {
}
