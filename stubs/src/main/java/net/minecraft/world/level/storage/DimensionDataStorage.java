// Stand-in for Minecraft's `DimensionDataStorage` (host): only the members this mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. Kept in memory; with a folder, dirty data is written there as
 * `<name>.dat` (SNBT text `{data:{...}}`) on save and read back on first ask.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path folder;

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    /** computeIfAbsent: the data under the name, loaded from disk or made fresh (and kept). */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T found = m_164858_(load, name);
        if (found != null) return found;
        T made = create.get();
        m_164855_(name, made);
        return made;
    }

    /** get: the data under the name, loaded from disk when not yet in memory; null when none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData held = cache.get(name);
        if (held == null) {
            CompoundTag saved = read(name);
            if (saved != null) {
                held = load.apply(saved.m_128469_("data"));
                cache.put(name, held);
            }
        }
        return (T) held;
    }

    public void m_164855_(String name, SavedData data) { cache.put(name, data); } // set

    /** save: writes every dirty data to the folder (if any) and clears the flags. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (!data.m_77764_()) continue;
            if (folder != null) {
                CompoundTag root = new CompoundTag();
                root.m_128365_("data", data.m_7176_(new CompoundTag()));
                try {
                    Files.createDirectories(folder);
                    Files.writeString(folder.resolve(e.getKey() + ".dat"), root.m_7916_(), StandardCharsets.UTF_8);
                } catch (IOException failed) {
                    throw new IllegalStateException("Could not save data " + e.getKey(), failed);
                }
            }
            data.m_77760_(false);
        }
    }

    private CompoundTag read(String name) {
        if (folder == null) return null;
        Path file = folder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        try {
            return TagParser.m_129359_(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException unreadable) {
            return null;
        }
    }
}
