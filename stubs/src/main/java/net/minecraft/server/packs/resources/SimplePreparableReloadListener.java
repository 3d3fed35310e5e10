// Stand-in for Minecraft's `SimplePreparableReloadListener` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

public class SimplePreparableReloadListener<T> {
}
