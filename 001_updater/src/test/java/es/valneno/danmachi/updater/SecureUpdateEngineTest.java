/*
 * Tests SecureUpdateEngine in process on a temporary profile folder. Downloads are served from the
 * served map, which file fills while building manifests, so every listed file verifies against its
 * size and SHA-256. The fault injector receives phase names such as after-journal or
 * after-install:<path>, and a test throws at the chosen phase. Tests then compare the mods folder
 * and the state file against a snapshot, and read the status line of the transaction journal.
 */
package es.valneno.danmachi.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the signed-catalogue update: conflicts, downgrades, rollback, recovery, the lock and the signature. */
class SecureUpdateEngineTest {
    @TempDir
    Path profile;

    /**
     * Maps each URI made by file to its bytes; the download function writes them to the
     * destination and ignores maxBytes.
     */
    private final Map<URI, byte[]> served = new HashMap<>();
    private final List<String> log = new ArrayList<>();

    /**
     * Progress is discarded; the fault injector is the only part that changes between tests.
     */
    private SecureUpdateEngine engine(SecureUpdateEngine.FaultInjector faults) {
        return new SecureUpdateEngine(log::add, progress -> { },
                (uri, destination, maxBytes, progress) -> Files.write(destination, served.get(uri)), faults);
    }

    private SecureUpdateEngine engine() {
        return engine(phase -> { });
    }

    private SecureUpdateEngine.ManagedFile file(String name, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        URI uri = URI.create("https://cdn.modrinth.com/" + name);
        served.put(uri, bytes);
        // Entries named DanmachiClient- get the danmachi-client kind and all others mod; size and
        // digest come from the content that is served.
        return new SecureUpdateEngine.ManagedFile("mods/" + name, name,
                name.startsWith("DanmachiClient-") ? "danmachi-client" : "mod", uri, bytes.length, "SHA-256",
                SecureUpdateEngine.digest(bytes, "SHA-256"));
    }

    private static SecureUpdateEngine.RemoteManifest manifest(String modVersion, SecureUpdateEngine.ManagedFile... files) {
        // The release id is the mod version with -1 appended, for example 1.0.0-1; the game,
        // loader and minimum updater versions stay the same in every release.
        return new SecureUpdateEngine.RemoteManifest(modVersion + "-1", modVersion, "1.20.1", "0.15.11", "1.0.0", List.of(files));
    }

    private SecureUpdateEngine.RemoteManifest release100() throws Exception {
        return manifest("1.0.0", file("DanmachiClient-1.0.0.jar", "client 1.0.0"), file("extra.jar", "extra"));
    }

    private SecureUpdateEngine.RemoteManifest release110() throws Exception {
        // Compared with release100, this release replaces the client, adds new.jar and no longer
        // lists extra.jar, so updating from 1.0.0 removes extra.jar.
        return manifest("1.1.0", file("DanmachiClient-1.1.0.jar", "client 1.1.0"), file("new.jar", "new"));
    }

    private Path mods(String name) {
        return profile.resolve("mods").resolve(name);
    }

