// Stand-in for Minecraft's `NumericTag` (host): only the members this mod calls.
package net.minecraft.nbt;

/** A tag holding one number; every numeric getter converts. */
public abstract class NumericTag implements Tag {
    public abstract Number m_8103_(); // getAsNumber

    public long m_7046_() { return m_8103_().longValue(); } // getAsLong
    public int m_7047_() { return m_8103_().intValue(); } // getAsInt
    public double m_7061_() { return m_8103_().doubleValue(); } // getAsDouble
    public float m_7057_() { return m_8103_().floatValue(); } // getAsFloat

    @Override
    public Tag m_6426_() { return this; } // copy: numbers are immutable

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() { return m_8103_().hashCode(); }

    @Override
    public String toString() { return m_7916_(); }
}
