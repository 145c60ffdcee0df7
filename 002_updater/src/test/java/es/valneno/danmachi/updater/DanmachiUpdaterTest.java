/*
 * Drives the updater's private catalogue parser and update engine by reflection against a
 * temporary profile folder. Each test builds catalogue text with manifest(), turns it into the
 * private Manifest with parse(), and applies it through a fresh UpdateEngine whose log lines
 * collect in log. Assertions then look at mods/, the single backup folder, the state file and the
 * log, while the last test only checks that parse rejects broken catalogues.
 */
package es.valneno.danmachi.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules under the updater's own engine, reached through its private members: stray clients,
 * stale files, rollback and the catalogue's limits.
 */
class DanmachiUpdaterTest {
    @TempDir
    Path profile;

    private final List<String> log = new ArrayList<>();

    /**
     * Takes the first method declared on type with this name and argument count, ignoring
     * parameter types; target is null for static methods. The cause is rethrown so callers see the
     * engine's own exception, whose class name theCatalogueLimitsAreEnforced checks.
     */
    private static Object call(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object parse(String manifest) throws Exception {
        return call(Class.forName("es.valneno.danmachi.updater.DanmachiUpdater$Manifest"), null, "parse",
                (Object) manifest.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each call builds a new engine through its private constructor, which takes the logger; only
     * the files on disk and the log list carry over between calls.
     */
    private void apply(String manifest) throws Exception {
        Class<?> engineType = Class.forName("es.valneno.danmachi.updater.DanmachiUpdater$UpdateEngine");
        Constructor<?> constructor = engineType.getDeclaredConstructor(Consumer.class);
        constructor.setAccessible(true);
        Consumer<String> logger = log::add;
        call(engineType, constructor.newInstance(logger), "apply", profile, parse(manifest));
    }

    /** A catalogue of the given name and content pairs, each file under mods/. */
    private static String manifest(String... entries) throws Exception {
        StringBuilder text = new StringBuilder("manifest.schema=1\nmanifest.release=1.4.0-1\nmanifest.modVersion=1.4.0\n"
                + "manifest.minecraftVersion=1.20.1\nmanifest.fabricLoaderVersion=0.15.11\nmanifest.minUpdaterVersion=1.0.0\n"
                + "file.count=" + entries.length / 2 + "\n");
        // index / 2 numbers the entries, so the pairs at 0 and 2 become file.0 and file.1, and
        // file.count above is half the arguments.
        for (int index = 0; index < entries.length; index += 2) {
            String name = entries[index];
            // The UTF-8 byte length, so "client" gives 6, the value theCatalogueLimitsAreEnforced
            // rewrites as size=6.
            int size = entries[index + 1].getBytes(StandardCharsets.UTF_8).length;
            String prefix = "file." + index / 2 + ".";
            text.append(prefix).append("path=mods/").append(name).append('\n')
                    .append(prefix).append("name=").append(name).append('\n')
                    .append(prefix).append("role=").append(name.startsWith("DanmachiClient-") ? "danmachi-client" : "mod").append('\n')
                    .append(prefix).append("url=https://www.updates.example/danmachi/client/mods/").append(name).append('\n')
                    .append(prefix).append("size=").append(size).append('\n')
                    .append(prefix).append("hashAlgorithm=SHA-256\n")
                    .append(prefix).append("hash=").append(sha256(entries[index + 1])).append('\n');
        }
        return text.toString();
    }

    private static String sha256(String content) throws Exception {
        return SecureUpdateEngine.digest(content.getBytes(StandardCharsets.UTF_8), "SHA-256");
    }

    private Path mods(String name) throws Exception {
        // createDirectories does nothing when mods/ already exists, so this serves both to write a
        // file and to read it back.
        return Files.createDirectories(profile.resolve("mods")).resolve(name);
    }

    private Path onlyBackup() throws Exception {
        // Meaningful only when one apply has made exactly one backup; it throws when the backups
        // folder is missing or empty.
        try (Stream<Path> backups = Files.list(profile.resolve(".danmachi-updater/backups"))) {
            return backups.findFirst().orElseThrow();
        }
    }

    @Test
    void strayClientJarsAreMovedAsideIntoTheBackup() throws Exception {
        Files.writeString(mods("DanmachiClient-1.4.0.jar"), "client");
        Files.writeString(mods("DanmachiClient-1.3.0.jar"), "older client");
        apply(manifest("DanmachiClient-1.4.0.jar", "client"));
        assertEquals("client", Files.readString(mods("DanmachiClient-1.4.0.jar")));
        assertFalse(Files.exists(mods("DanmachiClient-1.3.0.jar")));
        // The moved jar keeps its profile-relative path inside the backup.
        assertEquals("older client", Files.readString(onlyBackup().resolve("mods/DanmachiClient-1.3.0.jar")));
    }

    @Test
    void staleManagedFilesAreRetiredAndUserEditedOnesKept() throws Exception {
        Files.writeString(mods("DanmachiClient-1.4.0.jar"), "client");
        Files.writeString(mods("old.jar"), "old");
        Files.writeString(mods("edited.jar"), "edited by the player");
        Files.createDirectories(profile.resolve(".danmachi-updater"));
        // The prior state records old.jar with the hash of its current content, so it is
        // unchanged, and edited.jar with the hash of "original", which no longer matches the file.
        Files.writeString(profile.resolve(".danmachi-updater/state.properties"), "schema=1\nrelease=1.3.0-1\nfile.count=2\n"
                + "file.0.path=mods/old.jar\nfile.0.hashAlgorithm=SHA-256\nfile.0.hash=" + sha256("old") + "\n"
                + "file.1.path=mods/edited.jar\nfile.1.hashAlgorithm=SHA-256\nfile.1.hash=" + sha256("original") + "\n");
        apply(manifest("DanmachiClient-1.4.0.jar", "client"));
        assertFalse(Files.exists(mods("old.jar")));
        assertEquals("old", Files.readString(onlyBackup().resolve("mods/old.jar")));
        assertEquals("edited by the player", Files.readString(mods("edited.jar")));
        assertTrue(log.contains("Se conserva un archivo modificado por el usuario: mods/edited.jar"), log.toString());
    }

    @Test
    void aFailedDownloadOrAFailureAfterTheMovesLeavesTheProfileAsItWas() throws Exception {
        Files.writeString(mods("DanmachiClient-1.3.0.jar"), "older client");
        // With the listed jar absent, this apply must throw and leave the older client jar in
        // place with no 1.4.0 jar behind.
        assertThrows(Exception.class, () -> apply(manifest("DanmachiClient-1.4.0.jar", "client")));
        assertEquals("older client", Files.readString(mods("DanmachiClient-1.3.0.jar")));
        assertFalse(Files.exists(mods("DanmachiClient-1.4.0.jar")));

        Files.writeString(mods("DanmachiClient-1.4.0.jar"), "client");
        // A directory where the temporary state file goes is meant to make the state write fail
        // after the stray jar has moved, forcing the rollback.
        Files.createDirectories(profile.resolve(".danmachi-updater/state.properties.tmp"));
        assertThrows(Exception.class, () -> apply(manifest("DanmachiClient-1.4.0.jar", "client")));
        assertTrue(log.contains("La actualización falló; restaurando el estado anterior..."), log.toString());
        assertEquals("older client", Files.readString(mods("DanmachiClient-1.3.0.jar")));
        assertFalse(Files.exists(profile.resolve(".danmachi-updater/state.properties")));
    }

    @Test
    void theCatalogueLimitsAreEnforced() throws Exception {
        String valid = manifest("DanmachiClient-1.4.0.jar", "client");
        // The unedited catalogue must parse, so each rejection below comes from its one edit.
        parse(valid);
        String hash = sha256("client");
        // The variants: a count of 0 or 65, a path climbing out with .., a path outside mods/,
        // plain http, another host, size 0 or 268435457 (one byte over 256 MiB), a hash one
        // character short, and SHA-512.
        List<String> broken = List.of(
                valid.replace("file.count=1", "file.count=0"),
                valid.replace("file.count=1", "file.count=65"),
                valid.replace("path=mods/", "path=mods/../"),
                valid.replace("path=mods/DanmachiClient-1.4.0.jar", "path=config/DanmachiClient-1.4.0.jar"),
                valid.replace("url=https://", "url=http://"),
                valid.replace("www.updates.example", "downloads.example"),
                valid.replace("size=6", "size=0"),
                valid.replace("size=6", "size=268435457"),
                valid.replace(hash, hash.substring(1)),
                valid.replace("hashAlgorithm=SHA-256", "hashAlgorithm=SHA-512"));
        for (String manifest : broken) {
            Exception error = assertThrows(Exception.class, () -> parse(manifest), manifest);
            // Checked by simple name since UpdateException is never referenced directly in this
            // class.
            assertEquals("UpdateException", error.getClass().getSimpleName(), manifest);
        }
    }
}
