// Stand-in for Minecraft's `RecordItem` (host): only the members this mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.sounds.SoundEvent;

/** A music disc: comparator value, the song and its length. */
public class RecordItem extends Item {
    private final int analogOutput;
    private final Supplier<SoundEvent> sound;
    private final int lengthInTicks;

    /** Forge: the song is looked up when first needed. */
    public RecordItem(int analogOutput, Supplier<SoundEvent> sound, Item.Properties properties, int lengthInTicks) {
        super(properties);
        this.analogOutput = analogOutput;
        this.sound = sound;
        this.lengthInTicks = lengthInTicks;
    }

    public int m_43049_() { return analogOutput; } // getAnalogOutput

    public SoundEvent getSound() { return sound.get(); } // Forge

    public int m_43036_() { return lengthInTicks; } // getLengthInTicks
}
