// Stand-in for Minecraft's `SynchedEntityData` (host): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

/** An entity's synced values by key; a change tells the entity (onSyncedDataUpdated). */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    public SynchedEntityData() { this(null); }

    /** defineId: a new key for a value of that kind (ids are unique across all entity classes here). */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /** define: the starting value of a key; a key is defined once. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.f_135010_())) throw new IllegalArgumentException("Duplicate id value for " + key.f_135010_() + "!");
        values.put(key.f_135010_(), value);
    }


    /** get: fails for a key never defined, like the host. */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.f_135010_())) throw new NullPointerException("No data item for " + key.f_135010_());
        return (T) values.get(key.f_135010_());
    }

    /** set: stores the value and tells the entity when it changed. */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Object old = m_135370_(key);
        if (java.util.Objects.equals(old, value)) return;
        values.put(key.f_135010_(), key.f_135011_().m_7020_(value));
        if (entity != null) entity.m_7350_(key);
    }
}
