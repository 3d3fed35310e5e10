// Stand-in for Minecraft's `AbstractSoundInstance` (host): only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound with its place, volume, pitch and flags kept in fields. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound f_119568_; // sound
    protected final SoundSource f_119569_; // source
    protected final ResourceLocation f_119570_; // location
    protected float f_119573_ = 1.0F; // volume
    protected float f_119574_ = 1.0F; // pitch
    protected double f_119575_; // x
    protected double f_119576_; // y
    protected double f_119577_; // z
    protected boolean f_119578_; // looping
    protected int f_119579_; // delay
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR; // attenuation
    protected boolean f_119582_; // relative
    protected RandomSource f_235066_; // random

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.m_11660_(), source, random);
    }

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
        this.f_119570_ = location;
        this.f_119569_ = source;
        this.f_235066_ = random;
    }

    @Override public ResourceLocation m_7904_() { return f_119570_; }

    @Override public WeighedSoundEvents m_6775_(SoundManager manager) { // resolve: picks the sound entry
        WeighedSoundEvents events = manager.m_120384_(f_119570_);
        // An event that is not found leaves the field unchanged in this stub; Minecraft sets it to
        // its empty sound.
        if (events != null) f_119568_ = events.m_213718_(f_235066_);
        return events;
    }

    @Override public Sound m_5891_() {
        // Before resolving, this stub builds an entry from the location, whereas Minecraft returns
        // the field as it is, null until resolved.
        if (f_119568_ == null) f_119568_ = new Sound(f_119570_, 1.0F, 1.0F, false);
        return f_119568_;
    }

    @Override public SoundSource m_8070_() { return f_119569_; }
    @Override public boolean m_7775_() { return f_119578_; }
    @Override public boolean m_7796_() { return f_119582_; }
    @Override public int m_7766_() { return f_119579_; }
    @Override public float m_7769_() { return f_119573_; }
    @Override public float m_7783_() { return f_119574_; }
    @Override public double m_7772_() { return f_119575_; }
    @Override public double m_7780_() { return f_119576_; }
    @Override public double m_7778_() { return f_119577_; }
    @Override public SoundInstance.Attenuation m_7438_() { return f_119580_; }

    @Override
    public String toString() {
        return "SoundInstance[" + f_119570_ + "]";
    }
}
