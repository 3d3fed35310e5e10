// Stand-in for Minecraft's `PreparableReloadListener` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

/** Something that reloads from the data files. */
public interface PreparableReloadListener {
    /** Host side: reads the data and applies it, in one go on the calling thread. */
    void reloadNow(ResourceManager manager);
}
