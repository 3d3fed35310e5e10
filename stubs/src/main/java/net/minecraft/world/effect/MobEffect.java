// Stand-in for Minecraft's `MobEffect` (host): only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** A kind of status effect. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    MobEffect named(String id) {
        this.descriptionId = "effect.minecraft." + id;
        return this;
    }

    public MobEffectCategory m_19483_() { return category; } // getCategory

    public int m_19484_() { return color; } // getColor

    /** getDescriptionId: effect.namespace.path from the registered id. */
    public String m_19481_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
            // An unregistered effect gets effect.unregistered here, whereas the game builds
            // effect.unregistered_sadface.
            descriptionId = id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_19482_() { return Component.m_237115_(m_19481_()); } // getDisplayName

    @Override
    public String toString() {
        return m_19481_();
    }
}
