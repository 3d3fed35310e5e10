package com.teldavo.blacktech;

import java.nio.file.Path;

import standin.Boot;
import standin.Start;

/** The start's own boot, shared by the tests: the mods load once per test run, each call opens a fresh world. */
public final class Game {
    private Game() {
    }

    /** Loads the mods on first use (with the cultivation replacement) and starts a new game in a fresh world. */
    public static Boot fresh() {
        try {
            return Start.boot(Path.of("target", "test-game"), true);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
