// Stand-in for Forge's `ParallelDispatchEvent` (host): a setup event whose enqueued work runs after all listeners.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    /** The work runs when the host calls runEnqueued (after the event reached every listener). */
    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                done.complete(supplier.get());
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Host side: runs and clears the enqueued work, in order. */
    public void runEnqueued() {
        List<Runnable> now = new ArrayList<>(work);
        work.clear();
        for (Runnable r : now) r.run();
    }
}
