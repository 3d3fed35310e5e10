// Stand-in for Forge's `InterModComms` (host): messages one mod sends another during loading.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Keeps all sent messages in one shared queue; getMessages hands a mod its matching messages and
 * removes them, so each message is read once.
 */
public final class InterModComms {
    private static final List<IMCMessage> QUEUE = new ArrayList<>();

    private InterModComms() {
    }

    public static synchronized boolean sendTo(String modId, String method, Supplier<?> thing) {
        QUEUE.add(new IMCMessage(ModLoadingContext.get().getActiveNamespace(), modId, method, thing));
        return true;
    }

    public static boolean sendTo(String senderModId, String modId, String method, Supplier<?> thing) {
        synchronized (InterModComms.class) {
            QUEUE.add(new IMCMessage(senderModId, modId, method, thing));
        }
        return true;
    }

    /** Takes (and removes) the messages sent to a mod whose method passes the matcher. */
    public static synchronized Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> taken = new ArrayList<>();
        QUEUE.removeIf(m -> {
            boolean hit = m.modId().equals(modId) && methodMatcher.test(m.method());
            if (hit) taken.add(m);
            return hit;
        });
        return taken.stream();
    }

    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
        @SuppressWarnings("unchecked")
        public <T> Supplier<T> getMessageSupplier() {
            return (Supplier<T>) messageSupplier;
        }
    }
}
