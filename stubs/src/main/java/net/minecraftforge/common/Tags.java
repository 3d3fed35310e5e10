// Stand-in for Forge's `Tags` (host): only the members this mod calls.
package net.minecraftforge.common;

public class Tags {
    public static class Items {
    }
}
