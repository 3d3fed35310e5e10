// Stand-in for Minecraft's `SoundBufferLibrary` (host): only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

/** Loads sound files; nothing is played here, so every stream is empty. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation path, boolean looping) { // getStream
        return CompletableFuture.completedFuture(AudioStream.EMPTY);
    }
}
