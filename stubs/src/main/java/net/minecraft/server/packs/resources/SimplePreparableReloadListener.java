// Stand-in for Minecraft's `SimplePreparableReloadListener` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

/** A reload in two steps: read the files (prepare), then apply what was read. */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler); // prepare

    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler); // apply

    @Override
    public void reloadNow(ResourceManager manager) {
        T prepared = m_5944_(manager, ProfilerFiller.INACTIVE);
        m_5787_(prepared, manager, ProfilerFiller.INACTIVE);
    }
}
