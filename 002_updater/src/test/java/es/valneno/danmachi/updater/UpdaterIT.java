/*
 * Runs the built updater jar as a child java process through StandIns.run and checks its exit
 * code, console text and the files it leaves in a temporary profile. StandIns.start serves a
 * release for the length of each try block, and publish swaps in a newer one mid-test. The exit
 * codes checked are 0 for success, 10 for pending files, 2 for bad arguments and 1 for errors. The
 * last test calls the public static API in the same JVM instead.
 */
package es.valneno.danmachi.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater's console jobs, started as {@code java -jar <updater jar> [--profile DIR] MODE}, and its package calls. */
class UpdaterIT {
    /**
     * Read once when the class loads, from the updater.jar system property that the test run must
     * supply.
     */
    static final Path UPDATER = Path.of(System.getProperty("updater.jar"));

    @TempDir
    Path work;

    /**
     * The child gets no extra environment variables.
     */
    private StandIns.Run updater(String... args) throws Exception {
        return StandIns.run(UPDATER, Map.of(), args);
    }

    private Path profile() throws Exception {
        // Repeated calls return the same folder, since createDirectories does nothing when it
        // exists.
        return Files.createDirectories(work.resolve("profile"));
    }

    @Test
    void versionAndBadArguments() throws Exception {
        StandIns.Run version = updater("--version");
        assertEquals(0, version.exit());
        assertEquals("1.0.2", version.out().trim());
        StandIns.Run unknown = updater("--nope");
        assertEquals(2, unknown.exit());
        assertTrue(unknown.err().contains("Argumento desconocido: --nope"), unknown.err());
        // With --profile as the last argument there is no folder after it, which is a usage error
        // like an unknown flag.
        StandIns.Run noValue = updater("--check", "--profile");
        assertEquals(2, noValue.exit());
        assertTrue(noValue.err().contains("Falta la carpeta después de --profile."), noValue.err());
    }

    @Test
    void checkOnAnEmptyProfileReportsThePendingFiles() throws Exception {
        try (StandIns ignored = StandIns.start(work)) {
            StandIns.Run run = updater("--profile", profile().toString(), "--check");
            assertEquals(10, run.exit(), run.err());
            // An empty profile lacks both published jars, the client and the performance pack that
            // the update test installs.
            assertTrue(run.out().contains("DanmachiClient 1.4.0; paquete 1.4.0-1; 2 archivo(s) pendiente(s)."), run.out());
        }
    }

    @Test
    void checkWithoutProfileFindsTheModrinthProfile() throws Exception {
        Path modrinth = Files.createDirectories(work.resolve("appdata/ModrinthApp/profiles/Danmachi/mods"));
        Files.writeString(modrinth.resolve("DanmachiClient-1.4.0.jar"), "local build");
        try (StandIns ignored = StandIns.start(work)) {
            // With no --profile, the child gets APPDATA pointing into the work folder, where the
            // updater is expected to find the launcher profile created above.
            StandIns.Run run = StandIns.run(UPDATER, Map.of("APPDATA", work.resolve("appdata").toString()), "--check");
            assertEquals(10, run.exit(), run.err());
            // The local jar shares the published name, but the test still expects it to be listed
            // as pending.
            assertTrue(run.out().contains("Pendiente: DanmachiClient-1.4.0.jar"), run.out());
        }
    }

    @Test
    void updateInstallsAndANewerReleaseKeepsTheOldJarInTheBackup() throws Exception {
        try (StandIns standIns = StandIns.start(work)) {
            StandIns.Run update = updater("--profile", profile().toString(), "--update");
            assertEquals(0, update.exit(), update.err());
            assertTrue(update.out().contains("Actualización completada."), update.out());
            assertTrue(Files.isRegularFile(profile().resolve("mods/DanmachiClient-1.4.0.jar")));
            assertTrue(Files.isRegularFile(profile().resolve("mods/performance-pack-1.0.0.jar")));
            // The state file records the installed release, and the check that follows must then
            // report nothing pending and exit 0.
            assertTrue(Files.readString(profile().resolve(".danmachi-updater/state.properties")).contains("release=1.4.0-1"));
            StandIns.Run check = updater("--profile", profile().toString(), "--check");
            assertEquals(0, check.exit(), check.err());
            assertTrue(check.out().contains("0 archivo(s) pendiente(s)."), check.out());

            standIns.publish("1.5.0", "1.0.0");
            StandIns.Run newer = updater("--profile", profile().toString(), "--update");
            assertEquals(0, newer.exit(), newer.err());
            assertTrue(newer.out().contains("DanmachiClient 1.5.0; paquete 1.5.0-1;"), newer.out());
            assertTrue(Files.isRegularFile(profile().resolve("mods/DanmachiClient-1.5.0.jar")));
            assertFalse(Files.exists(profile().resolve("mods/DanmachiClient-1.4.0.jar")));
            // The backup folder is read back from the console line, assuming each line ends with
            // \n.
            Matcher backup = Pattern.compile("Copia de seguridad: (.+)\n").matcher(newer.out());
            assertTrue(backup.find(), newer.out());
            assertTrue(Files.isRegularFile(Path.of(backup.group(1)).resolve("mods/DanmachiClient-1.4.0.jar")));
        }
    }

    @Test
    void aMissingProfileFolderEndsWithAnError() throws Exception {
        StandIns.Run run = updater("--profile", work.resolve("missing").toString(), "--check");
        assertEquals(1, run.exit());
        assertTrue(run.err().contains("Error: La carpeta de la instancia no existe"), run.err());
    }

    @Test
    void packageCallsUpdateAndInspectThroughSecureUpdateEngine() throws Exception {
        try (StandIns standIns = StandIns.start(work)) {
            List<String> log = new ArrayList<>();
            // Does the same inspection and update as --check and --update, in process; the
            // progress callback is ignored and the log collects messages from every call.
            DanmachiUpdater.InspectionReport before = DanmachiUpdater.inspectProfile(profile(), null, log::add, progress -> { });
            assertEquals(2, before.pendingFiles());
            assertEquals("1.4.0", before.modVersion());

            DanmachiUpdater.UpdateReport report = DanmachiUpdater.updateProfile(profile(), log::add);
            assertTrue(report.verified() && report.changed(), log.toString());
            assertEquals(2, report.changedFiles());
            assertTrue(Files.isRegularFile(profile().resolve("mods/DanmachiClient-1.4.0.jar")));
            assertEquals(0, DanmachiUpdater.inspectProfile(profile(), null, log::add, progress -> { }).pendingFiles());

            standIns.publish("1.5.0", "1.0.0");
            DanmachiUpdater.UpdateReport newer = DanmachiUpdater.updateProfile(profile(), log::add);
            assertEquals("1.5.0", newer.modVersion());
            assertTrue(Files.isRegularFile(newer.backupDirectory().resolve("mods/DanmachiClient-1.4.0.jar")));
            // The transaction record ends marked completed after a successful update.
            assertTrue(Files.readString(profile().resolve(".danmachi-updater/transaction.properties")).contains("status=completed"));
        }
    }
}
