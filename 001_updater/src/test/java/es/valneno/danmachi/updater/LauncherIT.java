/*
 * Runs the built launcher jar as a separate JVM for each case and checks its exit code, its stdout
 * and stderr, and the files it leaves under a temporary data folder. Cases that need release or
 * engine files start StandIns around the run, and the StandIns try block stops the update server
 * again afterwards. The codes the tests expect are 0 for success, 2 for refused arguments or a
 * missing profile folder, and 1 for a preparation or pre-launch check that fails.
 */
package es.valneno.danmachi.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's console jobs, started as {@code java -jar <launcher jar> [--data-dir DIR] MODE}. */
class LauncherIT {
    /**
     * The build must set launcher.jar; without it Path.of receives null and this class fails to
     * initialise.
     */
    static final Path LAUNCHER = Path.of(System.getProperty("launcher.jar"));
    /**
     * Folder name of the managed instance under prism-data/instances; its game and loader versions
     * match the minecraftVersion and fabricLoaderVersion that the prepare summary prints, and
     * LauncherWindowIT reuses it.
     */
    static final String INSTANCE = "valneno-danmachi-profile-2-mc-1.20.1-fabric-0.15.11";

    /**
     * JUnit gives each test method a fresh folder, so no test sees files that another test left
     * behind.
     */
    @TempDir
    Path work;

    private StandIns.Run launcher(String... args) throws Exception {
        // No extra environment variables are passed; the child inherits the environment of this
        // JVM.
        return StandIns.run(LAUNCHER, Map.of(), args);
    }

    private StandIns.Run prepare() throws Exception {
        // Keeping everything under work/data means a test never touches a real user folder;
        // --prepare-only installs without starting the game.
        return launcher("--data-dir", work.resolve("data").toString(), "--prepare-only");
    }

    private Path instance() {
        return work.resolve("data/prism-data/instances/" + INSTANCE);
    }

    @Test
    void versionPrintsTheProjectVersion() throws Exception {
        StandIns.Run run = launcher("--version");
        assertEquals(0, run.exit());
        // trim drops the trailing newline; the same version appears in the gate jar name checked
        // in the prepare test.
        assertEquals("1.0.2", run.out().trim());
    }

    @Test
    void diagnosePrintsThePinnedEngine() throws Exception {
        // No StandIns is started here, so the pinned engine version and archive digest that this
        // mode prints cannot depend on the update server.
        StandIns.Run run = launcher("--diagnose");
        assertEquals(0, run.exit(), run.err());
        assertTrue(run.out().startsWith("VALNENO_LAUNCHER_OK\n"), run.out());
        assertTrue(run.out().contains("\nengineVersion=9.4\n"), run.out());
        assertTrue(run.out().contains("\nengineArchiveSha256=4b0e495af7e3f5905b8e4a181beb24024b26dd4df57eb70df79182e2faa826a9\n"));
    }

    @Test
    void badArgumentsExitWithTwo() throws Exception {
        // Each call covers a separate rule: an unknown flag, two modes at once, --profile outside
        // --prelaunch, and a flag at the end of the arguments with no value.
        assertRefused("Argumento no reconocido: --nope", "--nope");
        assertRefused("Solo se puede solicitar un modo de ejecución.", "--version", "--diagnose");
        assertRefused("--profile solo se admite con --prelaunch.", "--profile", "x");
        assertRefused("Falta el valor de --data-dir.", "--version", "--data-dir");
    }

    private void assertRefused(String message, String... args) throws Exception {
        // Expects exit code 2 and the message anywhere in stderr; stderr doubles as the failure
        // text.
        StandIns.Run run = launcher(args);
        assertEquals(2, run.exit());
        assertTrue(run.err().contains(message), run.err());
    }

