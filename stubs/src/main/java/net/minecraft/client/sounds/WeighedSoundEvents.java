// Stand-in for Minecraft's `WeighedSoundEvents` (host): only the members this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The sound entries of one sound event; one is picked at random each play. */
public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    public void m_120451_(Sound sound) { // addSound
        sounds.add(sound);
    }

    /** One of the entries (the event's own file when it lists none). */
    public Sound m_213718_(RandomSource random) { // getSound
        if (sounds.isEmpty()) return new Sound(location, 1.0F, 1.0F, false);
        return sounds.get(random == null ? 0 : random.m_188503_(sounds.size()));
    }
}
