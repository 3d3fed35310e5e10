// Stand-in for Forge's `Event` (host): the base of every event posted on an IEventBus.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.Annotation;

public class Event {
    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    /** True when the event's class (or a superclass) carries @Cancelable. */
    public boolean isCancelable() {
        return marked(getClass(), Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to cancel a non cancelable event: " + getClass().getName());
        }
        canceled = cancel;
    }

    public boolean hasResult() {
        return marked(getClass(), HasResult.class);
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        result = value;
    }

    private static boolean marked(Class<?> type, Class<? extends Annotation> mark) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(mark)) return true;
        }
        return false;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
