// Stand-in for Minecraft's `Stat` (host): only the members this mod calls.
package net.minecraft.stats;

/** One statistic: a kind and the value it counts. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> m_12859_() { return type; } // getType
    public T m_12867_() { return value; } // getValue
}
