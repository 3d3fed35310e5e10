// Stand-in for Forge's `ModList` (host): the ids of the loaded mods. The start marks them.
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = Collections.synchronizedSet(new LinkedHashSet<>());

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Host side: marks a mod id as loaded. */
    public void markLoaded(String modId) {
        loaded.add(modId);
    }

    /** Host side: forgets a mod id (tests). */
    public void unmark(String modId) {
        loaded.remove(modId);
    }

    public Set<String> getModIds() {
        synchronized (loaded) {
            return Set.copyOf(loaded);
        }
    }

    public int size() {
        return loaded.size();
    }
}
