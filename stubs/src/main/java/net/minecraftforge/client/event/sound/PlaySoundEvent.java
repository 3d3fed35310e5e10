// Stand-in for Forge's `PlaySoundEvent` (host): only the members this mod calls.
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent {
}
