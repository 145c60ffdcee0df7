/*
 * Tests ManagedPrismEngine in process with a download function that writes a given byte array, so
 * each case controls the archive content. The pinned size and digests are computed from those same
 * bytes, so the pin checks pass and only the path, completeness and instance rules decide the
 * result. The private template-entry check is called through reflection. Instance tests build a
 * managed instance, change its files on disk and expect readManagedInstance or ensureInstance to
 * refuse with a given message.
 */
package es.valneno.danmachi.updater;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the private engine and the managed instance: safe archive and template paths, config files, identity. */
class ManagedPrismEngineTest {
    private static final String INSTANCE = "valneno-danmachi-profile-2-mc-1.20.1-fabric-0.15.11";
    /**
     * Its length and SHA-256 are pinned for the prismlauncher entry, so zip writes exactly these
     * bytes for that entry.
     */
    private static final byte[] EXECUTABLE = "#!/bin/sh\n".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path root;

    private ManagedPrismEngine engine(byte[] archive) throws Exception {
        // Archive size and digest come from the archive under test, and the executable name, size
        // and digest from EXECUTABLE; the URI is never fetched, because the download function
        // ignores it.
        ManagedPrismEngine.EngineDistribution distribution = new ManagedPrismEngine.EngineDistribution("9.4",
                URI.create("https://github.com/PrismLauncher/PrismLauncher/releases/download/9.4/p.zip"), archive.length,
                SecureUpdateEngine.digest(archive, "SHA-256"), "prismlauncher", EXECUTABLE.length,
                SecureUpdateEngine.digest(EXECUTABLE, "SHA-256"));
        return new ManagedPrismEngine(root, distribution, line -> { }, progress -> { },
                (pinned, target, onBytes) -> Files.write(target, archive));
    }

