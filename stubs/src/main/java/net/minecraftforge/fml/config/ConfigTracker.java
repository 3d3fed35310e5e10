// Stand-in for Forge's `ConfigTracker` (host): every registered config, loaded from and saved to its TOML file.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void trackConfig(ModConfig config) {
        for (ModConfig held : configs) {
            if (held.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config " + config.getFileName() + " of " + config.getModId() + " is already registered by " + held.getModId());
            }
        }
        configs.add(config);
    }

    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }

    public List<ModConfig> configs(ModConfig.Type type) {
        List<ModConfig> out = new ArrayList<>();
        for (ModConfig c : configs) if (c.getType() == type) out.add(c);
        return out;
    }

    /**
     * Loads every not yet loaded config of this type from `dir/<fileName>`: missing or invalid values
     * take their defaults and the corrected file is written back (so the first run writes all
     * defaults), then ModConfigEvent.Loading goes to the owning mod's bus.
     */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            if (config.getConfigData() == null) openConfig(config, dir);
        }
    }

    public void openConfig(ModConfig config, Path dir) {
        Path file = dir.resolve(config.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(com.electronwill.nightconfig.core.io.WritingMode.REPLACE).build();
        data.load();
        config.getSpec().correct(data);
        data.save();
        config.setConfigData(data);
        post(config, new ModConfigEvent.Loading(config));
    }

    /** Reads the file again, corrects it and posts ModConfigEvent.Reloading. */
    public void reload(ModConfig config) {
        CommentedFileConfig data = config.getConfigData();
        if (data == null) throw new IllegalStateException("Config " + config.getFileName() + " is not loaded");
        data.load();
        if (!config.getSpec().isCorrect(data)) {
            config.getSpec().correct(data);
            data.save();
        }
        config.getSpec().afterReload();
        post(config, new ModConfigEvent.Reloading(config));
    }

    /** Closes every loaded config (unloads the values). */
    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs(type)) {
            CommentedFileConfig data = config.getConfigData();
            if (data == null) continue;
            post(config, new ModConfigEvent.Unloading(config));
            data.close();
            config.setConfigData(null);
        }
    }

    private static void post(ModConfig config, ModConfigEvent event) {
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.of(config.getModId());
        if (context == null) return;
        IEventBus bus = context.getModEventBus();
        bus.post(event);
    }
}
