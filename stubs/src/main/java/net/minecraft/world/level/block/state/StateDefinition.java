// Stand-in for Minecraft's `StateDefinition` (host): only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.level.block.state.properties.Property;

/** All states of one owner: every combination of its properties' values, built once. */
public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final ImmutableList<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> grown = new LinkedHashMap<>(combo);
                    grown.put(property, value);
                    next.add(grown);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> all = new LinkedHashMap<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) all.put(combo, factory.create(owner, combo));
        for (S state : all.values()) state.link(all);
        this.states = ImmutableList.copyOf(all.values());
    }

    public S m_61090_() { return states.get(0); } // any

    public ImmutableList<S> m_61056_() { return states; } // getPossibleStates



    public Property<?> m_61081_(String name) { return properties.get(name); } // getProperty

    /** Makes one state of the owner from its property values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    /** Collects the properties an owner declares (Block.createBlockStateDefinition). */
    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> m_61104_(Property<?>... added) { // add
            for (Property<?> property : added) {
                // The host's builder rejects any name already added, even for the same property
                // object, and also checks name characters and that a property has at least two
                // values; this stub lets the same object through again and skips those checks.
                if (properties.containsKey(property.m_61708_()) && properties.get(property.m_61708_()) != property) {
                    throw new IllegalArgumentException(owner + " has duplicate property name " + property.m_61708_());
                }
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) { // create
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
