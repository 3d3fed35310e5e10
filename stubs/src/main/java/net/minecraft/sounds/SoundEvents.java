// Stand-in for Minecraft's `SoundEvents` (host): only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** Vanilla sounds the mod plays. Their ids are stand-in ids named after the field (no sound data exists here). */
public class SoundEvents {
    public static final SoundEvent f_11671_ = sound("f_11671_"); // a vanilla sound
    public static final SoundEvent f_11677_ = sound("f_11677_"); // a vanilla sound
    public static final SoundEvent f_11678_ = sound("f_11678_"); // a vanilla sound
    public static final SoundEvent f_11679_ = sound("f_11679_"); // a vanilla sound
    public static final SoundEvent f_11699_ = sound("f_11699_"); // a vanilla sound
    public static final SoundEvent f_11705_ = sound("f_11705_"); // a vanilla sound
    public static final SoundEvent f_11713_ = sound("f_11713_"); // a vanilla sound
    public static final SoundEvent f_11736_ = sound("f_11736_"); // a vanilla sound
    public static final SoundEvent f_11738_ = sound("f_11738_"); // a vanilla sound
    public static final SoundEvent f_11739_ = sound("f_11739_"); // a vanilla sound
    public static final SoundEvent f_11778_ = sound("f_11778_"); // a vanilla sound
    public static final SoundEvent f_11780_ = sound("f_11780_"); // a vanilla sound
    public static final SoundEvent f_11781_ = sound("f_11781_"); // a vanilla sound
    public static final SoundEvent f_11783_ = sound("f_11783_"); // a vanilla sound
    public static final SoundEvent f_11784_ = sound("f_11784_"); // a vanilla sound
    public static final SoundEvent f_11874_ = sound("f_11874_"); // a vanilla sound
    public static final SoundEvent f_11913_ = sound("f_11913_"); // a vanilla sound
    public static final SoundEvent f_11932_ = sound("f_11932_"); // a vanilla sound
    public static final SoundEvent f_11937_ = sound("f_11937_"); // a vanilla sound
    public static final SoundEvent f_11983_ = sound("f_11983_"); // a vanilla sound
    public static final SoundEvent f_11998_ = sound("f_11998_"); // a vanilla sound
    public static final SoundEvent f_12008_ = sound("f_12008_"); // a vanilla sound
    public static final SoundEvent f_12010_ = sound("f_12010_"); // a vanilla sound
    public static final SoundEvent f_12011_ = sound("f_12011_"); // a vanilla sound
    public static final SoundEvent f_12012_ = sound("f_12012_"); // a vanilla sound
    public static final SoundEvent f_12013_ = sound("f_12013_"); // a vanilla sound
    public static final SoundEvent f_12016_ = sound("f_12016_"); // a vanilla sound
    public static final SoundEvent f_12031_ = sound("f_12031_"); // a vanilla sound
    public static final SoundEvent f_12059_ = sound("f_12059_"); // a vanilla sound
    public static final SoundEvent f_12088_ = sound("f_12088_"); // a vanilla sound
    public static final SoundEvent f_12374_ = sound("f_12374_"); // a vanilla sound
    public static final SoundEvent f_12417_ = sound("f_12417_"); // a vanilla sound
    public static final SoundEvent f_12443_ = sound("f_12443_"); // a vanilla sound
    public static final SoundEvent f_12444_ = sound("f_12444_"); // a vanilla sound
    public static final SoundEvent f_12471_ = sound("f_12471_"); // a vanilla sound
    public static final SoundEvent f_12512_ = sound("f_12512_"); // a vanilla sound
    public static final SoundEvent f_144048_ = sound("f_144048_"); // a vanilla sound
    public static final SoundEvent f_144053_ = sound("f_144053_"); // a vanilla sound
    public static final SoundEvent f_144108_ = sound("f_144108_"); // a vanilla sound
    public static final SoundEvent f_144243_ = sound("f_144243_"); // a vanilla sound
    public static final SoundEvent f_144245_ = sound("f_144245_"); // a vanilla sound
    public static final SoundEvent f_11749_ = sound("block.chest.open"); // CHEST_OPEN
    public static final SoundEvent f_11747_ = sound("block.chest.close"); // CHEST_CLOSE
    public static final SoundEvent f_12473_ = sound("f_12473_"); // a vanilla sound
    public static final SoundEvent f_215771_ = sound("f_215771_"); // a vanilla sound
    public static final Holder.Reference<SoundEvent> f_12170_ = held("f_12170_"); // a vanilla sound (held)
    public static final Holder.Reference<SoundEvent> f_12210_ = held("f_12210_"); // a vanilla sound (held)
    public static final Holder.Reference<SoundEvent> f_12211_ = held("f_12211_"); // a vanilla sound (held)
    public static final Holder.Reference<SoundEvent> f_12212_ = held("f_12212_"); // a vanilla sound (held)
    public static final Holder.Reference<SoundEvent> f_12490_ = held("f_12490_"); // a vanilla sound (held)

    private static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }

    private static Holder.Reference<SoundEvent> held(String name) {
        return new Holder.Reference<>(null, null, sound(name));
    }
}
