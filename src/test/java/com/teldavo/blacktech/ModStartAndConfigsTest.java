/*
 * Checks that the mod starts inside a booted game and that its configs reach the rules classes.
 * One test reads every static DeferredRegister field of the 51 content groups by reflection and
 * requires each entry to be present. Another launches a separate JVM without the cultivation
 * dependency and searches its merged output for the loader's error and for any trace of the mod.
 * The config tests share loadThenReload, which swaps a config's file for one in a temporary
 * directory, runs checks after load and after reload, then reopens the game's own file so later
 * assertions see the defaults again.
 */
package com.teldavo.blacktech;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.teldavo.blacktech.config.BlackTechConfig;
import com.teldavo.blacktech.config.GridConfig;
import com.teldavo.blacktech.config.LiftConfig;
import com.teldavo.blacktech.content.*;

import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import standin.Boot;

class ModStartAndConfigsTest {
    /** The 51 content groups the constructor registers, in its order. */
    private static final List<Class<?>> GROUPS = List.of(BlackTechBlocks.class, BlackTechMachines.class, BlackTechMenus.class,
            BlackTechRecipes.class, BlackTechLines.class, BlackTechSounds.class, RecordLoot.class, BlackTechDecor.class,
            BlackTechHalls.class, BlackTechFormations.class, BlackTechFluids.class, BlackTechBattlesuit.class,
            BlackTechGenerators.class, BlackTechFumes.class, BlackTechPower.class, BlackTechOxygen.class,
            BlackTechScreens.class, BlackTechEmitters.class, BlackTechSpirit.class, BlackTechWires.class,
            BlackTechTransformers.class, BlackTechDense.class, BlackTechMatter.class, BlackTechLogistics.class,
            BlackTechConveyors.class, BlackTechSects.class, BlackTechHolo.class, BlackTechCamo.class,
            BlackTechImmortal.class, BlackTechVents.class, BlackTechGrid.class, BlackTechChamber.class,
            BlackTechDoors.class, BlackTechParts.class, BlackTechChassis.class, BlackTechCultivator.class,
            BlackTechSensors.class, BlackTechBeam.class, BlackTechMotion.class, BlackTechFusion.class, BlackTechSun.class,
            BlackTechTanks.class, BlackTechDynamos.class, BlackTechDrones.class, BlackTechFleet.class,
            BlackTechLifts.class, BlackTechShields.class, BlackTechQiankun.class, BlackTechBroadband.class,
            BlackTechSubstances.class, BlackTechPrefabs.class);

    private static Boot game;

    @BeforeAll
    static void boot() {
        game = Game.fresh();
    }

    @Test
    void withTheDependencyEveryGroupRegistersAndTheConfigLoads() throws Exception {
        // Guards the list itself, so a group added to or dropped from GROUPS without updating the
        // count fails here before the loop runs.
        assertEquals(51, GROUPS.size());
        for (Class<?> group : GROUPS) {
            int entries = 0;
            for (Field f : group.getDeclaredFields()) {
                // Only static DeferredRegister fields are read, because f.get(null) below has no
                // instance to read from; every other field is skipped.
                if (!Modifier.isStatic(f.getModifiers()) || !DeferredRegister.class.isAssignableFrom(f.getType())) continue;
                // The register fields may be private, so access is opened before the reflective
                // read.
                f.setAccessible(true);
                for (RegistryObject<?> entry : ((DeferredRegister<?>) f.get(null)).getEntries()) {
                    // The message names both the entry id and its group, so a failure points
                    // straight at the missing registration.
                    assertTrue(entry.isPresent(), entry.getId() + " of " + group.getSimpleName());
                    entries++;
                }
            }
            // A group whose registers exist but hold no entries still fails here, which the
            // per-entry check above cannot catch.
            assertTrue(entries > 0, group.getSimpleName() + " registered nothing");
        }
        // The spec must be loaded and its common file must exist in the game's config directory,
        // not just be registered.
        assertTrue(BlackTechConfig.SPEC.isLoaded());
        assertTrue(Files.isRegularFile(FMLPaths.CONFIGDIR.get().resolve("teldavo_black_tech-common.toml")));
        // The expected chain uses the default of 2000 FE per SE; the reload test below changes
        // that figure to 10000000 and checks describe() again.
        assertEquals("1 Immortal Chi = 1000 qi, 1 qi = 1 SE, 1 SE = 100 FE, 2000 FE = 1 SE, 1 Immortal Chi = 1 ISE, 100000 ISE = 1 Immortal Spirit Stone",
                Energies.describe());
    }