    /** Every file under mods and the state file if there is one, with their contents. */
    private Map<String, String> snapshot() throws Exception {
        // Sorted by name so that a failed comparison is easy to read; Files.list throws if mods
        // does not exist, so tests create it first.
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.list(profile.resolve("mods"))) {
            for (Path path : paths.toList()) {
                files.put(path.getFileName().toString(), Files.readString(path));
            }
        }
        Path state = profile.resolve(".danmachi-updater/state.properties");
        if (Files.exists(state)) {
            files.put("state", Files.readString(state));
        }
        return files;
    }

    private String journalStatus() throws Exception {
        // Only the first status= line counts; orElseThrow fails the test if the journal has no
        // status.
        return Files.readAllLines(profile.resolve(".danmachi-updater/transaction.properties")).stream()
                .filter(line -> line.startsWith("status=")).findFirst().orElseThrow();
    }

    @Test
    void aPlayersFileAtAManagedPathOrAnUnmanagedClientStopsThePlanAndStays() throws Exception {
        Files.createDirectories(profile.resolve("mods"));
        // The file sits at a path that release100 manages but was never installed by the engine.
        Files.writeString(mods("extra.jar"), "player's extra");
        Exception own = assertThrows(SecureUpdateEngine.UpdateFailure.class, () -> engine().update(profile, release100(), null));
        assertTrue(own.getMessage().startsWith("Conflicto con un archivo no gestionado en mods/extra.jar"), own.getMessage());
        // The snapshot has no state entry, so the refused update wrote no state file either.
        assertEquals(Map.of("extra.jar", "player's extra"), snapshot());

        Files.delete(mods("extra.jar"));
        // A client under another version name also blocks the plan; the listed client is not
        // installed.
        Files.writeString(mods("DanmachiClient-0.9.0.jar"), "player's client");
        Exception client = assertThrows(SecureUpdateEngine.UpdateFailure.class, () -> engine().update(profile, release100(), null));
        assertTrue(client.getMessage().startsWith("Conflicto con un DanmachiClient no gestionado: DanmachiClient-0.9.0.jar"));
        assertEquals("player's client", Files.readString(mods("DanmachiClient-0.9.0.jar")));
        assertFalse(Files.exists(mods("DanmachiClient-1.0.0.jar")));
    }

    @Test
    void aLocallyEditedStaleFileIsKeptAndStopsTheUpdate() throws Exception {
        engine().update(profile, release100(), null);
        // extra.jar is one that release110 would remove; after the player edits it, both it and
        // the old client stay as they were.
        Files.writeString(mods("extra.jar"), "edited by the player");
        Exception error = assertThrows(SecureUpdateEngine.UpdateFailure.class, () -> engine().update(profile, release110(), null));
        assertTrue(error.getMessage().startsWith("Se conserva un archivo modificado por el jugador: mods/extra.jar"));
        assertEquals("edited by the player", Files.readString(mods("extra.jar")));
        assertEquals("client 1.0.0", Files.readString(mods("DanmachiClient-1.0.0.jar")));
    }

    @Test
    void aDowngradeIsRefused() throws Exception {
        engine().update(profile, release110(), null);
        Exception error = assertThrows(SecureUpdateEngine.UpdateFailure.class, () -> engine().update(profile, release100(), null));
        assertEquals("El catálogo publicado intentaría instalar una versión anterior del cliente.", error.getMessage());
    }

    @Test
    void aFailureAtAnyPhaseAfterTheJournalRollsEverythingBack() throws Exception {
        Files.createDirectories(profile.resolve("mods"));
        Map<String, String> empty = snapshot();
        // The injected IllegalStateException reaches the caller unwrapped; a fresh install stopped
        // at after-state leaves mods empty and no state file.
        assertThrows(IllegalStateException.class, () -> engine(failAt("after-state")).update(profile, release100(), null));
        assertEquals(empty, snapshot());

        engine().update(profile, release100(), null);
        Map<String, String> installed = snapshot();
        // Each phase is tried in turn from the same installed 1.0.0 state. The message equals the
        // phase name, proving the injected fault was the one that surfaced, and the journal must
        // read rolled-back each time.
        for (String phase : List.of("after-journal", "after-install:mods/DanmachiClient-1.1.0.jar",
                "after-install:mods/new.jar", "after-remove:mods/extra.jar", "after-state")) {
            Exception error = assertThrows(IllegalStateException.class,
                    () -> engine(failAt(phase)).update(profile, release110(), null));
            assertEquals(phase, error.getMessage());
            assertEquals(installed, snapshot(), phase);
            assertEquals("status=rolled-back", journalStatus(), phase);
        }
    }

    private static SecureUpdateEngine.FaultInjector failAt(String failing) {
        return phase -> {
            if (phase.equals(failing)) {
                throw new IllegalStateException(phase);
            }
        };
    }

    @Test
    void anInterruptedTransactionIsRecoveredOnTheNextRun() throws Exception {
        engine().update(profile, release100(), null);
        Map<String, String> installed = snapshot();
        // An Error rather than an Exception stands for a run that stopped outright: the journal
        // stays at applying and new.jar is already in place.
        assertThrows(Error.class, () -> engine(phase -> {
            if (phase.startsWith("after-remove:")) {
                throw new Error("the process stopped here");
            }
        }).update(profile, release110(), null));
        assertEquals("status=applying", journalStatus());
        assertTrue(Files.exists(mods("new.jar")));

        // inspect on the next run restores the 1.0.0 files and marks the journal recovered;
        // pendingFiles is 0 because the restored files already match release100.
        assertEquals(0, engine().inspect(profile, release100(), null).pendingFiles());
        assertEquals(installed, snapshot());
        assertEquals("status=recovered", journalStatus());
    }

    @Test
    void aSecondUpdateWhileOneHoldsTheLockIsRefused() throws Exception {
        SecureUpdateEngine.RemoteManifest release = release100();
        Exception[] second = new Exception[1];
        // The download callback runs while the first update holds the lock, so a second engine's
        // update on the same profile is refused there; the callback then finishes the download so
        // the first update can complete.
        new SecureUpdateEngine(log::add, progress -> { }, (uri, destination, maxBytes, progress) -> {
            second[0] = assertThrows(SecureUpdateEngine.UpdateFailure.class, () -> engine().update(profile, release, null));
            Files.write(destination, served.get(uri));
        }, phase -> { }).update(profile, release, null);
        assertNotNull(second[0]);
        assertEquals("Otra comprobación de Danmachi ya está en curso.", second[0].getMessage());
    }

    @Test
    void aCatalogueWithABadSignatureIsRefused() throws Exception {
        // Signing and verifying with a fresh Ed25519 pair shows that verifySignature accepts the
        // untouched catalogue; changing one byte then makes it throw.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] catalogue = "manifest.schema=1\n".getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(catalogue);
        byte[] signature = signer.sign();
        SecureUpdateEngine.verifySignature(catalogue, signature, keys.getPublic());
        catalogue[0] = 'M';
        Exception error = assertThrows(SecureUpdateEngine.UpdateFailure.class,
                () -> SecureUpdateEngine.verifySignature(catalogue, signature, keys.getPublic()));
        assertEquals("La firma del catálogo de actualizaciones no es válida.", error.getMessage());
    }
}
