// Stand-in for Forge's `AutomaticEventSubscriber` (host): registers the @Mod.EventBusSubscriber classes of a mod
// on their bus (FORGE: the game bus; MOD: the mod's own bus), when the running side is one of theirs.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /**
     * Registers each annotated class whose modid is this mod's (or empty) and whose sides include
     * dist; returns the classes registered.
     */
    public static List<Class<?>> inject(String modId, Iterable<Class<?>> classes, Dist dist) {
        List<Class<?>> done = new ArrayList<>();
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber mark = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (mark == null) continue;
            if (!mark.modid().isEmpty() && !mark.modid().equals(modId)) continue;
            if (!Arrays.asList(mark.value()).contains(dist)) continue;
            IEventBus bus;
            if (mark.bus() == Mod.EventBusSubscriber.Bus.FORGE) {
                bus = MinecraftForge.EVENT_BUS;
            } else {
                FMLJavaModLoadingContext context = FMLJavaModLoadingContext.of(modId);
                if (context == null) throw new IllegalStateException("No mod bus for " + modId + " (needed by " + type.getName() + ")");
                bus = context.getModEventBus();
            }
            bus.register(type);
            done.add(type);
        }
        return done;
    }
}
