/*
 * Client-side cache of the fluid list sent for one open liquid storage menu. arrived merges
 * incoming entries, of hands out copies, and version lets screens see that something changed
 * without comparing lists. Only one container id is tracked at a time, so entries for another id
 * replace the whole cache.
 */
package com.teldavo.blacktech.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fluids.FluidStack;

/**
 * 液体仓菜单的"名下清单"客户端缓存。只缓存一个容器（菜单打开期间只有一个液体仓在看）。
 */
public final class LiquidListing {

    private LiquidListing() {}

    /** 名下的一条液体：流体种类 + 数量。 */
    public record Entry(FluidStack liquid, long amount) {}

    private static int container = Integer.MIN_VALUE;
    private static final Map<FluidKey, Entry> ENTRIES = new LinkedHashMap<>();
    private static long version;

    /** 收到清单：整表或换了容器时先清空；数量不大于 0 的条目表示该种已除尽。 */
    static void arrived(int containerId, boolean whole, List<Entry> entries) {
        // Example: entries for container 5 arriving while 3 is cached clear everything first, even
        // when whole is false.
        if (whole || containerId != container) {
            ENTRIES.clear();
            container = containerId;
        }
        for (Entry entry : entries) {
            FluidKey key = FluidKey.of(entry.liquid());
            if (key == null) continue;
            if (entry.amount() <= 0) {
                ENTRIES.remove(key);
                continue;
            }
            ENTRIES.put(key, new Entry(key.stack(1), entry.amount())); // 流体存成 1 mB 样本，数量另记
        }
        // version rises even if the batch was empty or every key was skipped.
        version++;
    }

    /** 某容器当下名下清单的快照（非本容器返回空集）。 */
    public static List<Entry> of(int containerId) {
        // A new list is returned each time, so callers cannot change the cache through it.
        return containerId == container ? new ArrayList<>(ENTRIES.values()) : List.of();
    }

    /** 版本号：清单每次变动就加一。 */
    public static long version() {
        return version;
    }

    public static void forget(int containerId) {
        if (containerId == container) {
            ENTRIES.clear();
            // MIN_VALUE marks that no container is tracked; forget for any other id does nothing.
            container = Integer.MIN_VALUE;
            version++;
        }
    }
}
