// Stand-in for Minecraft's `StateHolder` (host): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * One combination of property values of an owner (a block or a fluid). Every combination exists once
 * (built by StateDefinition), so states compare by identity and setValue hands back the shared instance.
 */
public abstract class StateHolder<O, S> {
    protected final O f_61112_; // owner
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** Links every state of one definition to its neighbours (called once by StateDefinition). */
    void link(Map<Map<Property<?>, Comparable<?>>, S> all) {
        neighbours = new HashMap<>();
        for (Property<?> property : values.keySet()) {
            Map<Comparable<?>, S> byValue = new HashMap<>();
            for (Comparable<?> value : property.m_6908_()) {
                Map<Property<?>, Comparable<?>> key = new LinkedHashMap<>(values);
                key.put(property, value);
                byValue.put(value, all.get(key));
            }
            neighbours.put(property, byValue);
        }
    }

    public Collection<Property<?>> m_61147_() { return values.keySet(); } // getProperties

    public Map<Property<?>, Comparable<?>> m_61148_() { return values; } // getValues

    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) { return values.containsKey(property); } // hasProperty

    /** getValue: fails like the host when the state lacks the property. */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        }
        return property.m_61709_().cast(value);
    }

    /** setValue: the state with that property changed; fails when the property or value is unknown. */
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        Map<Comparable<?>, S> byValue = neighbours == null ? null : neighbours.get(property);
        if (byValue == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        }
        S next = byValue.get(value);
        if (next == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        }
        return next;
    }

    /** cycle: the next value of the property, wrapping around. */
    public <T extends Comparable<T>> S m_61122_(Property<T> property) {
        T now = m_61143_(property);
        Iterator<T> it = property.m_6908_().iterator();
        T first = null;
        while (it.hasNext()) {
            T v = it.next();
            if (first == null) first = v;
            if (v.equals(now)) return m_61124_(property, it.hasNext() ? it.next() : first);
        }
        return m_61124_(property, first);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(String.valueOf(f_61112_));
        if (!values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(e.getKey().m_61708_()).append('=').append(name(e.getKey(), e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) { return property.m_6940_(value); }
}
