// Stand-in for Minecraft's `EntityType` (host): only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** A kind of entity: its factory, category, size and id. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final boolean canSummon;
    private final int trackingRange;
    private final int updateInterval;
    private final String builtName;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune,
                      boolean canSummon, int trackingRange, int updateInterval, String builtName) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.canSummon = canSummon;
        this.trackingRange = trackingRange;
        this.updateInterval = updateInterval;
        this.builtName = builtName;
    }

    /** The id the entity type registry holds this type under (for an unregistered type: the name it was built with). */
    public static ResourceLocation m_20613_(EntityType<?> type) { // getKey
        ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key != null || type.builtName == null) return key;
        return new ResourceLocation(type.builtName.contains(":") ? type.builtName : "minecraft:" + type.builtName);
    }

    /** Makes a new entity of this type in the level (not yet added to it). */
    public T m_20615_(Level level) { // create
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() { return category; } // getCategory

    public float m_20678_() { return width; } // getWidth

    public float m_20679_() { return height; } // getHeight

    public boolean m_20672_() { return fireImmune; } // fireImmune

    public boolean m_20654_() { return canSummon; } // canSummon

    public int m_20681_() { return trackingRange; } // clientTrackingRange

    public int m_20682_() { return updateInterval; } // updateInterval

    public String m_20675_() { // getDescriptionId
        ResourceLocation key = m_20613_(this);
        String id = key == null ? "minecraft:unknown" : key.toString();
        return "entity." + id.replace(':', '.').replace('/', '.');
    }

    public Component m_20676_() { return Component.m_237115_(m_20675_()); } // getDescription

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "EntityType" : key.toString();
    }

    /**
     * Makes an entity of a type in a level. The type is passed raw so that a factory lambda's
     * entity class is what decides T (callers write {@code (type, level) -> new X(type, level, k)}).
     */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @SuppressWarnings("rawtypes")
        T m_20721_(EntityType type, Level level); // create
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean fireImmune;
        private boolean canSummon = true;
        private int trackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { // of
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) { // sized
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> m_20719_() { // fireImmune
            this.fireImmune = true;
            return this;
        }

        public Builder<T> m_20698_() { // noSummon
            this.canSummon = false;
            return this;
        }

        public Builder<T> m_20702_(int range) { // clientTrackingRange
            this.trackingRange = range;
            return this;
        }

        public Builder<T> m_20717_(int interval) { // updateInterval
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean on) { return this; } // Forge

        public EntityType<T> m_20712_(String name) { // build
            return new EntityType<>(factory, category, width, height, fireImmune, canSummon, trackingRange, updateInterval, name);
        }
    }
}
