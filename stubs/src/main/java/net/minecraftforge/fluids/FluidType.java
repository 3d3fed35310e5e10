// Stand-in for Forge's `FluidType` (host): the shared properties of a fluid (name key, density, viscosity,
// temperature, light), registered in ForgeRegistries.Keys.FLUID_TYPES.
package net.minecraftforge.fluids;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.common.SoundAction;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

public class FluidType {
    /** Millibuckets in a bucket. */
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;
    private final boolean canSwim;
    private final boolean canDrown;
    private final boolean canPushEntity;
    private final boolean canHydrate;
    private final boolean canExtinguish;
    private final boolean supportsBoating;
    private final boolean canConvertToSource;
    private final float motionScale;
    private final float fallDistanceModifier;
    private final Map<SoundAction, SoundEvent> sounds;
    private IClientFluidTypeExtensions clientExtensions;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.canPushEntity = properties.canPushEntity;
        this.canHydrate = properties.canHydrate;
        this.canExtinguish = properties.canExtinguish;
        this.supportsBoating = properties.supportsBoating;
        this.canConvertToSource = properties.canConvertToSource;
        this.motionScale = properties.motionScale;
        this.fallDistanceModifier = properties.fallDistanceModifier;
        this.sounds = Map.copyOf(properties.sounds);
    }

    /** The sound of this action (bucket fill, bucket empty, ...), or null. */
    public SoundEvent getSound(SoundAction action) {
        return sounds.get(action);
    }

    public Component getDescription() {
        return Component.m_237115_(getDescriptionId());
    }

    public Component getDescription(FluidStack stack) {
        return Component.m_237115_(getDescriptionId(stack));
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public String getDescriptionId(FluidStack stack) {
        return getDescriptionId();
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getViscosity() {
        return viscosity;
    }

    /** Gases are lighter than air: density at or below zero. */
    public boolean isLighterThanAir() {
        return density <= 0;
    }

    public boolean canSwim() {
        return canSwim;
    }

    public boolean canDrown() {
        return canDrown;
    }

    public boolean canPushEntity() {
        return canPushEntity;
    }

    public boolean canHydrate() {
        return canHydrate;
    }

    public boolean canExtinguish() {
        return canExtinguish;
    }

    public boolean supportsBoating() {
        return supportsBoating;
    }

    /** Whether two sources make a new source between them. */
    public boolean canConvertToSource() {
        return canConvertToSource;
    }

    public float motionScale() {
        return motionScale;
    }

    public float getFallDistanceModifier() {
        return fallDistanceModifier;
    }

    /** Client look of the fluid: a subclass hands one IClientFluidTypeExtensions to the consumer. */
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
    }

    /** The client extensions this type hands out (made once). */
    public synchronized IClientFluidTypeExtensions getRenderPropertiesInternal() {
        // This stub runs initializeClient lazily on the first call, on any side, and falls back to
        // IClientFluidTypeExtensions.DEFAULT. Forge's FluidType instead calls initializeClient
        // once from its constructor, on the client only, and can return null here, leaving the
        // DEFAULT fallback to IClientFluidTypeExtensions.of.
        if (clientExtensions == null) {
            IClientFluidTypeExtensions[] found = { IClientFluidTypeExtensions.DEFAULT };
            initializeClient(e -> found[0] = e);
            clientExtensions = found[0];
        }
        return clientExtensions;
    }

    @Override
    public String toString() {
        return "FluidType[" + descriptionId + "]";
    }

    public static final class Properties {
        private String descriptionId = "fluid_type.unknown";
        private int lightLevel = 0;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;
        private boolean canSwim = true;
        private boolean canDrown = true;
        private boolean canPushEntity = true;
        private boolean canHydrate = false;
        private boolean canExtinguish = false;
        private boolean supportsBoating = false;
        private boolean canConvertToSource = false;
        private float motionScale = 0.014F;
        private float fallDistanceModifier = 0.5F;
        private final Map<SoundAction, SoundEvent> sounds = new HashMap<>();

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        public Properties canHydrate(boolean canHydrate) {
            this.canHydrate = canHydrate;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }

        public Properties motionScale(float motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties sound(SoundAction action, SoundEvent sound) {
            sounds.put(action, sound);
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            this.fallDistanceModifier = fallDistanceModifier;
            return this;
        }
    }
}
