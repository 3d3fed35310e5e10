// Stand-in for Minecraft's `AudioStream` (host): only the members this mod calls.
package net.minecraft.client.sounds;

import java.io.Closeable;

/** Decoded audio read in chunks; the stand-in's streams are empty. */
public interface AudioStream extends Closeable {
    /** An empty stream. */
    AudioStream EMPTY = () -> { };

    @Override
    void close();
}
