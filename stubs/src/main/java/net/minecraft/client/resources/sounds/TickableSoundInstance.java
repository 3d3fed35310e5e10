// Stand-in for Minecraft's `TickableSoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

/** A sound ticked every client tick while it plays. */
public interface TickableSoundInstance extends SoundInstance {
    boolean m_7801_(); // isStopped

    void m_7788_(); // tick
}
