// Stand-in for Minecraft's `MobEffects` (host): only the members this mod calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19611_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0x1F1FA1).named("night_vision"); // NIGHT_VISION
    public static final MobEffect f_19591_ = new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9).named("slow_falling"); // SLOW_FALLING
}
