// Stand-in for Minecraft's `EnumProperty` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.util.StringRepresentable;

/** A property over (some of) an enum's values, named by their serialized names. */
public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    private final List<T> values;

    /**
     * The host rejects two values with the same serialized name; this stub keeps both, and parsing
     * then returns the first match.
     */
    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61587_(String name, Class<T> type) { // create
        return m_61594_(name, type, e -> true);
    }

    public static <T extends Enum<T> & StringRepresentable> EnumProperty<T> m_61594_(String name, Class<T> type, Predicate<T> filter) { // create(filter)
        List<T> kept = new ArrayList<>();
        for (T t : type.getEnumConstants()) if (filter.test(t)) kept.add(t);
        return new EnumProperty<>(name, type, kept);
    }

    @Override public Collection<T> m_6908_() { return values; }
    @Override public String m_6940_(T value) { return value.m_7912_(); }

    @Override
    public Optional<T> m_6215_(String text) {
        for (T t : values) if (t.m_7912_().equals(text)) return Optional.of(t);
        return Optional.empty();
    }
}
