// Stand-in for Minecraft's `Options` (host): only the members this mod calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** The client options: the key bindings (vanilla ones the mod reads, plus those mods register). */
public class Options {
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory"); // keyInventory
    public KeyMapping[] f_92059_ = {f_92092_}; // keyMappings

    /** Adds a binding to the list (what Forge's key mapping event does). */
    public void add(KeyMapping mapping) {
        KeyMapping[] more = java.util.Arrays.copyOf(f_92059_, f_92059_.length + 1);
        more[f_92059_.length] = mapping;
        f_92059_ = more;
    }
}
