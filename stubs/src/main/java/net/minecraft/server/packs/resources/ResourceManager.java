// Stand-in for Minecraft's `ResourceManager` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The server's data files: every `data/<namespace>/...` under the given roots (folders, or jar roots).
 * Later roots win when two hold the same file.
 */
public class ResourceManager {
    private final List<Path> roots;

    public ResourceManager(List<Path> roots) { this.roots = List.copyOf(roots); }

    /** Host side: the roots of every class path entry (folders and jars) that holds a data folder. */
    public static ResourceManager fromClassPath() {
        List<Path> roots = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path path = Path.of(entry);
            try {
                if (Files.isDirectory(path)) {
                    if (Files.isDirectory(path.resolve("data"))) roots.add(path);
                } else if (Files.isRegularFile(path) && entry.endsWith(".jar")) {
                    FileSystem jar = FileSystems.newFileSystem(path);
                    Path root = jar.getPath("/");
                    if (Files.isDirectory(root.resolve("data"))) roots.add(root); else jar.close();
                }
            } catch (IOException unreadable) {
                // an unreadable class path entry holds no data
            }
        }
        return new ResourceManager(roots);
    }

    /** getResource: the file with that id (`data/<ns>/<path>`). */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        Optional<Resource> found = Optional.empty();
        for (Path root : roots) {
            Path file = root.resolve("data").resolve(id.m_135827_()).resolve(id.m_135815_());
            if (Files.isRegularFile(file)) found = Optional.of(new Resource(file));
        }
        return found;
    }

    /** getNamespaces: every namespace folder under data/ in the roots. */
    public Set<String> m_7187_() {
        return namespaces(roots, "data");
    }

    /** The namespace folders under `<root>/<folder>/` of each root. */
    protected static Set<String> namespaces(List<Path> roots, String folder) {
        Set<String> out = new TreeSet<>();
        for (Path root : roots) {
            if (!Files.isDirectory(root.resolve(folder))) continue;
            try (Stream<Path> namespaces = Files.list(root.resolve(folder))) {
                namespaces.filter(Files::isDirectory).forEach(ns -> out.add(ns.getFileName().toString().replace("/", "")));
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        }
        return out;
    }

    /** listResources: every file under the folder (any namespace) whose id passes the filter, sorted by id. */
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path base = ns.resolve(folder);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (!Files.isRegularFile(file)) continue;
                            String rel = ns.relativize(file).toString().replace(File.separatorChar, '/').replace('\\', '/');
                            String name = ns.getFileName().toString().replace("/", "");
                            ResourceLocation id = ResourceLocation.m_214293_(name, rel);
                            if (id != null && filter.test(id)) out.put(id, new Resource(file));
                        }
                    }
                }
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
        }
        return out;
    }
}
