// Stand-in for Minecraft's `Resource` (host): only the members this mod calls.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** One data file. */
public class Resource {
    private final Path file;

    public Resource(Path file) { this.file = file; }

    public InputStream m_215507_() throws IOException { return Files.newInputStream(file); } // open

    public BufferedReader m_215508_() throws IOException { return Files.newBufferedReader(file, StandardCharsets.UTF_8); } // openAsReader
}