    @Test
    void withoutTheDependencyTheModIsNotLoadedAndTheErrorNamesIt(@TempDir Path dir) throws Exception {
        Path gameDir = dir.resolve("game");
        Path outFile = dir.resolve("out.txt");
        // A separate JVM on the same class path runs standin.Start with --no-cultivation, so the
        // dependency is missing only in that process and this JVM's booted game stays untouched;
        // stdout and stderr are merged into outFile.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.Start", "--no-cultivation", "--gamedir", gameDir.toString())
                .redirectErrorStream(true).redirectOutput(outFile.toFile())
                .start();
        try (var in = child.getOutputStream()) {
            in.write("blacktechdesign list\n".getBytes(StandardCharsets.UTF_8));
            // After the flush, the loop below polls outFile every 100 ms, at most 1200 times
            // (about 120 seconds), until the child has echoed the command.
            in.flush();
            // Let the game tick a while after the command before it stops.
            for (int i = 0; i < 1200 && !Files.readString(outFile, StandardCharsets.UTF_8).contains("> blacktechdesign list"); i++) Thread.sleep(100);
            // The extra half second lets the reply to the command reach the file before the input
            // stream is closed at the end of the try block.
            Thread.sleep(500);
        }
        // The child must exit on its own within 120 seconds; if it does not, waitFor returns false
        // and the test fails.
        assertTrue(child.waitFor(120, TimeUnit.SECONDS));
        String out = Files.readString(outFile, StandardCharsets.UTF_8);
        // The loader error must name the missing mandatory dependency, while the other
        // not-installed message must not appear.
        assertTrue(out.contains("mod teldavo_black_tech needs the mod teldavo_cultivation (mandatory dependency"), out);
        assertFalse(out.contains("The mod 'teldavo_cultivation' is not installed."), out);
        // Nothing constructed, no version entry for the mod and no registered configs together
        // show that the mod never loaded.
        assertTrue(out.contains("constructed: []"), out);
        assertFalse(out.contains("teldavo_black_tech="), out);
        assertTrue(out.contains("[start] configs: []"), out);
        // The echo is followed directly by the unknown-command reply, so the mod's command was
        // never registered.
        assertTrue(out.contains("> blacktechdesign list\n  Unknown command"), out);
        // The game must neither crash nor stop at zero ticks, so the missing mod is reported
        // without taking the game down.
        assertFalse(out.contains("crashed"), out);
        assertFalse(out.contains("stopped after 0 ticks"), out);
        // With the mod absent its common config must never be written into the child's config
        // directory.
        assertFalse(Files.exists(gameDir.resolve("config").resolve("teldavo_black_tech-common.toml")));
    }

    /**
     * Matches by spec identity rather than equals; a spec that was never tracked makes orElseThrow
     * throw NoSuchElementException.
     */
    private static ModConfig config(net.minecraftforge.common.ForgeConfigSpec spec) {
        return ConfigTracker.INSTANCE.configs().stream().filter(c -> c.getSpec() == spec).findFirst().orElseThrow();
    }

    /** Loads the config from a file of the given text in dir, then reloads it after the edit; restores the game's own file after. */
    private static void loadThenReload(ModConfig config, Path dir, String text, Runnable loaded, UnaryOperator<String> edit, Runnable reloaded) throws Exception {
        // The game's own config directory is saved first so the finally block can reopen the
        // config from it.
        Path home = config.getFullPath().getParent();
        Path file = dir.resolve(config.getFileName());
        try {
            Files.writeString(file, text);
            // The open data is closed before openConfig so the config can be reopened from the
            // file in dir.
            config.getConfigData().close();
            ConfigTracker.INSTANCE.openConfig(config, dir);
            loaded.run();
            // The edit is applied to the file as it stands after load, which the loader may have
            // rewritten; the schema test depends on this, because its edit looks for
            // forgeEnergyToCondenseOne = 2000 even though the original text said 10000000.
            Files.writeString(file, edit.apply(Files.readString(file)));
            ConfigTracker.INSTANCE.reload(config);
            reloaded.run();
        } finally {
            // The finally block runs even when an assertion fails, so the game's own file is
            // reopened and later tests start from its values.
            config.getConfigData().close();
            ConfigTracker.INSTANCE.openConfig(config, home);
        }
    }

