// Stand-in for Forge's `ForgeMod` (host): only the members this mod calls.
package net.minecraftforge.common;

public class ForgeMod {
}
