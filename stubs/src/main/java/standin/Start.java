// The start: a short launcher doing the host's part (finding and loading the mods, one integrated server,
// ticking, typed commands) and no more.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterItemDecorationsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent;
import net.minecraftforge.fml.event.lifecycle.InterModProcessEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegistryManager;

/**
 * Loads the mods the way the host does, once per process: find the mods the mods.toml files
 * name, leave out those missing a mandatory dependency, mark their ids in ModList, construct
 * each with its FMLJavaModLoadingContext, register the {@code @Mod.EventBusSubscriber} classes
 * (both sides: one process is client and integrated server), post the registry events, load the
 * configs and post the setup events. Then
 * {@link #boot} starts an integrated server with one overworld and one player ({@link Boot}).
 *
 * <p>Command line: {@code [--gamedir DIR] [--no-cultivation]} (game folder default: the
 * {@code fml.gamedir} property, else {@code run}; configs go to {@code DIR/config}, the world to
 * {@code DIR/world}). Lines on standard input run as the player's commands; {@code stop} or the
 * end of the input ends the game.
 */
public final class Start {
    public static final String CULTIVATION_ID = "teldavo_cultivation";
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    /** What loading made (once per process). */
    private static Loaded loaded;
    /** The game now running, if any. */
    private static Boot running;

    private Start() {
    }

