// Stand-in for Minecraft's `Language` (host): only the members this mod calls.
package net.minecraft.locale;

public class Language {
}
