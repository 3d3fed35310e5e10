/*
 * Reads qi fill and capacity from any object by reflection, looking up the two getter methods once
 * per runtime class and caching them. held reads the capacity first, returns 0 when the capacity
 * is zero or less, and otherwise returns the smaller of fill and capacity. Every failure path
 * yields 0 instead of throwing. A class that does not qualify is cached as the shared empty array,
 * so its lookup is not repeated.
 */
package com.teldavo.blacktech.content;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A qi port, read without knowing what the block is.
 *
 * <p>{@code getCurrentQi} / {@code getMaxQi} return {@code long} or {@code int}: the fill is
 * capped by the capacity, and anything without both public instance getters reads 0.
 *
 * <p>The {@link Method} lookups are cached per class.
 */
public final class QiReading {

    private static final Method[] NONE = new Method[0];
    /**
     * Keyed by concrete class, so subclasses are looked up separately; entries are never removed.
     */
    private static final Map<Class<?>, Method[]> DOORS = new ConcurrentHashMap<>();

    private QiReading() {}

    /** A port's capacity, and 0 for any block that isn't one. */
    public static long capacity(Object block) {
        return read(block, 1);
    }

    /** A port's fill, capped by its capacity — a read bigger than the cap is a port misreporting. */
    public static long held(Object block) {
        long most = capacity(block);
        // For example, capacity 1000 with a reported fill of 1500 gives 1000, and capacity 0 gives
        // 0 whatever the fill.
        return most <= 0L ? 0 : Math.min(most, read(block, 0));
    }

    private static long read(Object block, int which) {
        if (block == null) {
            return 0;
        }
        Method[] doors = DOORS.computeIfAbsent(block.getClass(), QiReading::doors);
        // Index 0 is the fill getter and index 1 the capacity getter, matching the which argument.
        if (doors.length < 2) {
            return 0;
        }
        try {
            Object value = doors[which].invoke(block);
            // Negative readings are raised to 0, and a non-number result reads 0.
            return value instanceof Number number ? Math.max(0, number.longValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A getter that throws is a getter that isn't telling: read 0, don't tear down the caller.
            return 0;
        }
    }

    /** The two doors on a port class — or the empty array for a class that is no port at all. */
    private static Method[] doors(Class<?> kind) {
        try {
            // getMethod finds only public methods, inherited ones included; whole then also
            // rejects static getters and any return type but int or long.
            Method now = kind.getMethod("getCurrentQi");
            Method most = kind.getMethod("getMaxQi");
            if (!whole(now) || !whole(most)) {
                return NONE;
            }
            return new Method[] {now, most};
        } catch (NoSuchMethodException | SecurityException e) {
            return NONE;
        }
    }

    private static boolean whole(Method door) {
        Class<?> answer = door.getReturnType();
        return Modifier.isPublic(door.getModifiers())
                && !Modifier.isStatic(door.getModifiers())
                && (answer == long.class || answer == int.class);
    }
}
