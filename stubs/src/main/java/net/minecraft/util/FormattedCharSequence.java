// Stand-in for Minecraft's `FormattedCharSequence` (host): only the members this mod calls.
package net.minecraft.util;

public class FormattedCharSequence {
}
