// Stand-in for Forge's `ModConfig` (host): one registered config: its type, spec, file and owner mod.
package net.minecraftforge.fml.config;

import java.nio.file.Path;
import java.util.Locale;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Records one config's type, spec, owner and file; with no file name given, mod "examplemod" and
 * type COMMON give "examplemod-common.toml".
 */
public class ModConfig {
    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private final String fileName;
    private CommentedFileConfig configData;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this(type, spec, modId, modId + "-" + type.extension() + ".toml");
    }

    public ModConfig(Type type, ForgeConfigSpec spec, String modId, String fileName) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return modId;
    }

    public String getFileName() {
        return fileName;
    }

    /** The loaded file, or null before loading. */
    public CommentedFileConfig getConfigData() {
        return configData;
    }

    /** The file's path once loaded, else null. */
    public Path getFullPath() {
        return configData == null ? null : configData.getNioPath();
    }

    void setConfigData(CommentedFileConfig data) {
        configData = data;
        spec.acceptConfig(data);
    }

    public void save() {
        if (configData != null) configData.save();
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
