// Stand-in for Minecraft's `SoundSource` (host): only the members this mod calls.
package net.minecraft.sounds;

/** Volume categories of sounds. */
public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE
}