    /**
     * Each entry holds its own name in UTF-8 except prismlauncher; with no names the result is an
     * empty archive, which ensureInstance uses because it never extracts an engine.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.equals("prismlauncher") ? EXECUTABLE : name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void archiveEntriesThatLeaveTheEngineFolderOrAreTooFewAreRefused() throws Exception {
        // The entries a, b and c pad each case. prismlauncher with a, b and c alone is refused as
        // incomplete, while the same set plus d/e is accepted and yields an executable engine.
        assertRefused("El paquete contiene una ruta no permitida.", "prismlauncher", "a", "b", "c", "../escaped.txt");
        assertRefused("El paquete contiene una ruta absoluta no permitida.", "prismlauncher", "a", "b", "c", "/abs.txt");
        // A drive-letter path is refused as absolute even where the file system is not Windows.
        assertRefused("El paquete contiene una ruta absoluta no permitida.", "prismlauncher", "a", "b", "c", "C:/x.txt");
        assertRefused("El paquete de Prism está incompleto.", "prismlauncher", "a", "b", "c");
        // The ../ entry must not have been written next to the engine folder.
        assertFalse(Files.exists(root.resolve("engine/escaped.txt")));
        assertTrue(Files.isExecutable(engine(zip("prismlauncher", "a", "b", "c", "d/e")).ensureEngine()));
    }

    private void assertRefused(String message, String... names) throws Exception {
        ManagedPrismEngine engine = engine(zip(names));
        Exception error = assertThrows(ManagedPrismEngine.ManagedEngineException.class, engine::ensureEngine);
        assertEquals(message, error.getMessage());
        // After a refusal the engine folder must exist but be empty: no version folder and nothing
        // left over from the attempt. Files.list throws if the folder is missing.
        assertFalse(Files.exists(root.resolve("engine/9.4")));
        try (var left = Files.list(root.resolve("engine"))) {
            assertEquals(List.of(), left.toList());
        }
    }

    @Test
    void templateEntriesOutsideTheAllowedPathsAreRefused() throws Exception {
        // The boolean is passed as true only for names ending in a slash, that is for directory
        // entries.
        Method validate = ManagedPrismEngine.class.getDeclaredMethod("validateProfileTemplateEntry", String.class, boolean.class);
        validate.setAccessible(true);
        // Refused names include a backslash, a drive letter without a slash, a doubled slash,
        // anything under mods or saves, and a resource pack that is not a zip.
        for (String name : List.of("../options.txt", "/options.txt", "config\\a.toml", "C:options.txt", "config//a.toml",
                "mods/evil.jar", "resourcepacks/pack.txt", "saves/world.dat")) {
            // Method.invoke wraps whatever the method throws, so the real type is checked on
            // getCause.
            InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> validate.invoke(null, name, false));
            assertTrue(error.getCause() instanceof ManagedPrismEngine.ManagedEngineException, name);
        }
        assertThrows(InvocationTargetException.class, () -> validate.invoke(null, "mods/", true));
        // Accepted names are options.txt, files under config, and zip resource packs; a subfolder
        // of config is also accepted as a directory.
        for (String name : List.of("options.txt", "config/sodium.json", "resourcepacks/pack.zip")) {
            assertDoesNotThrow(() -> validate.invoke(null, name, false), name);
        }
        assertDoesNotThrow(() -> validate.invoke(null, "config/sub/", true));
    }

    private ManagedPrismEngine.ManagedInstance ensureInstance() throws Exception {
        // The manifest has release 1.4.0-1, mod 1.4.0, game 1.20.1, loader 0.15.11, minimum
        // updater 1.0.0 and no files; the gate jar path does not have to exist.
        return engine(zip()).ensureInstance(new SecureUpdateEngine.RemoteManifest(
                "1.4.0-1", "1.4.0", "1.20.1", "0.15.11", "1.0.0", List.of()), root.resolve("gate/ValneNoLauncher-1.0.2.jar"));
    }

    @Test
    void prismConfigKeepsOtherSectionsAndUnknownKeys() throws Exception {
        Path config = Files.createDirectories(root.resolve("prism-data")).resolve("prismlauncher.cfg");
        // Language appears in two sections so the check below can tell whether the edit is limited
        // to General.
        Files.writeString(config, "[General]\nLanguage=en\nMyOwnKey=1\n\n[Accounts]\nLanguage=fr\n");
        ensureInstance();
        String updated = Files.readString(config);
        // Language is rewritten only in General, the unknown key is kept, the new keys follow a
        // blank line at the end of General, and [Accounts] keeps Language=fr unchanged.
        assertTrue(updated.startsWith("[General]\nLanguage=es\nMyOwnKey=1\n\nConfigVersion=1.3\n"), updated);
        assertTrue(updated.endsWith("SelectedInstance=" + INSTANCE + "\n[Accounts]\nLanguage=fr\n"), updated);
    }

    @Test
    void anInstanceWhoseVersionsOrIdentityChangedIsRefused() throws Exception {
        ManagedPrismEngine.ManagedInstance instance = ensureInstance();
        // The record read back from disk must equal the one ensureInstance returned.
        assertEquals(instance, ManagedPrismEngine.readManagedInstance(instance.gameDirectory()));

        Path pack = instance.instanceRoot().resolve("mmc-pack.json");
        String original = Files.readString(pack);
        // Changing the loader version counts as a modified platform, while replacing the loader
        // uid counts as an incomplete one; the file is restored before the next step.
        Files.writeString(pack, original.replace("\"version\": \"0.15.11\"", "\"version\": \"0.16.0\""));
        assertRefused("La plataforma de la instancia administrada fue modificada.", instance.gameDirectory());
        Files.writeString(pack, original.replace("net.fabricmc.fabric-loader", "org.quiltmc.quilt-loader"));
        assertRefused("La plataforma de la instancia está incompleta.", instance.gameDirectory());
        Files.writeString(pack, original);

        // Renaming the instance folder makes the recorded identity differ from the folder name.
        Path renamed = Files.move(instance.instanceRoot(), root.resolve("prism-data/instances/renamed"));
        assertRefused("La identidad de la instancia administrada no coincide.", renamed.resolve(".minecraft"));
    }

    private static void assertRefused(String message, Path minecraft) {
        Exception error = assertThrows(ManagedPrismEngine.ManagedEngineException.class,
                () -> ManagedPrismEngine.readManagedInstance(minecraft));
        assertEquals(message, error.getMessage());
    }

    @Test
    void anExistingUnrecognisedInstanceFolderIsNeverAdopted() throws Exception {
        Path folder = Files.createDirectories(root.resolve("prism-data/instances/" + INSTANCE));
        Files.writeString(folder.resolve("notes.txt"), "someone else's");
        // A folder already at the instance path without a valid managed record is refused, and
        // only the foreign file remains inside it afterwards.
        Exception error = assertThrows(ManagedPrismEngine.ManagedEngineException.class, this::ensureInstance);
        assertEquals("Falta un registro administrado válido.", error.getMessage());
        try (var left = Files.list(folder)) {
            assertEquals(List.of(folder.resolve("notes.txt")), left.toList());
        }
    }
}
