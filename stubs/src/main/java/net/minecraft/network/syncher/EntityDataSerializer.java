// Stand-in for Minecraft's `EntityDataSerializer` (host): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/** How one kind of synced value is copied. */
public interface EntityDataSerializer<T> {
    /** copy: an independent copy of the value (values that change in place are copied). */
    T m_7020_(T value);

    static <T> EntityDataSerializer<T> of(UnaryOperator<T> copy) { return copy::apply; }
}
