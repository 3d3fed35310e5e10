// Stand-in for Minecraft's `SoundEvent` (host): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A named sound (the stand-in plays nothing). */
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    public static SoundEvent m_262824_(ResourceLocation location) { return new SoundEvent(location); } // createVariableRangeEvent

    public ResourceLocation m_11660_() { return location; } // getLocation

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