    /** The mods as loaded: instances by id, in loading order; what each tab lists; the errors met. */
    public record Loaded(boolean withCultivation, Map<String, Object> mods,
                         Map<ResourceLocation, List<ItemStack>> tabs, List<String> errors) {
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Paths.get(System.getProperty("fml.gamedir", "run"));
        boolean withCultivation = true;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--gamedir") && i + 1 < args.length) gameDir = Paths.get(args[++i]);
            else if (args[i].equals("--no-cultivation")) withCultivation = false;
            else throw new IllegalArgumentException("Unknown argument " + args[i] + " (use --gamedir DIR, --no-cultivation)");
        }
        Boot boot = boot(gameDir, gameDir.resolve("world"), withCultivation);
        printRegistered(boot);
        play(boot);
    }

    /** Loads the mods (first call only) and starts a game in a fresh temporary world. */
    public static Boot boot(Path gameDir, boolean withCultivation) throws IOException {
        return boot(gameDir, Files.createTempDirectory("standin-world"), withCultivation);
    }

    /**
     * Loads the mods (first call only; later calls must ask for the same withCultivation), loads
     * the configs from gameDir/config, stops the game running before, and starts a new one on the
     * world folder.
     */
    public static synchronized Boot boot(Path gameDir, Path worldDir, boolean withCultivation) {
        if (loaded != null && loaded.withCultivation() != withCultivation) {
            throw new IllegalStateException("The mods were already loaded " + (loaded.withCultivation() ? "with" : "without")
                    + " " + CULTIVATION_ID + " in this process; mods load once per process, so boot the other way in its own JVM");
        }
        if (running != null) running.stop();
        Path configDir = gameDir.toAbsolutePath().normalize().resolve("config");
        if (loaded == null) {
            FMLPaths.setGameDir(gameDir);
            loaded = load(withCultivation, configDir);
        } else if (!FMLPaths.CONFIGDIR.get().equals(configDir)) {
            // Another game folder: the configs are read again from there.
            FMLPaths.setGameDir(gameDir);
            for (ModConfig.Type type : ModConfig.Type.values()) ConfigTracker.INSTANCE.unloadConfigs(type);
            loadConfigs(configDir);
        }
        running = new Boot(loaded, worldDir);
        return running;
    }

    /** The mods as loaded, or null before the first boot. */
    public static Loaded loaded() {
        return loaded;
    }

    // ---- loading the mods (once) ----------------------------------------------------------

    private static Loaded load(boolean withCultivation, Path configDir) {
        FMLEnvironment.dist = Dist.CLIENT;
        List<String> errors = new ArrayList<>();
        ClassLoader loader = loader();
        Scan scan = scan();

        // Which mods: those the mods.toml files on the class path name (without the cultivation
        // replacement when asked so), less those missing a mandatory dependency, as the host does.
        List<Config> tomls = tomls(loader);
        Set<String> found = new LinkedHashSet<>(List.of("minecraft", "forge"));
        for (Config toml : tomls) {
            for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) found.add(mod.get("modId"));
        }
        if (!withCultivation) found.remove(CULTIVATION_ID);
        for (boolean again = true; again; ) {
            Set<String> missing = new LinkedHashSet<>();
            for (Config toml : tomls) {
                for (Map.Entry<String, List<Config>> deps : dependencies(toml).entrySet()) {
                    for (Config dep : deps.getValue()) {
                        if (!found.contains(deps.getKey()) || !Boolean.TRUE.equals(dep.get("mandatory")) || found.contains(dep.<String>get("modId"))) continue;
                        errors.add("mod " + deps.getKey() + " needs the mod " + dep.get("modId") + " (mandatory dependency, versions "
                                + dep.getOrElse("versionRange", "*") + "), which is missing: " + deps.getKey() + " is not loaded");
                        System.err.println("[start] " + errors.get(errors.size() - 1));
                        missing.add(deps.getKey());
                    }
                }
            }
            again = found.removeAll(missing);
        }
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        for (String name : scan.mods) {
            Class<?> type = loadClass(name, loader);
            Mod mark = type.getAnnotation(Mod.class);
            if (mark != null && found.contains(mark.value())) modClasses.put(mark.value(), type);
        }
        List<String> order = order(modClasses.keySet(), tomls);
        for (String id : found) ModList.get().markLoaded(id);

        // Construct each mod, then register its event subscribers (both sides).
        Map<String, Object> mods = new LinkedHashMap<>();
        for (String id : order) {
            FMLJavaModLoadingContext context = FMLJavaModLoadingContext.create(id);
            try {
                mods.put(id, construct(modClasses.get(id), context));
            } catch (Throwable e) {
                error(errors, "constructing " + id, e);
            }
            List<Class<?>> subscribers = new ArrayList<>();
            for (String name : scan.subscribers) {
                String root = scan.roots.get(name);
                Class<?> type = loadClass(name, loader);
                Mod.EventBusSubscriber mark = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (mark == null) continue;
                // A subscriber naming no mod belongs to the mod found in the same class path entry.
                boolean ours = mark.modid().isEmpty() ? root.equals(scan.roots.get(modClasses.get(id).getName())) : mark.modid().equals(id);
                if (ours) subscribers.add(type);
            }
            try {
                List<Class<?>> done = new ArrayList<>(AutomaticEventSubscriber.inject(id, subscribers, Dist.CLIENT));
                subscribers.removeAll(done);
                AutomaticEventSubscriber.inject(id, subscribers, Dist.DEDICATED_SERVER);
            } catch (Throwable e) {
                error(errors, "registering the event subscribers of " + id, e);
            }
        }

        step(errors, "posting the registry events", GameData::postRegisterEvents);
        postEach(errors, id -> new RegisterCapabilitiesEvent());
        step(errors, "loading the configs", () -> loadConfigs(configDir));

        // The client starts: key mappings, colours, model layers and renderers.
        Minecraft mc = Minecraft.m_91087_();
        for (Event e : postEach(errors, id -> new RegisterKeyMappingsEvent())) {
            ((RegisterKeyMappingsEvent) e).getMappings().forEach(mc.f_91066_::add);
        }
        postEach(errors, id -> new RegisterColorHandlersEvent.Block(mc.m_91298_()));
        postEach(errors, id -> new RegisterColorHandlersEvent.Item(mc.itemColors(), mc.m_91298_()));
        for (Event e : postEach(errors, id -> new EntityRenderersEvent.RegisterLayerDefinitions())) {
            ((EntityRenderersEvent.RegisterLayerDefinitions) e).getLayers().forEach((layer, definition) -> mc.m_167973_().register(layer, definition.get()));
        }
        postEach(errors, id -> new EntityRenderersEvent.RegisterRenderers());

        // Setup, common then client, then the messages between mods.
        for (Event e : postEach(errors, id -> new FMLCommonSetupEvent())) step(errors, "common setup work", ((ParallelDispatchEvent) e)::runEnqueued);
        for (Event e : postEach(errors, id -> new FMLClientSetupEvent())) step(errors, "client setup work", ((ParallelDispatchEvent) e)::runEnqueued);
        postEach(errors, id -> new InterModEnqueueEvent());
        postEach(errors, InterModProcessEvent::new);
        for (Event e : postEach(errors, id -> new EntityAttributeCreationEvent())) {
            ((EntityAttributeCreationEvent) e).getAttributes().forEach(DefaultAttributes::put);
        }

        // The client's resources: models, built renderers with their layers, item decorations.
        postEach(errors, id -> new ModelEvent.RegisterAdditional());
        postEach(errors, id -> new ModelEvent.ModifyBakingResult(mc.m_91304_().models()));
        postEach(errors, id -> new ModelEvent.BakingCompleted(mc.m_91304_().models()));
        step(errors, "building the renderers", () -> addLayers(mc, errors));
        postEach(errors, id -> new RegisterItemDecorationsEvent());

        // Creative tabs: each tab's own items, then what the mods add to it.
        Map<ResourceLocation, List<ItemStack>> tabs = new LinkedHashMap<>();
        Registry<CreativeModeTab> tabRegistry = RegistryManager.registry(ResourceKey.m_135788_(new ResourceLocation("minecraft", "creative_mode_tab")));
        for (ResourceLocation name : tabRegistry.m_6566_()) {
            CreativeModeTab tab = tabRegistry.m_7745_(name);
            List<ItemStack> items = new ArrayList<>();
            step(errors, "building tab " + name, () -> {
                tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(true));
                items.addAll(tab.m_261235_());
            });
            ResourceKey<CreativeModeTab> key = ResourceKey.m_135785_(tabRegistry.m_123023_(), name);
            for (Event e : postEach(errors, id -> new BuildCreativeModeTabContentsEvent(tab, key))) {
                items.addAll(((BuildCreativeModeTabContentsEvent) e).getEntries());
            }
            tabs.put(name, List.copyOf(items));
        }
        step(errors, "reading the languages", Resources::loadLanguage);
        step(errors, "reading the sounds", () -> mc.m_91106_().load(mc.m_91098_()));

        for (String e : errors) System.err.println("[start] loading error: " + e);
        return new Loaded(withCultivation, mods, tabs, List.copyOf(errors));
    }

    private static void loadConfigs(Path configDir) {
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, configDir);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
    }

    /** Builds every registered entity and block entity renderer and the two player skins, then posts AddLayers. */
    private static void addLayers(Minecraft mc, List<String> errors) {
        EntityRendererProvider.Context context = EntityRendererProvider.Context.of(mc);
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        for (EntityType<?> type : EntityRenderers.registered().keySet()) {
            step(errors, "building the renderer of " + type, () -> renderers.put(type, EntityRenderers.renderer(type, context)));
        }
        BlockEntityRendererProvider.Context blockContext = BlockEntityRendererProvider.Context.of(mc);
        for (var type : BlockEntityRenderers.registered().keySet()) {
            step(errors, "building the block entity renderer of " + type, () -> BlockEntityRenderers.renderer(type, blockContext));
        }
        Map<String, EntityRenderer<?>> skins = new LinkedHashMap<>();
        skins.put("default", new PlayerRenderer(context, false));
        skins.put("slim", new PlayerRenderer(context, true));
        postEach(errors, id -> new EntityRenderersEvent.AddLayers(renderers, skins, mc.m_167973_()));
    }

    /** Makes a mod: its constructor takes the loading context, or nothing. */
    private static Object construct(Class<?> type, FMLJavaModLoadingContext context) throws Exception {
        try {
            Constructor<?> withContext = type.getConstructor(FMLJavaModLoadingContext.class);
            return withContext.newInstance(context);
        } catch (NoSuchMethodException none) {
            return type.getConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    /** Posts a fresh event (made per mod) on each mod's bus, in loading order; returns the events. */
    static List<Event> postEach(List<String> errors, Function<String, Event> make) {
        List<Event> events = new ArrayList<>();
        for (FMLJavaModLoadingContext context : FMLJavaModLoadingContext.all()) {
            Event event = make.apply(context.getModId());
            events.add(event);
            step(errors, event.getClass().getName().replaceFirst(".*\\.", "") + " on " + context.getModId(), () -> context.getModEventBus().post(event));
        }
        return events;
    }

    /** Runs one loading step; a failure is kept (and printed) and loading goes on. */
    static void step(List<String> errors, String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable e) {
            error(errors, what, e);
        }
    }

    private static void error(List<String> errors, String what, Throwable e) {
        Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        errors.add(what + ": " + cause);
        System.err.println("[start] failed " + what + ":");
        cause.printStackTrace();
    }

    /**
     * Mod ids in loading order: a mod whose mods.toml lists another with ordering "AFTER" (or
     * that other with "BEFORE") comes after it; otherwise the order found.
     */
    private static List<String> order(Set<String> ids, List<Config> tomls) {
        Map<String, Set<String>> after = new LinkedHashMap<>();
        for (String id : ids) after.put(id, new LinkedHashSet<>());
        for (Config toml : tomls) {
            for (Map.Entry<String, List<Config>> deps : dependencies(toml).entrySet()) {
                for (Config dep : deps.getValue()) {
                    String other = dep.get("modId");
                    String ordering = dep.getOrElse("ordering", "NONE");
                    if ("AFTER".equals(ordering) && after.containsKey(deps.getKey())) after.get(deps.getKey()).add(other);
                    if ("BEFORE".equals(ordering) && after.containsKey(other)) after.get(other).add(deps.getKey());
                }
            }
        }
        List<String> out = new ArrayList<>();
        while (out.size() < ids.size()) {
            int before = out.size();
            for (String id : ids) {
                if (out.contains(id)) continue;
                if (after.get(id).stream().filter(ids::contains).allMatch(out::contains)) out.add(id);
            }
            if (out.size() == before) throw new IllegalStateException("Mod ordering cycle among " + ids);
        }
        return out;
    }

    /** Every META-INF/mods.toml on the class path, parsed. */
    private static List<Config> tomls(ClassLoader loader) {
        List<Config> out = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                try (InputStream in = tomls.nextElement().openStream()) {
                    out.add(new TomlParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return out;
    }

    /** A mods.toml's `[[dependencies.<modid>]]` entries by the mod id that declares them. */
    private static Map<String, List<Config>> dependencies(Config toml) {
        Map<String, List<Config>> out = new LinkedHashMap<>();
        Config deps = toml.get("dependencies");
        if (deps == null) return out;
        for (Config.Entry entry : deps.entrySet()) {
            if (!(entry.getValue() instanceof List<?> list)) continue;
            for (Object o : list) {
                if (o instanceof Config dep) out.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).add(dep);
            }
        }
        return out;
    }

    // ---- the class path -------------------------------------------------------------------

    /** The loader the mods come from (the one the launcher was started with). */
    static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : Start.class.getClassLoader();
    }

    private static Class<?> loadClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The class path entries: java.class.path, plus the loader's own entries when it is a
     * URLClassLoader (as under mvn exec:java); java.class.path is set to all of them, since the
     * host's resource readers look there.
     */
    public static List<String> classPath() {
        Set<String> entries = new LinkedHashSet<>();
        if (loader() instanceof URLClassLoader urls) {
            for (URL url : urls.getURLs()) {
                try {
                    if ("file".equals(url.getProtocol())) entries.add(Paths.get(url.toURI()).toString());
                } catch (java.net.URISyntaxException ignored) {
                    // not a file: not a class path folder or jar
                }
            }
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) entries.add(entry);
        }
        System.setProperty("java.class.path", String.join(File.pathSeparator, entries));
        return new ArrayList<>(entries);
    }

    /** Class names carrying @Mod or @Mod.EventBusSubscriber, and the class path entry each came from. */
    private record Scan(List<String> mods, List<String> subscribers, Map<String, String> roots) {
    }

    /** Reads the class files (without loading them) for the two annotations. */
    private static Scan scan() {
        Scan scan = new Scan(new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
        for (String entry : classPath()) {
            Path path = Paths.get(entry);
            try {
                if (Files.isDirectory(path)) {
                    try (Stream<Path> walk = Files.walk(path)) {
                        for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            look(scan, entry, path.relativize(file).toString(), Files.readAllBytes(file));
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    try (JarFile jar = new JarFile(path.toFile())) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry e = entries.nextElement();
                            if (!e.getName().endsWith(".class")) continue;
                            try (InputStream in = jar.getInputStream(e)) {
                                look(scan, entry, e.getName(), in.readAllBytes());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return scan;
    }

    private static void look(Scan scan, String root, String file, byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        boolean mod = text.contains(MOD_ANNOTATION);
        boolean subscriber = text.contains(SUBSCRIBER_ANNOTATION);
        if (!mod && !subscriber) return;
        String name = file.substring(0, file.length() - ".class".length()).replace('/', '.').replace('\\', '.');
        if (name.equals("module-info") || name.endsWith("package-info") || scan.roots.containsKey(name)) return;
        scan.roots.put(name, root);
        if (mod) scan.mods.add(name);
        if (subscriber) scan.subscribers.add(name);
    }

    // ---- the command line game -------------------------------------------------------------

    /** Prints the loaded mods, the registry counts and the mods' own registry ids. */
    public static void printRegistered(Boot boot) {
        System.out.println("[start] mods loaded: " + new java.util.TreeSet<>(ModList.get().getModIds()) + ", constructed: " + boot.mods().keySet());
        for (ResourceLocation name : RegistryManager.names()) {
            Registry<?> registry = RegistryManager.byName(name);
            Map<String, Integer> byMod = new LinkedHashMap<>();
            for (ResourceLocation id : registry.m_6566_()) byMod.merge(id.m_135827_(), 1, Integer::sum);
            if (!byMod.isEmpty()) System.out.println("[start] registry " + name + ": " + registry.m_6566_().size() + " " + byMod);
        }
        for (String id : boot.loaded().mods().keySet()) {
            if (id.equals(CULTIVATION_ID)) continue;
            for (ResourceLocation name : RegistryManager.names()) {
                List<String> ids = new ArrayList<>();
                for (ResourceLocation entry : RegistryManager.byName(name).m_6566_()) {
                    if (entry.m_135827_().equals(id)) ids.add(entry.m_135815_());
                }
                if (!ids.isEmpty()) System.out.println("[start] " + id + " " + name.m_135815_() + ": " + String.join(" ", ids));
            }
        }
        boot.loaded().tabs().forEach((tab, items) -> System.out.println("[start] tab " + tab + ": " + items.size() + " items"));
        System.out.println("[start] configs: " + ConfigTracker.INSTANCE.configs().stream().map(ModConfig::getFileName).toList());
        System.out.println("[start] data: " + boot.data());
        if (!boot.errors().isEmpty()) System.out.println("[start] " + boot.errors().size() + " errors while loading and starting (see above)");
    }

    /**
     * Ticks at 20 ticks a second; lines typed on standard input run as the player's commands
     * between ticks. `stop` or the end of the input stops the game.
     */
    public static void play(Boot boot) throws InterruptedException {
        LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
        String end = "\u0000end";
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (IOException ignored) {
                // the input closed
            }
            typed.add(end);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[start] playing as " + boot.player().m_36316_().getName() + "; type commands, `stop` ends");
        long next = System.nanoTime();
        int shown = boot.player().messages().size();
        while (true) {
            boolean stop = false;
            for (String line; (line = typed.poll()) != null; ) {
                String command = line.strip();
                if (command.equals(end) || command.equals("stop") || command.equals("/stop")) {
                    stop = true;
                    break;
                }
                if (command.isEmpty()) continue;
                System.out.println("> " + command);
                try {
                    boot.command(command);
                } catch (RuntimeException e) {
                    System.out.println("[start] the command failed: " + e);
                    e.printStackTrace();
                }
                shown = show(boot, shown);
            }
            if (stop) break;
            try {
                boot.tick(1);
            } catch (RuntimeException e) {
                System.out.println("[start] the game crashed in tick " + boot.server().m_129921_() + ": " + e);
                e.printStackTrace();
                break;
            }
            shown = show(boot, shown);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        boot.stop();
        System.out.println("[start] stopped after " + boot.server().m_129921_() + " ticks");
    }

    /** Prints the player's messages from index `from` on; returns the new count. */
    private static int show(Boot boot, int from) {
        List<Component> messages = boot.player().messages();
        for (int i = from; i < messages.size(); i++) System.out.println("  " + messages.get(i).getString());
        return messages.size();
    }
}
