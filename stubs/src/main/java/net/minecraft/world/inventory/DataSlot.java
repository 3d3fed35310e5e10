// Stand-in for Minecraft's `DataSlot` (host): only the members this mod calls.
package net.minecraft.world.inventory;

/** One int value a menu tracks, remembering the last value sent so changes can be found. */
public abstract class DataSlot {
    private int prevValue;

    public abstract int m_6501_(); // get

    public abstract void m_6422_(int value); // set

    public boolean m_39409_() { // checkAndClearUpdateFlag
        int now = m_6501_();
        boolean changed = now != prevValue;
        prevValue = now;
        return changed;
    }

    public static DataSlot m_39401_() { // standalone
        return new DataSlot() {
            private int value;

            @Override public int m_6501_() { return value; }

            @Override public void m_6422_(int value) { this.value = value; }
        };
    }

    public static DataSlot m_39403_(ContainerData data, int index) { // forContainer
        return new DataSlot() {
            @Override public int m_6501_() { return data.m_6413_(index); }

            @Override public void m_6422_(int value) { data.m_8050_(index, value); }
        };
    }

    public static DataSlot m_39406_(int[] values, int index) { // shared
        return new DataSlot() {
            @Override public int m_6501_() { return values[index]; }

            @Override public void m_6422_(int value) { values[index] = value; }
        };
    }
}
