// Stand-in for Forge's `EventBus` (host): a plain event bus behind IEventBus.
// Listeners are kept in priority order, then in the order they were added. A listener added with
// a method reference has no readable event type, so its type is found by handing it events: the
// handler's own cast rejects an event of another type before any handler code runs, and that
// answer is remembered per event class.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long added;

    public EventBus(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        boolean any = false;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            // Declared methods of any access are taken and made accessible, while Forge's register
            // only looks at public methods.
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent mark = method.getAnnotation(SubscribeEvent.class);
                if (mark == null) continue;
                if (Modifier.isStatic(method.getModifiers()) != statics) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take exactly one Event");
                }
                method.setAccessible(true);
                Object owner = statics ? null : target;
                add(new Listener(mark.priority(), mark.receiveCanceled(), params[0], target, event -> call(method, owner, event)));
                any = true;
            }
            if (statics) break;
        }
        if (!any) {
            throw new IllegalArgumentException(type.getName() + " has no @SubscribeEvent methods" + (statics ? " (static)" : ""));
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        // Forge works out a lambda's event type when the listener is added; here it stays null for
        // lambdas and method references until Listener.offer learns it.
        Class<?> type = declaredType(consumer);
        add(new Listener(priority, receiveCancelled, type, consumer, event -> ((Consumer<Event>) consumer).accept(event)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(priority, receiveCancelled, eventType, consumer, event -> ((Consumer<Event>) consumer).accept(event)));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            listener.offer(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** How many listeners this bus holds (the start prints it). */
    public int size() {
        return listeners.size();
    }

    private synchronized void add(Listener listener) {
        listener.order = added++;
        int at = listeners.size();
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).priority.ordinal() > listener.priority.ordinal()) {
                at = i;
                break;
            }
        }
        listeners.add(at, listener);
    }

    /** The event type of a Consumer written as a class; null for a lambda or method reference. */
    private static Class<?> declaredType(Object consumer) {
        for (Class<?> c = consumer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return arg;
                }
            }
        }
        return null;
    }

    private static void call(Method method, Object owner, Event event) {
        try {
            method.invoke(owner, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Call {
        void run(Event event);
    }

    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Object owner;
        final Call call;
        /** The handler's event type when known. */
        volatile Class<?> type;
        /** For handlers of unknown type: event class -> whether the handler takes it. */
        final Map<Class<?>, Boolean> takes = new ConcurrentHashMap<>();
        long order;

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Object owner, Call call) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.owner = owner;
            this.call = call;
        }

        void offer(Event event) {
            Class<?> known = type;
            if (known != null) {
                if (known.isInstance(event)) call.run(event);
                return;
            }
            Boolean answer = takes.get(event.getClass());
            if (answer == Boolean.FALSE) return;
            if (answer == Boolean.TRUE) {
                call.run(event);
                return;
            }
            try {
                call.run(event);
                takes.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                if (!castOfThisEvent(e, event)) throw e;
                takes.put(event.getClass(), Boolean.FALSE);
                Class<?> wanted = wantedType(e);
                if (wanted != null) type = wanted;
            }
        }

        /** True when the exception is the handler's own cast of the argument, thrown before its body ran. */
        private static boolean castOfThisEvent(ClassCastException e, Event event) {
            String message = e.getMessage();
            if (message == null || !message.startsWith("class " + event.getClass().getName() + " cannot be cast")) return false;
            StackTraceElement[] trace = e.getStackTrace();
            int i = 0;
            while (i < trace.length && trace[i].getClassName().contains("$$Lambda")) i++;
            return i < trace.length && trace[i].getClassName().startsWith(EventBus.class.getName());
        }

        private static Class<?> wantedType(ClassCastException e) {
            String message = e.getMessage();
            int at = message.indexOf(" cannot be cast to class ");
            if (at < 0) return null;
            String rest = message.substring(at + " cannot be cast to class ".length());
            int end = rest.indexOf(' ');
            String typeName = end < 0 ? rest : rest.substring(0, end);
            try {
                return Class.forName(typeName, false, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException | LinkageError notFound) {
                return null;
            }
        }
    }
}
