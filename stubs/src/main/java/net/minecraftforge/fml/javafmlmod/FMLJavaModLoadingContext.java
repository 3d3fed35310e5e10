// Stand-in for Forge's `FMLJavaModLoadingContext` (host): a mod's own event bus, handed to its constructor.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private static final Map<String, FMLJavaModLoadingContext> BY_MOD = Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile FMLJavaModLoadingContext active;

    private final String modId;
    private final IEventBus modEventBus;

    public FMLJavaModLoadingContext(String modId) {
        this.modId = modId;
        this.modEventBus = new EventBus(modId + " mod bus");
    }

    /**
     * Host side: the context of a mod id (made once), made the active one, and the id made the
     * active namespace of ModLoadingContext.
     */
    public static FMLJavaModLoadingContext create(String modId) {
        FMLJavaModLoadingContext context;
        synchronized (BY_MOD) {
            context = BY_MOD.computeIfAbsent(modId, FMLJavaModLoadingContext::new);
        }
        activate(context);
        return context;
    }

    public static void activate(FMLJavaModLoadingContext context) {
        active = context;
        ModLoadingContext.get().setActiveNamespace(context.modId);
    }

    /** The context of the mod being loaded now. */
    public static FMLJavaModLoadingContext get() {
        FMLJavaModLoadingContext now = active;
        if (now == null) throw new IllegalStateException("No mod is being loaded");
        return now;
    }

    /** The context of a mod id, or null when that mod has none. */
    public static FMLJavaModLoadingContext of(String modId) {
        return BY_MOD.get(modId);
    }

    /** Every mod's context, in the order they were made. */
    public static List<FMLJavaModLoadingContext> all() {
        synchronized (BY_MOD) {
            return new ArrayList<>(BY_MOD.values());
        }
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public String getModId() {
        return modId;
    }
}
