// Stand-in for Forge's `AttachCapabilitiesEvent` (host): mods attach capability providers to a new object
// (entity, block entity, item stack, level) of the given base type.
package net.minecraftforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.eventbus.api.Event;

public class AttachCapabilitiesEvent<T> extends Event {
    private final Class<T> type;
    private final T obj;
    private final Map<ResourceLocation, ICapabilityProvider> caps = new LinkedHashMap<>();
    private final Map<ResourceLocation, ICapabilityProvider> view = Collections.unmodifiableMap(caps);

    public AttachCapabilitiesEvent(Class<T> type, T obj) {
        this.type = type;
        this.obj = obj;
    }

    public Class<T> getType() {
        return type;
    }

    public T getObject() {
        return obj;
    }

    public void addCapability(ResourceLocation key, ICapabilityProvider cap) {
        if (caps.containsKey(key)) throw new IllegalStateException("Duplicate Capability Key: " + key + " " + cap);
        caps.put(key, cap);
    }

    /** The providers attached so far, by key. */
    public Map<ResourceLocation, ICapabilityProvider> getCapabilities() {
        return view;
    }
}