    @Test
    void prepareOnlyInstallsEngineGateInstanceAndMods() throws Exception {
        try (StandIns ignored = StandIns.start(work)) {
            StandIns.Run run = prepare();
            assertEquals(0, run.exit(), run.err());
            // The summary is matched as one multi-line string, so a reordered or missing key fails
            // the check.
            assertTrue(run.out().contains("MANAGED_PREPARE_OK\nengineVersion=9.4\ninstanceId=" + INSTANCE
                    + "\nminecraftVersion=1.20.1\nfabricLoaderVersion=0.15.11\nmodVersion=1.4.0\n"), run.out());
            // The overall progress never moves backwards across the engine and update phases.
            Matcher progress = Pattern.compile("PROGRESS=(\\d+) ").matcher(run.out());
            // The regex requires a space after the number. If no PROGRESS line is printed, last
            // stays 0 and the check for 100 fails; a sequence such as 40, 100, 60 fails at 60.
            int last = 0;
            while (progress.find()) {
                int percent = Integer.parseInt(progress.group(1));
                assertTrue(percent >= last, run.out());
                last = percent;
            }
            assertEquals(100, last);

            Path data = work.resolve("data");
            assertTrue(Files.isExecutable(data.resolve("engine/9.4/prismlauncher")));
            assertTrue(Files.isRegularFile(data.resolve("engine/9.4/.valneno-engine.properties")));
            assertTrue(Files.isRegularFile(data.resolve("THIRD-PARTY-NOTICES.txt")));
            Path gate = data.resolve("gate/ValneNoLauncher-1.0.2.jar");
            // Files.mismatch returns -1 only when both files have the same bytes, so the gate is
            // an exact copy of the running jar saved under a versioned name.
            assertEquals(-1, Files.mismatch(LAUNCHER, gate));
            // The expected text is the escaped form stored in instance.cfg; $INST_JAVA and
            // $INST_MC_DIR are written literally rather than expanded by the launcher.
            assertTrue(Files.readString(instance().resolve("instance.cfg")).contains("PreLaunchCommand=\"\\\"$INST_JAVA\\\" -jar \\\""
                    + gate + "\\\" --prelaunch --profile \\\"$INST_MC_DIR\\\"\""));
            assertTrue(Files.readString(data.resolve("prism-data/prismlauncher.cfg")).contains("SelectedInstance=" + INSTANCE + "\n"));
            assertTrue(Files.readString(instance().resolve("mmc-pack.json")).contains("\"version\": \"0.15.11\""));
            assertTrue(Files.isRegularFile(instance().resolve(".valneno-managed-instance.properties")));
            // Two template files and two mod jars that must exist under .minecraft after the first
            // prepare.
            for (String file : new String[] {"options.txt", "config/DistantHorizons.toml",
                    "mods/DanmachiClient-1.4.0.jar", "mods/performance-pack-1.0.0.jar"}) {
                assertTrue(Files.isRegularFile(instance().resolve(".minecraft").resolve(file)), file);
            }
        }
    }

    @Test
    void secondRunReusesAllAndANewerReleaseUpdatesWithABackup() throws Exception {
        try (StandIns standIns = StandIns.start(work)) {
            assertEquals(0, prepare().exit());
            // A second prepare on the same data folder must verify the engine, skip creating the
            // instance and report the client jar as correct rather than fetching it again.
            StandIns.Run again = prepare();
            assertEquals(0, again.exit(), again.err());
            assertTrue(again.out().contains("Motor de juego verificado."), again.out());
            assertFalse(again.out().contains("Se creó automáticamente"), again.out());
            assertTrue(again.out().contains("Correcto: DanmachiClient-1.4.0.jar"), again.out());

            // A minUpdaterVersion of 1.0.0 is below the launcher's 1.0.2, so this release is
            // accepted, unlike the 1.1 catalogue in the last test.
            standIns.publish("1.5.0", "1.0.0");
            StandIns.Run newer = prepare();
            assertEquals(0, newer.exit(), newer.err());
            assertTrue(newer.out().contains("modVersion=1.5.0\n"), newer.out());
            Path mods = instance().resolve(".minecraft/mods");
            assertTrue(Files.isRegularFile(mods.resolve("DanmachiClient-1.5.0.jar")));
            assertFalse(Files.exists(mods.resolve("DanmachiClient-1.4.0.jar")));
            // The backup folder is read from stdout, up to the newline, and must hold the replaced
            // 1.4.0 jar under mods.
            Matcher backup = Pattern.compile("Copia de seguridad: (.+)\n").matcher(newer.out());
            assertTrue(backup.find(), newer.out());
            assertTrue(Files.isRegularFile(Path.of(backup.group(1)).resolve("mods/DanmachiClient-1.4.0.jar")));
        }
    }

