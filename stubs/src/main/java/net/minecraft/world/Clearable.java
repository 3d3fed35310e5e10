// Stand-in for Minecraft's `Clearable` (host): only the members this mod calls.
package net.minecraft.world;

public interface Clearable {
    void m_6211_(); // clearContent

    static void m_18908_(Object target) { // tryClear
        if (target instanceof Clearable c) c.m_6211_();
    }
}
