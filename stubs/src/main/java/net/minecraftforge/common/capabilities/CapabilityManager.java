// Stand-in for Forge's `CapabilityManager` (host): one Capability handle per type name.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CapabilityManager {
    INSTANCE;

    private static final Map<String, Capability<?>> BY_NAME = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return (Capability<T>) BY_NAME.computeIfAbsent(type.getType(), Capability::new);
    }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> byName(String name) {
        return (Capability<T>) BY_NAME.computeIfAbsent(name, Capability::new);
    }

    /** Ties the handle of this class to it (what RegisterCapabilitiesEvent.register does). */
    @SuppressWarnings("unchecked")
    public <T> void register(Class<T> type) {
        Capability<T> cap = (Capability<T>) BY_NAME.computeIfAbsent(type.getName(), Capability::new);
        cap.register(type);
    }
}
