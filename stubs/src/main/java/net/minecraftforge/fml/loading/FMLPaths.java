// Stand-in for Forge's `FMLPaths` (host): the game folder and the folders under it. The start sets the root.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private static volatile Path root = Paths.get(System.getProperty("fml.gamedir", "run")).toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host side: where the game folder is. */
    public static void setGameDir(Path dir) {
        root = dir.toAbsolutePath().normalize();
    }

    /** The folder (made on first use; a file's parent for FMLCONFIG). */
    public Path get() {
        Path path = relative.isEmpty() ? root : root.resolve(relative);
        try {
            Files.createDirectories(this == FMLCONFIG ? path.getParent() : path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public Path relative() {
        return Paths.get(relative);
    }
}
