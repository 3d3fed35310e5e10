// Stand-in for Minecraft's `Sound` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One sound file entry of a sound event. */
public class Sound {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;
    private final boolean stream;

    public Sound(ResourceLocation location, float volume, float pitch, boolean stream) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.stream = stream;
    }

    public ResourceLocation m_119787_() { return location; } // getLocation

    /** Where the sound's file would be. */
    public ResourceLocation m_119790_() { // getPath
        return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg");
    }

    public float m_119791_() { return volume; } // getVolume

    public float m_119792_() { return pitch; } // getPitch

    public boolean m_119795_() { return stream; } // shouldStream
}