    @Test
    void gridConfigIsPublishedOnLoadAndReload(@TempDir Path dir) throws Exception {
        // The text sets ceilingPercent 800 and mostRadius 60 but leaves out drawFePerTick, so that
        // field must read its default of 10000; the edit then changes only mostRadius, to 90.
        loadThenReload(config(GridConfig.SPEC), dir, "[overclock]\nceilingPercent = 800\n[holo]\nmostRadius = 60\n", () -> {
            assertEquals(800L, OverclockRules.ceilingPercent);
            assertEquals(60, HoloRules.mostRadius);
            assertEquals(10_000L, NetworkRules.drawFePerTick);
        }, t -> t.replace("mostRadius = 60", "mostRadius = 90"), () -> assertEquals(90, HoloRules.mostRadius));
        // After the restore, the game's own file gives 1600 and 120 again, so the published
        // statics follow the file back.
        assertEquals(1600L, OverclockRules.ceilingPercent);
        assertEquals(120, HoloRules.mostRadius);
    }

    @Test
    void liftConfigIsReadLive(@TempDir Path dir) throws Exception {
        assertEquals(40, LiftConfig.speed());
        // The expected value is LiftRules.speed of the raw setting, checked after load with 60 and
        // again after reload with 20.
        loadThenReload(config(LiftConfig.SPEC), dir, "[lifts]\nspeed = 60\n", () -> assertEquals(LiftRules.speed(60), LiftConfig.speed()),
                t -> t.replace("speed = 60", "speed = 20"), () -> assertEquals(LiftRules.speed(20), LiftConfig.speed()));
        // Back on the game's own file, the speed returns to the 40 seen before the load.
        assertEquals(40, LiftConfig.speed());
    }

    @Test
    void movedDefaultIsTakenOnLoadNotOnReloadAndAFallingLadderFallsBack(@TempDir Path dir) throws Exception {
        // On load the file's 10000000 FE and schema 0 come back as 2000 and 1, and a mid grade of
        // 50 leaves speedPercent equal to DEFAULT_SPEED_PERCENT.
        loadThenReload(config(BlackTechConfig.SPEC), dir,
                "[energy]\nforgeEnergyToCondenseOne = 10000000\n[grades]\nspeedPercentMid = 50\n[updates]\nsettingsSchema = 0\n", () -> {
                    assertEquals(2000L, BlackTechConfig.FORGE_ENERGY_TO_CONDENSE_ONE.get());
                    assertEquals(1, BlackTechConfig.SETTINGS_SCHEMA.get());
                    assertArrayEquals(MachineGrades.DEFAULT_SPEED_PERCENT, MachineGrades.speedPercent);
                }, t -> t.replace("forgeEnergyToCondenseOne = 2000", "forgeEnergyToCondenseOne = 10000000")
                        .replace("settingsSchema = 1", "settingsSchema = 0").replace("speedPercentMid = 50", "speedPercentMid = 300"), () -> {
                    // On reload the same 10000000 and schema 0 are kept, describe() shows the new
                    // rate, and a mid grade of 300 is accepted as {100, 300, 400, 800, 1600}.
                    assertEquals(10_000_000L, BlackTechConfig.FORGE_ENERGY_TO_CONDENSE_ONE.get());
                    assertEquals(0, BlackTechConfig.SETTINGS_SCHEMA.get());
                    assertTrue(Energies.describe().contains("10000000 FE = 1 SE"), Energies.describe());
                    assertArrayEquals(new long[] {100, 300, 400, 800, 1600}, MachineGrades.speedPercent);
                });
        // Reopening the game's file puts the default speed ladder back for later tests.
        assertArrayEquals(MachineGrades.DEFAULT_SPEED_PERCENT, MachineGrades.speedPercent);
    }
}
