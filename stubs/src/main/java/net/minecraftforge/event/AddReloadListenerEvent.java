// Stand-in for Forge's `AddReloadListenerEvent` (host): mods add data loaders run when server data (re)loads.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<SimplePreparableReloadListener<?>> listeners = new ArrayList<>();

    public void addListener(SimplePreparableReloadListener<?> listener) {
        listeners.add(listener);
    }

    /** Host side: the loaders to run, in the order added. */
    public List<SimplePreparableReloadListener<?>> getListeners() {
        return List.copyOf(listeners);
    }
}
