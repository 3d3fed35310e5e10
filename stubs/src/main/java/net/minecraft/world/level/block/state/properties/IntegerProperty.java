// Stand-in for Minecraft's `IntegerProperty` (host): only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** A whole-number property from min to max inclusive. */
public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();
    private final int min;
    private final int max;

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        // The host also throws for a negative min; this stub checks only that max exceeds min, so
        // a range such as -1 to 3 is accepted here.
        if (max <= min) throw new IllegalArgumentException("Max value of " + name + " must be greater than min");
        this.min = min;
        this.max = max;
        for (int i = min; i <= max; i++) values.add(i);
    }

    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name, min, max); } // create

    @Override public Collection<Integer> m_6908_() { return values; }
    @Override public String m_6940_(Integer value) { return value.toString(); }

    @Override
    public Optional<Integer> m_6215_(String text) {
        try {
            int v = Integer.parseInt(text);
            return v >= min && v <= max ? Optional.of(v) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