    @Test
    void anEngineArchiveThatDiffersFromThePinIsRefused() throws Exception {
        // A copy of the engine stub folder with an added qt.conf is served, so the archive no
        // longer matches the pinned SHA-256.
        Path prism = work.resolve("prism");
        StandIns.copyTree(StandIns.STUBS.resolve("prism"), prism);
        Files.writeString(prism.resolve("qt.conf"), "[Paths]\nPrefix=/\n");
        try (StandIns ignored = StandIns.start(work, prism)) {
            StandIns.Run run = prepare();
            assertEquals(1, run.exit());
            assertTrue(run.err().contains("PREPARE_ERROR=El SHA-256 de el paquete oficial de Prism no coincide."), run.err());
            // After the refusal no engine/9.4 folder may exist.
            assertFalse(Files.exists(work.resolve("data/engine/9.4")));
        }
    }

    @Test
    void preLaunchGateVerifiesAndRepairsTheInstance() throws Exception {
        try (StandIns ignored = StandIns.start(work)) {
            assertEquals(0, prepare().exit());
            Path minecraft = instance().resolve(".minecraft");
            // Removing a managed mod lets the gate show that it restores the file, not only that
            // it checks it.
            Files.delete(minecraft.resolve("mods/performance-pack-1.0.0.jar"));
            // --profile names the .minecraft folder, the same folder that the PreLaunchCommand
            // passes through $INST_MC_DIR.
            StandIns.Run run = launcher("--prelaunch", "--profile", minecraft.toString());
            assertEquals(0, run.exit(), run.err());
            assertTrue(run.out().contains("PRELAUNCH_OK mod=1.4.0"), run.out());
            assertTrue(Files.isRegularFile(minecraft.resolve("mods/performance-pack-1.0.0.jar")));

            StandIns.Run missing = launcher("--prelaunch");
            // A missing --profile is an argument error (2); a folder that is not a managed
            // instance fails the check instead (1).
            assertEquals(2, missing.exit());
            assertTrue(missing.err().contains("PRELAUNCH_ERROR=Falta la carpeta de la instancia administrada."));
            Files.createDirectories(work.resolve("other/.minecraft"));
            StandIns.Run foreign = launcher("--prelaunch", "--profile", work.resolve("other/.minecraft").toString());
            assertEquals(1, foreign.exit());
            assertTrue(foreign.err().contains("PRELAUNCH_ERROR="), foreign.err());
        }
    }

    @Test
    void aPlayersOwnDanmachiClientStopsTheUpdateAndStays() throws Exception {
        try (StandIns standIns = StandIns.start(work)) {
            assertEquals(0, prepare().exit());
            Path own = instance().resolve(".minecraft/mods/DanmachiClient-0.9.0.jar");
            // A player's client jar that the catalogue does not list must block the update to
            // 1.5.0, keep its content and leave the managed 1.4.0 jar in place.
            Files.writeString(own, "player's own build");
            standIns.publish("1.5.0", "1.0.0");
            StandIns.Run run = prepare();
            assertEquals(1, run.exit());
            assertTrue(run.err().contains("Conflicto con un DanmachiClient no gestionado: DanmachiClient-0.9.0.jar"), run.err());
            assertEquals("player's own build", Files.readString(own));
            assertTrue(Files.isRegularFile(instance().resolve(".minecraft/mods/DanmachiClient-1.4.0.jar")));
        }
    }

    @Test
    void aCatalogueForANewerLauncherIsRefused() throws Exception {
        try (StandIns standIns = StandIns.start(work)) {
            // minUpdaterVersion 1.1 is above the launcher's 1.0.2, so preparation stops before any
            // instance folder is created.
            standIns.publish("1.5.0", "1.1");
            StandIns.Run run = prepare();
            assertEquals(1, run.exit());
            assertTrue(run.err().contains("Este launcher necesita una actualización"), run.err());
            assertFalse(Files.exists(instance()));
        }
    }
}
