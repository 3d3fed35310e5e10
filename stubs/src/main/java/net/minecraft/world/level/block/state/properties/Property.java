// Stand-in for Minecraft's `Property` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block state property with a fixed, ordered set of values. Compared by identity. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String m_61708_() { return name; } // getName
    public Class<T> m_61709_() { return type; } // getValueClass

    public abstract Collection<T> m_6908_(); // getPossibleValues

    public abstract String m_6940_(T value); // getName(value)

    public abstract Optional<T> m_6215_(String text); // getValue(name)

    @Override
    public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + m_6908_() + "}"; }
}
