// Stand-in for Minecraft's `Util` (host): only the members this mod calls.
package net.minecraft;

/** Small shared helpers. */
public final class Util {
    private Util() {
    }

    public static long m_137550_() { return System.nanoTime() / 1_000_000L; } // getMillis (monotonic)
}
