// Stand-in for Minecraft's `SoundType` (host): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** The sounds a block makes (break, step, place, hit, fall). */
public class SoundType {
    public static final SoundType f_56736_ = plain(); // WOOD
    public static final SoundType f_56742_ = plain(); // STONE
    public static final SoundType f_56743_ = plain(); // METAL
    public static final SoundType f_56744_ = plain(); // GLASS
    public static final SoundType f_56725_ = plain(); // a vanilla sound set
    public static final SoundType f_56748_ = plain(); // a vanilla sound set
    public static final SoundType f_56762_ = plain(); // a vanilla sound set
    public static final SoundType f_154654_ = plain(); // a vanilla sound set

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType plain() {
        SoundEvent s = SoundEvents.f_12016_;
        return new SoundType(1.0F, 1.0F, s, s, s, s, s);
    }

    public SoundEvent m_56777_() { return placeSound; } // getPlaceSound
}
