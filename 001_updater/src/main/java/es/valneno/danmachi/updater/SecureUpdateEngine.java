/*
 * Downloads a signed properties catalogue, checks its Ed25519 signature and parses it into a
 * RemoteManifest, then compares each listed jar under mods by size and hash to build a ChangePlan
 * of files to download and earlier files to retire. update and inspect run the same sequence under
 * an exclusive lock file in the .danmachi-updater control folder: finish any interrupted
 * transaction, clear staging, check the platform and downgrade rules, then plan. applyPlan stages
 * and verifies every download first, writes a TransactionJournal, then moves files into place with
 * backups, rewrites state.properties and verifies again. Any failure after the journal exists is
 * undone by restoreTransaction, which replays that journal.
 */
package es.valneno.danmachi.updater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Installs and verifies the Danmachi client files under {@code mods} from a signed catalogue, committing
 * changed files with operation-wide rollback. Unknown files are never overwritten or deleted, including
 * unknown {@code DanmachiClient-*.jar} files.
 */
final class SecureUpdateEngine {
    /**
     * Sent in the User-Agent header and compared with the catalogue's minUpdaterVersion by
     * compareVersions. A catalogue that requires a higher updater is refused before anything is
     * planned.
     */
    static final String UPDATER_VERSION = "1.0.2";
    /**
     * The catalogue and its detached signature are fetched from these two fixed locations. A query
     * string with the attempt number and a nanoTime value is appended to each, so every request
     * URL differs.
     */
    static final URI MANIFEST_URI = URI.create("https://updates.launcher.example/danmachi/client/manifest.properties");
    static final URI SIGNATURE_URI = URI.create("https://updates.launcher.example/danmachi/client/manifest.sig");
    /**
     * validateDownloadUri accepts only https URIs whose lower-cased host is exactly one of these.
     * The check runs on every catalogue entry at parse time and again on the final URI of each
     * response after redirects.
     */
    static final Set<String> DOWNLOAD_HOSTS = Set.of("updates.launcher.example", "cdn.modrinth.com");

    /**
     * Backup folder names start with this year-month-day, hyphen, hour-minute-second pattern.
     * Formatting in UTC keeps the names in time order whatever the machine's zone is.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter
            .ofPattern("uuuuMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);
    /**
     * Headroom added to the free-space estimate in applyPlan. Example: 10 MiB to download plus 8
     * MiB to back up requires 82 MiB of usable space.
     */
    private static final long SAFETY_MARGIN_BYTES = 64L * 1024L * 1024L;

    @FunctionalInterface
    interface Downloader {
        void download(URI uri, Path destination, long maxBytes, LongConsumer byteProgress) throws Exception;
    }

    @FunctionalInterface
    interface FaultInjector {
        void check(String phase) throws Exception;
    }

    /**
     * Receives plain log lines. Progress percentages and messages go to the separate progress
     * consumer.
     */
    private final Consumer<String> log;
    private final Consumer<UpdateProgress> progress;
    /**
     * Shared by both download paths. Because it follows redirects, each download checks the URI of
     * the response it actually got, not just the one it requested.
     */
    private final HttpClient httpClient;
    private final Downloader downloader;
    private final FaultInjector faultInjector;

    /**
     * Production constructor: with a null downloader the real HTTP downloadFile is used, and the
     * fault hook does nothing.
     */
    SecureUpdateEngine(Consumer<String> log, Consumer<UpdateProgress> progress) {
        this(log, progress, null, phase -> {});
    }

    SecureUpdateEngine(
            Consumer<String> log,
            Consumer<UpdateProgress> progress,
            Downloader downloader,
            FaultInjector faultInjector
    ) {
        this.log = Objects.requireNonNull(log);
        this.progress = Objects.requireNonNull(progress);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // A null downloader falls back to the instance's own streaming HTTP download.
        this.downloader = downloader == null ? this::downloadFile : downloader;
        this.faultInjector = Objects.requireNonNull(faultInjector);
    }

    /**
     * Fetches and verifies the live catalogue, then runs the full update against it.
     */
    UpdateResult update(Path profilePath, ExpectedPlatform expectedPlatform) throws Exception {
        return update(profilePath, fetchVerifiedManifest(), expectedPlatform);
    }

    /**
     * Recovery must run before the state is read, because an interrupted transaction may have left
     * state.properties and mods half changed. cleanStaging must run after recovery, because
     * restoreTransaction checks the staging folder to decide which new paths were never installed.
     * If staging were cleared first, files at those paths would be deleted even though this
     * transaction never placed them.
     */
    UpdateResult update(Path profilePath, RemoteManifest manifest, ExpectedPlatform expectedPlatform)
            throws Exception {
        Path normalized = prepareProfile(profilePath);

        // The lock is held for the whole operation and released by try-with-resources, including
        // on exceptions.
        try (UpdateLock ignored = acquireLock(normalized)) {
            recoverInterruptedTransaction(normalized);
            cleanStaging(normalized);

            emit(5, "Comprobando la instancia de Danmachi…");
            verifyPlatform(expectedPlatform, manifest);

            emit(32, "Revisando los archivos instalados…");
            // The state lists the files installed by the previous successful run. With no state
            // file it has release "none" and no files.
            ManagedState previousState = ManagedState.read(normalized);
            rejectDowngrade(previousState, manifest);
            ChangePlan plan = createPlan(normalized, manifest, previousState);

            // Even when nothing needs changing, every catalogue file is checked once more. The
            // result then reports zero changes and a null backup directory, because no backup
            // folder is created.
            if (plan.changes() == 0) {
                verifyComplete(normalized, manifest);
                emit(100, "Instalación verificada.");
                return new UpdateResult(
                        manifest.modVersion,
                        manifest.release,
                        manifest.minecraftVersion,
                        manifest.fabricLoaderVersion,
                        0,
                        true,
                        null
                );
            }

            // Returns the backup folder that holds the replaced and retired files of this run.
            Path backupDirectory = applyPlan(normalized, manifest, previousState, plan);
            emit(100, "Instalación verificada.");
            return new UpdateResult(
                    manifest.modVersion,
                    manifest.release,
                    manifest.minecraftVersion,
                    manifest.fabricLoaderVersion,
                    plan.changes(),
                    true,
                    backupDirectory
            );
        }
    }

    /**
     * Read-only counterpart of update: fetches the live catalogue and reports how many files would
     * change.
     */
    InspectionResult inspect(Path profilePath, ExpectedPlatform expectedPlatform) throws Exception {
        return inspect(profilePath, fetchVerifiedManifest(), expectedPlatform);
    }

    /**
     * Runs the same recovery, platform, downgrade and planning steps as update but never applies
     * the plan. Recovery of an interrupted transaction can still modify the profile, though.
     */
    InspectionResult inspect(Path profilePath, RemoteManifest manifest, ExpectedPlatform expectedPlatform)
            throws Exception {
        Path normalized = prepareProfile(profilePath);

        try (UpdateLock ignored = acquireLock(normalized)) {
            recoverInterruptedTransaction(normalized);
            cleanStaging(normalized);
            verifyPlatform(expectedPlatform, manifest);
            ManagedState state = ManagedState.read(normalized);
            rejectDowngrade(state, manifest);
            ChangePlan plan = createPlan(normalized, manifest, state);
            // Example: a plan with 2 downloads and 1 stale file reports 40 percent with "3
            // archivo(s) necesitan reparación"; an empty plan reports 100.
            emit(plan.changes() == 0 ? 100 : 40,
                    plan.changes() == 0 ? "Instalación verificada." : plan.changes() + " archivo(s) necesitan reparación.");
            return new InspectionResult(
                    manifest.modVersion,
                    manifest.release,
                    manifest.minecraftVersion,
                    manifest.fabricLoaderVersion,
                    plan.changes()
            );
        }
    }

    /**
     * Same flow as update but without rejectDowngrade and without the progress messages update
     * emits itself. A catalogue with an older modVersion is therefore applied.
     */
    UpdateResult updateWithManifestForTest(
            Path profilePath,
            RemoteManifest manifest,
            ExpectedPlatform expectedPlatform
    ) throws Exception {
        Path normalized = prepareProfile(profilePath);
        try (UpdateLock ignored = acquireLock(normalized)) {
            recoverInterruptedTransaction(normalized);
            cleanStaging(normalized);
            verifyPlatform(expectedPlatform, manifest);
            ManagedState state = ManagedState.read(normalized);
            ChangePlan plan = createPlan(normalized, manifest, state);
            if (plan.changes() == 0) {
                verifyComplete(normalized, manifest);
                return new UpdateResult(
                        manifest.modVersion,
                        manifest.release,
                        manifest.minecraftVersion,
                        manifest.fabricLoaderVersion,
                        0,
                        true,
                        null
                );
            }
            Path backupDirectory = applyPlan(normalized, manifest, state, plan);
            return new UpdateResult(
                    manifest.modVersion,
                    manifest.release,
                    manifest.minecraftVersion,
                    manifest.fabricLoaderVersion,
                    plan.changes(),
                    true,
                    backupDirectory
            );
        }
    }

    /**
     * Tries up to three times and waits 500 ms after the first failure and 1000 ms after the
     * second. Any exception in an attempt triggers a retry, including a bad signature, a parse
     * error or a too-new minUpdaterVersion. When all attempts fail, the exception from the last
     * attempt is rethrown.
     */
    RemoteManifest fetchVerifiedManifest() throws Exception {
        emit(20, "Descargando el catálogo oficial…");
        Exception lastError = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                // The catalogue body is capped at 512 KiB. The signature response is base64 text,
                // trimmed and decoded, and capped at 16 KiB.
                byte[] manifestBytes = downloadSmall(
                        URI.create(MANIFEST_URI + "?attempt=" + attempt + "&t=" + System.nanoTime()),
                        512 * 1024
                );
                byte[] signature = Base64.getDecoder().decode(new String(
                        downloadSmall(
                                URI.create(SIGNATURE_URI + "?attempt=" + attempt + "&t=" + System.nanoTime()),
                                16 * 1024
                        ),
                        StandardCharsets.US_ASCII
                ).trim());
                // The signature covers the exact downloaded bytes and is checked before parsing,
                // so no unsigned content reaches RemoteManifest.parse.
                verifyManifestSignature(manifestBytes, signature);
                RemoteManifest manifest = RemoteManifest.parse(manifestBytes);
                // Example: updater 1.0.2 against minUpdaterVersion 1.1.0 compares 0 < 1 in the
                // second part, gives -1 and is refused.
                if (compareVersions(UPDATER_VERSION, manifest.minUpdaterVersion) < 0) {
                    throw new UpdateFailure("Este launcher necesita una actualización antes de poder verificar el cliente.");
                }
                emit(30, "Publicación oficial verificada.");
                return manifest;
            } catch (Exception error) {
                lastError = error;
                if (attempt < 3) {
                    Thread.sleep(500L * attempt);
                }
            }
        }
        throw lastError == null ? new UpdateFailure("No se pudo leer el catálogo de actualizaciones.") : lastError;
    }

    /**
     * Builds the plan in three passes over the profile. The first pass marks catalogue files that
     * are missing or differ. The second marks files from the previous state that the catalogue
     * dropped. The third rejects stray client jars in mods. Nothing is modified here, and any
     * conflict throws before any download starts.
     */
    private ChangePlan createPlan(Path profile, RemoteManifest manifest, ManagedState state) throws Exception {
        List<ManagedFile> downloads = new ArrayList<>();
        List<StateFile> stale = new ArrayList<>();
        List<BackupEntry> backupEntries = new ArrayList<>();
        List<String> newPaths = new ArrayList<>();
        Set<String> wanted = manifest.pathSet();
        Map<String, StateFile> previousByPath = state.byPath();
        long downloadBytes = 0;
        long backupBytes = 0;

        for (ManagedFile file : manifest.files) {
            Path target = resolveManaged(profile, file.path);
            ensureNoSymbolicLinks(profile, target);
            // A directory, symbolic link or other non-regular entry at a catalogue path is never
            // replaced.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new UpdateFailure("Conflicto con un archivo no gestionado: " + file.path + ".");
            }
            // Size and hash already equal the catalogue, so the file needs no work.
            if (matches(target, file)) {
                log.accept("Correcto: " + file.displayName);
                continue;
            }
            // A differing file that the previous state does not list was not installed by this
            // updater, so it is left alone and the whole update stops.
            if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    && !previousByPath.containsKey(file.path)) {
                throw new UpdateFailure("Conflicto con un archivo no gestionado en " + file.path
                        + ". Se ha conservado sin cambios.");
            }
            downloads.add(file);
            // downloadBytes adds the catalogue sizes, which are what the space check and the
            // download progress use.
            downloadBytes += file.size;
            // Existing files go into backupEntries with their current SHA-256, and absent ones
            // into newPaths. Rollback restores the first group and deletes those of the second it
            // installed.
            if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                backupBytes += Files.size(target);
                backupEntries.add(new BackupEntry(file.path, digest(target, "SHA-256")));
            } else {
                newPaths.add(file.path);
            }
            log.accept("Pendiente: " + file.displayName);
        }

        // Second pass: files recorded in the previous state but absent from the new catalogue.
        // Ones already gone are ignored. Ones whose hash no longer matches the recorded hash were
        // changed by the player and stop the update instead of being retired.
        for (StateFile file : state.files) {
            if (wanted.contains(file.path)) {
                continue;
            }
            Path target = resolveManaged(profile, file.path);
            ensureNoSymbolicLinks(profile, target);
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new UpdateFailure("Conflicto al retirar el componente anterior " + file.path + ".");
            }
            // The comparison uses the algorithm recorded in the state, which can be SHA-256 or
            // SHA-512.
            if (!digest(target, file.algorithm).equalsIgnoreCase(file.hash)) {
                throw new UpdateFailure("Se conserva un archivo modificado por el jugador: " + file.path
                        + ". Retíralo manualmente antes de volver a intentarlo.");
            }
            stale.add(file);
            backupBytes += Files.size(target);
            // Backup entries always record SHA-256, whatever the recorded algorithm, because
            // verifyCommitPrecondition and restoreTransaction compare SHA-256.
            backupEntries.add(new BackupEntry(file.path, digest(target, "SHA-256")));
            log.accept("Componente anterior preparado para retirada: " + file.path);
        }

        // Third pass: every catalogue file with role "danmachi-client" counts as owned. Any other
        // jar in mods that matches the DanmachiClient-*.jar glob must be accounted for.
        Set<Path> ownedJars = new HashSet<>();
        for (ManagedFile file : manifest.files) {
            if ("danmachi-client".equals(file.role)) {
                ownedJars.add(resolveManaged(profile, file.path));
            }
        }
        Path modsDir = profile.resolve("mods");
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(modsDir, "DanmachiClient-*.jar")) {
            for (Path entry : entries) {
                // Normalized to absolute form so it compares equal to the paths resolveManaged
                // returned.
                Path normalizedEntry = entry.toAbsolutePath().normalize();
                if (ownedJars.contains(normalizedEntry)) {
                    continue;
                }
                // toManagedRelative also validates the path. A name that fails
                // validateRelativePath throws here.
                String managedPath = toManagedRelative(profile, normalizedEntry);
                // A stray client jar is allowed only when the previous state lists it and the new
                // catalogue does not, meaning it is retired by the stale pass. A jar at a
                // catalogue path that does not have the client role still counts as a conflict.
                if (previousByPath.get(managedPath) != null && !wanted.contains(managedPath)) {
                    continue;
                }
                throw new UpdateFailure("Conflicto con un DanmachiClient no gestionado: " + entry.getFileName()
                        + ". Se ha conservado sin cambios.");
            }
        }
        // The lists are copied into unmodifiable lists so the plan cannot change between the
        // checks and the commit.
        return new ChangePlan(
                List.copyOf(downloads),
                List.copyOf(stale),
                List.copyOf(backupEntries),
                List.copyOf(newPaths),
                downloadBytes,
                backupBytes
        );
    }

    /**
     * Runs the plan as one transaction. Before the journal is written, a failure only leaves
     * staging, which the finally block removes. After it, every live change is recorded well
     * enough for restoreTransaction to undo it, both here in the catch block and in a later run
     * through recoverInterruptedTransaction.
     */
    private Path applyPlan(Path profile, RemoteManifest manifest, ManagedState previousState, ChangePlan plan)
            throws Exception {
        // Example: 30 MiB of downloads and 20 MiB of existing files to back up need 114 MiB free
        // on the profile's file store.
        long required = plan.downloadBytes + plan.backupBytes + SAFETY_MARGIN_BYTES;
        if (Files.getFileStore(profile).getUsableSpace() < required) {
            throw new UpdateFailure("No hay espacio suficiente. Se necesitan aproximadamente "
                    + humanBytes(required) + ".");
        }

        Path control = profile.resolve(".danmachi-updater");
        // The random id names this run's staging folder. Its first 8 characters end the backup
        // folder name, which keeps two runs in the same second from sharing a folder.
        String transactionId = UUID.randomUUID().toString();
        Path staging = control.resolve("staging").resolve(transactionId);
        Path backup = control
                .resolve("backups")
                .resolve(BACKUP_TIME.format(Instant.now()) + "-" + transactionId.substring(0, 8));
        // Both folders live under the control folder inside the profile, so later moves between
        // them and mods stay within one file store as long as the profile does.
        Files.createDirectories(staging);
        Files.createDirectories(backup);

        Map<String, Path> stagedFiles = new LinkedHashMap<>();
        long completedDownloadBytes = 0;
        TransactionJournal activeJournal = null;
        try {
            // Every file is downloaded and verified in staging before any file in mods is touched.
            // A bad or failed download therefore leaves the installation as it was.
            for (ManagedFile file : plan.downloads) {
                Path temporary = resolveManaged(staging, file.path);
                Files.createDirectories(temporary.getParent());
                // Captured in a final local so the progress lambda can add the bytes of the
                // current file to the bytes already finished.
                long completedBeforeFile = completedDownloadBytes;
                emit(downloadPercent(completedBeforeFile, plan.downloadBytes),
                        "Descargando " + file.displayName + "…");
                downloader.download(
                        file.uri,
                        temporary,
                        file.size,
                        done -> emit(downloadPercent(completedBeforeFile + done, plan.downloadBytes),
                                "Descargando " + file.displayName + "…")
                );
                // The staged copy must have the exact catalogue size and hash, otherwise the
                // transaction stops before the journal exists.
                if (!matches(temporary, file)) {
                    throw new UpdateFailure("La verificación falló para " + file.displayName + ".");
                }
                completedDownloadBytes += file.size;
                stagedFiles.put(file.path, temporary);
            }
            // Downloads can take minutes, so every target is checked again against what the plan
            // saw before anything is journaled or moved.
            verifyCommitPreconditions(profile, plan);

            // A pre-existing state file is copied into the backup folder and its SHA-256 recorded.
            // Recovery can then put it back and prove the copy is intact.
            Path stateTarget = control.resolve("state.properties");
            String stateBeforeSha256 = "";
            if (Files.isRegularFile(stateTarget, LinkOption.NOFOLLOW_LINKS)) {
                Path stateBackup = backup.resolve("_state-before.properties");
                Files.copy(stateTarget, stateBackup, StandardCopyOption.REPLACE_EXISTING);
                stateBeforeSha256 = digest(stateBackup, "SHA-256");
            }
            // The prepared journal lists every backed-up path with its hash and every path that
            // did not exist. It is written before the first live file moves, so an interruption at
            // any later point can be undone.
            TransactionJournal preparedJournal = new TransactionJournal(
                    transactionId,
                    "prepared",
                    backup,
                    Files.isRegularFile(stateTarget, LinkOption.NOFOLLOW_LINKS),
                    stateBeforeSha256,
                    plan.backupEntries,
                    plan.newPaths
            );
            preparedJournal.write(control);
            // Set only after the journal is on disk. Failures before this point skip the rollback
            // because nothing live has changed yet.
            activeJournal = preparedJournal;
            faultInjector.check("after-journal");
            // Status "applying" marks that live moves may have begun. Any status other than
            // completed, rolled-back or recovered makes the next run restore.
            TransactionJournal applyingJournal = preparedJournal.withStatus("applying");
            applyingJournal.write(control);

            int committed = 0;
            // Counts both loops for progress; Math.max keeps the divisor at least 1.
            int total = Math.max(1, plan.downloads.size() + plan.stale.size());
            for (ManagedFile file : plan.downloads) {
                Path target = resolveManaged(profile, file.path);
                Path temporary = stagedFiles.get(file.path);
                // The target is checked again just before it is moved. A file that changed since
                // planning stops the transaction, and the rollback then puts back what was already
                // moved.
                verifyCommitPrecondition(profile, file.path, plan);
                // The current file moves into the backup folder under the same relative path. That
                // is where restoreTransaction looks for it.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Path targetBackup = resolveManaged(backup, file.path);
                    Files.createDirectories(targetBackup.getParent());
                    atomicMove(target, targetBackup);
                }
                Files.createDirectories(target.getParent());
                // Once the staged copy has moved, it is no longer in staging. restoreTransaction
                // uses this to tell installed new paths from ones never reached.
                atomicMove(temporary, target);
                committed++;
                emit(applyPercent(committed, total), "Instalando " + file.displayName + "…");
                faultInjector.check("after-install:" + file.path);
            }
            // Retired files are only moved into the backup folder; nothing takes their place.
            for (StateFile file : plan.stale) {
                Path target = resolveManaged(profile, file.path);
                verifyCommitPrecondition(profile, file.path, plan);
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Path targetBackup = resolveManaged(backup, file.path);
                    Files.createDirectories(targetBackup.getParent());
                    atomicMove(target, targetBackup);
                }
                committed++;
                emit(applyPercent(committed, total), "Retirando un componente anterior…");
                faultInjector.check("after-remove:" + file.path);
            }

            // The new state is written only after every file move, so an interruption before this
            // point leaves the old state, which restoreTransaction also puts back from its copy.
            ManagedState.from(manifest).write(profile);
            faultInjector.check("after-state");
            emit(92, "Verificando la instalación completa…");
            verifyComplete(profile, manifest);
            // A fresh plan built from the new state must find nothing to do. This also repeats the
            // foreign-file and stray-jar checks on the finished profile.
            if (createPlan(profile, manifest, ManagedState.read(profile)).changes() != 0) {
                throw new UpdateFailure("La verificación final todavía detecta cambios pendientes.");
            }
            // Status "completed" makes recoverInterruptedTransaction ignore this journal on later
            // runs.
            applyingJournal.withStatus("completed").write(control);
            log.accept("Copia de seguridad: " + backup);
            return backup;
        } catch (Exception error) {
            // The journal is read back from disk, so the rollback works from exactly what recovery
            // would see after a crash. If the restore itself fails, the original error keeps the
            // restore error as suppressed, and the backup folder is kept.
            if (activeJournal != null) {
                log.accept("La actualización falló; restaurando el estado anterior…");
                try {
                    TransactionJournal saved = TransactionJournal.read(control);
                    saved.withStatus("rolling-back").write(control);
                    restoreTransaction(profile, control, saved);
                    saved.withStatus("rolled-back").write(control);
                    log.accept("Se restauró la instalación anterior.");
                } catch (Exception restoreError) {
                    error.addSuppressed(restoreError);
                    throw new UpdateFailure("No se pudo demostrar la restauración completa. El backup se conserva en "
                            + backup + ".", error);
                }
            }
            throw error;
        } finally {
            // This runs after the catch block's rollback, so restoreTransaction still sees which
            // staged files were never moved before staging is deleted.
            deleteTree(staging);
        }
    }

    /**
     * Runs the per-path check for every download and every stale file. Any mismatch throws before
     * the journal is written.
     */
    private void verifyCommitPreconditions(Path profile, ChangePlan plan) throws Exception {
        for (ManagedFile file : plan.downloads) {
            verifyCommitPrecondition(profile, file.path, plan);
        }
        for (StateFile file : plan.stale) {
            verifyCommitPrecondition(profile, file.path, plan);
        }
    }

    /**
     * A path with no backup entry was absent at planning time and must still be absent. A path
     * with an entry must still be a regular file with the SHA-256 recorded when it was planned.
     * Example: a jar replaced by the player while downloads ran fails the hash check and stops the
     * update.
     */
    private void verifyCommitPrecondition(Path profile, String managedPath, ChangePlan plan) throws Exception {
        BackupEntry expectedEntry = null;
        for (BackupEntry entry : plan.backupEntries) {
            if (entry.path.equals(managedPath)) {
                expectedEntry = entry;
                break;
            }
        }
        Path target = resolveManaged(profile, managedPath);
        ensureNoSymbolicLinks(profile, target);
        if (expectedEntry == null) {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new UpdateFailure("La instancia cambió durante la actualización: apareció " + managedPath
                        + ". Se ha conservado sin cambios.");
            }
            return;
        }
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                && digest(target, "SHA-256").equalsIgnoreCase(expectedEntry.sha256)) {
            return;
        }
        throw new UpdateFailure("La instancia cambió durante la actualización: " + managedPath
                + " ya no coincide con el archivo revisado. Se ha conservado sin cambios.");
    }

    /**
     * Checks every catalogue path for symbolic links and for the exact size and hash. It throws on
     * the first file that differs.
     */
    private void verifyComplete(Path profile, RemoteManifest manifest) throws Exception {
        for (ManagedFile file : manifest.files) {
            Path installed = resolveManaged(profile, file.path);
            ensureNoSymbolicLinks(profile, installed);
            if (!matches(installed, file)) {
                throw new UpdateFailure("La verificación final falló para " + file.displayName + ".");
            }
        }
    }

    /**
     * Without a journal file there is nothing to recover. Statuses completed, rolled-back and
     * recovered mean the last transaction finished. Any other status, including prepared, applying
     * and rolling-back, triggers a restore. If the restore throws, the status stays unchanged, so
     * the next run tries again.
     */
    private void recoverInterruptedTransaction(Path profile) throws Exception {
        Path control = profile.resolve(".danmachi-updater");
        if (!Files.isRegularFile(control.resolve("transaction.properties"), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        TransactionJournal journal = TransactionJournal.read(control);
        if (Set.of("completed", "rolled-back", "recovered").contains(journal.status)) {
            return;
        }
        log.accept("Se detectó una operación interrumpida; restaurando la instalación anterior…");
        restoreTransaction(profile, control, journal);
        // Marked "recovered" only after the restore succeeded, so the same journal is not
        // replayed.
        journal.withStatus("recovered").write(control);
        log.accept("La recuperación de la operación interrumpida terminó correctamente.");
    }

    /**
     * Undoes a journaled transaction in three steps. Files the transaction created are deleted,
     * then backed-up files are copied back and checked by SHA-256, then state.properties is
     * restored or removed. Each step is idempotent, so replaying it after a partial earlier
     * restore gives the same result.
     */
    private void restoreTransaction(Path profile, Path control, TransactionJournal journal) throws Exception {
        for (String relativePath : journal.newPaths) {
            Path target = resolveManaged(profile, relativePath);
            // A path whose staged copy is still in staging was never moved into place, so a file
            // there now is not this transaction's and is kept.
            if (Files.exists(resolveManaged(control.resolve("staging").resolve(journal.id), relativePath),
                    LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            // After the delete the path must be free. Otherwise the restore reports that it could
            // not remove a partial file.
            Files.deleteIfExists(target);
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new UpdateFailure("No se pudo retirar un archivo parcial: " + relativePath + ".");
            }
        }

        List<BackupEntry> restoreEntries = new ArrayList<>(journal.backupEntries);
        // Entries are restored in descending path order.
        restoreEntries.sort(Comparator.comparing(BackupEntry::path).reversed());
        for (BackupEntry entry : restoreEntries) {
            Path target = resolveManaged(profile, entry.path);
            Path backup = resolveManaged(journal.backupDirectory, entry.path);
            // When no backup copy exists, the file was never moved away. The current file must
            // then still carry its planned hash, which the next check confirms.
            if (Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(target.getParent());
                // The backup is copied rather than moved, so it stays in the backup folder and a
                // replay of the restore can use it again.
                Files.copy(backup, target, StandardCopyOption.REPLACE_EXISTING);
            }
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    || !digest(target, "SHA-256").equalsIgnoreCase(entry.sha256)) {
                throw new UpdateFailure("No se pudo restaurar " + entry.path + ".");
            }
        }

        Path stateTarget = control.resolve("state.properties");
        Path stateBackup = journal.backupDirectory.resolve("_state-before.properties");
        // hadStateBefore says whether state.properties existed before the transaction. If it did,
        // the backed-up copy must still be there and must match its recorded hash when a hash was
        // recorded.
        if (journal.hadStateBefore) {
            if (!Files.isRegularFile(stateBackup, LinkOption.NOFOLLOW_LINKS)) {
                throw new UpdateFailure("Falta el estado anterior necesario para la recuperación.");
            }
            Files.copy(stateBackup, stateTarget, StandardCopyOption.REPLACE_EXISTING);
            if (!journal.stateBeforeSha256.isBlank()
                    && !digest(stateTarget, "SHA-256").equalsIgnoreCase(journal.stateBeforeSha256)) {
                throw new UpdateFailure("El estado anterior no se restauró correctamente.");
            }
        } else {
            // Without an earlier state the new one is removed, so the next read treats the profile
            // as having no managed files.
            Files.deleteIfExists(stateTarget);
        }
    }

    /**
     * Removes the staging folders of every transaction. It must only run after recovery, which
     * relies on them.
     */
    private void cleanStaging(Path profile) {
        deleteTree(profile.resolve(".danmachi-updater").resolve("staging"));
    }

    /**
     * tryLock does not wait. It returns null when another process holds the lock and throws
     * OverlappingFileLockException when this JVM already holds it, for example from a second
     * concurrent call. Both cases close the channel and report that a check is already running.
     */
    private UpdateLock acquireLock(Path profile) throws Exception {
        Path control = profile.resolve(".danmachi-updater");
        Files.createDirectories(control);
        FileChannel channel = FileChannel.open(
                control.resolve("update.lock"),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE
        );
        try {
            FileLock lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                throw new UpdateFailure("Otra comprobación de Danmachi ya está en curso.");
            }
            return new UpdateLock(channel, lock);
        } catch (OverlappingFileLockException overlap) {
            channel.close();
            throw new UpdateFailure("Otra comprobación de Danmachi ya está en curso.");
        }
    }

    /**
     * Buffers the whole body and then enforces maxBytes, so it suits only small responses such as
     * the catalogue and its signature. Both the requested URI and the final URI after redirects
     * must pass validateDownloadUri.
     */
    private byte[] downloadSmall(URI uri, int maxBytes) throws Exception {
        validateDownloadUri(uri);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "SampleLauncher/" + UPDATER_VERSION)
                .GET()
                .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        validateDownloadUri(response.uri());
        if (response.statusCode() != 200) {
            throw new UpdateFailure("El servidor de actualizaciones respondió " + response.statusCode() + ".");
        }
        if (response.body().length > maxBytes) {
            throw new UpdateFailure("La respuesta de actualización es demasiado grande.");
        }
        return response.body();
    }

    /**
     * Streams the response into destination and counts bytes. Each early exit closes the response
     * body so the connection is released.
     */
    private void downloadFile(URI uri, Path destination, long maxBytes, LongConsumer byteProgress) throws Exception {
        validateDownloadUri(uri);
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(3))
                .header("User-Agent", "SampleLauncher/" + UPDATER_VERSION)
                .GET()
                .build();
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        try {
            validateDownloadUri(response.uri());
        } catch (UpdateFailure error) {
            response.body().close();
            throw error;
        }
        if (response.statusCode() != 200) {
            response.body().close();
            throw new UpdateFailure("No se pudo descargar un archivo (HTTP " + response.statusCode() + ").");
        }
        // A Content-Length header, when present, must equal the catalogue size exactly. Example: a
        // catalogue size of 1000 with a header of 999 is refused before any byte is read.
        long advertisedLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        if (advertisedLength >= 0 && advertisedLength != maxBytes) {
            response.body().close();
            throw new UpdateFailure("El tamaño anunciado por el servidor no coincide con el catálogo.");
        }

        long received = 0;
        try (
                InputStream input = new BufferedInputStream(response.body());
                BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(destination))
        ) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                received += read;
                // Stops as soon as the count passes the catalogue size, so a response longer than
                // announced writes at most one buffer past the limit before failing.
                if (received > maxBytes) {
                    throw new UpdateFailure("La descarga supera el tamaño publicado.");
                }
                output.write(buffer, 0, read);
                byteProgress.accept(received);
            }
        }
        // A body that ended early fails here even though nothing exceeded the limit.
        if (received != maxBytes) {
            throw new UpdateFailure("La descarga terminó con un tamaño distinto al publicado.");
        }
    }

    /**
     * The public key is a base64 text resource on the classpath holding an X.509 encoded Ed25519
     * key. A missing resource fails before any signature work.
     */
    private void verifyManifestSignature(byte[] manifestBytes, byte[] signatureBytes) throws Exception {
        byte[] publicKeyBytes;
        try (InputStream publicKeyStream = SecureUpdateEngine.class.getResourceAsStream("/danmachi-public-key.txt")) {
            if (publicKeyStream == null) {
                throw new UpdateFailure("El launcher no contiene la clave oficial de publicaciones.");
            }
            publicKeyBytes = Base64.getDecoder().decode(new String(publicKeyStream.readAllBytes(), StandardCharsets.US_ASCII).trim());
        }
        PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        verifySignature(manifestBytes, signatureBytes, publicKey);
        log.accept("Catálogo oficial verificado.");
    }

    /**
     * Throws UpdateFailure when Ed25519 verification of data with the given key returns false.
     */
    static void verifySignature(byte[] data, byte[] signature, PublicKey publicKey) throws Exception {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(publicKey);
        verifier.update(data);
        if (!verifier.verify(signature)) {
            throw new UpdateFailure("La firma del catálogo de actualizaciones no es válida.");
        }
    }

    /**
     * A null expected platform skips the check. Otherwise both the trimmed Minecraft and Fabric
     * loader versions must equal the catalogue's exactly, as strings.
     */
    private static void verifyPlatform(ExpectedPlatform expectedPlatform, RemoteManifest manifest)
            throws UpdateFailure {
        if (expectedPlatform == null) {
            return;
        }
        if (expectedPlatform.minecraftVersion.equals(manifest.minecraftVersion)
                && expectedPlatform.fabricLoaderVersion.equals(manifest.fabricLoaderVersion)) {
            return;
        }
        throw new UpdateFailure(
                "La instancia usa Minecraft " + expectedPlatform.minecraftVersion
                        + " y Fabric " + expectedPlatform.fabricLoaderVersion
                        + ", pero Danmachi requiere Minecraft " + manifest.minecraftVersion
                        + " y Fabric " + manifest.fabricLoaderVersion
                        + ". Vuelve a importar el paquete oficial."
        );
    }

    /**
     * Takes the leading x.y.z of the installed release and compares it with the catalogue's
     * modVersion. Example: release "2.1.0-beta" gives 2.1.0, and catalogue 2.0.5 compares greater,
     * so the update is refused. Release "none" has no leading number, which skips the check.
     */
    private static void rejectDowngrade(ManagedState previous, RemoteManifest manifest) throws UpdateFailure {
        String current = leadingSemVer(previous.release);
        if (!current.isBlank() && compareVersions(current, manifest.modVersion) > 0) {
            throw new UpdateFailure("El catálogo publicado intentaría instalar una versión anterior del cliente.");
        }
    }

    /**
     * Normalizes the profile path and requires a real directory. It creates mods and the control
     * folder when missing, refuses them when they exist as something else, and checks that mods is
     * writable. Both folders are also checked for symbolic links along the way.
     */
    static Path prepareProfile(Path profilePath) throws Exception {
        if (profilePath == null) {
            throw new UpdateFailure("No hay una instancia Danmachi vinculada.");
        }
        Path normalized = profilePath.toAbsolutePath().normalize();
        if (!Files.isDirectory(normalized, LinkOption.NOFOLLOW_LINKS)) {
            throw new UpdateFailure("La carpeta vinculada de la instancia ya no existe.");
        }
        if (Files.isSymbolicLink(normalized)) {
            throw new UpdateFailure("La carpeta de la instancia no puede ser un enlace simbólico.");
        }
        Path mods = normalized.resolve("mods");
        if (Files.exists(mods, LinkOption.NOFOLLOW_LINKS)
                && !Files.isDirectory(mods, LinkOption.NOFOLLOW_LINKS)) {
            throw new UpdateFailure("La ruta mods no es una carpeta válida.");
        }
        Files.createDirectories(mods);
        if (!Files.isWritable(mods)) {
            throw new UpdateFailure("No se puede escribir en la carpeta mods.");
        }
        ensureNoSymbolicLinks(normalized, mods);
        Path control = normalized.resolve(".danmachi-updater");
        if (Files.exists(control, LinkOption.NOFOLLOW_LINKS)
                && !Files.isDirectory(control, LinkOption.NOFOLLOW_LINKS)) {
            throw new UpdateFailure("La carpeta de control del actualizador no es válida.");
        }
        Files.createDirectories(control);
        ensureNoSymbolicLinks(normalized, control);
        return normalized;
    }

    /**
     * Example: "mods/a.jar" becomes the profile's absolute path plus mods and a.jar, with the
     * platform separator. The startsWith check after normalization guarantees the result stays
     * under the profile even if validation were bypassed.
     */
    static Path resolveManaged(Path profile, String relativePath) throws UpdateFailure {
        validateRelativePath(relativePath);
        Path root = profile.toAbsolutePath().normalize();
        Path target = root.resolve(relativePath.replace('/', File.separatorChar)).normalize();
        if (!target.startsWith(root)) {
            throw new UpdateFailure("Ruta fuera de la instancia: " + relativePath + ".");
        }
        return target;
    }

    /**
     * Walks each path component from the profile root down to the target and refuses the first one
     * that is a symbolic link. Example: mods/sub/x.jar checks mods, then mods/sub, then
     * mods/sub/x.jar. Components that do not exist yet are skipped.
     */
    static void ensureNoSymbolicLinks(Path profile, Path target) throws IOException, UpdateFailure {
        Path root = profile.toAbsolutePath().normalize();
        Path normalized = target.toAbsolutePath().normalize();
        if (!normalized.startsWith(root)) {
            throw new UpdateFailure("Ruta fuera de la instancia.");
        }
        Path cursor = root;
        for (Path segment : root.relativize(normalized)) {
            cursor = cursor.resolve(segment);
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(cursor)) {
                throw new UpdateFailure("Se rechazó un enlace simbólico dentro de la instancia.");
            }
        }
    }

    /**
     * A managed path must be relative, start with "mods/", end in ".jar" in any case, and contain
     * no colon, no "..", no doubled slash and no leading slash or backslash. Example:
     * "mods/../x.jar" and "C:mods/x.jar" are both refused.
     */
    static void validateRelativePath(String relativePath) throws UpdateFailure {
        if (relativePath == null || relativePath.isBlank()
                || relativePath.startsWith("/") || relativePath.startsWith("\\")
                || relativePath.contains(":") || relativePath.contains("..")
                || relativePath.contains("//")
                || !relativePath.startsWith("mods/")
                || !relativePath.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new UpdateFailure("Ruta gestionada no válida: " + relativePath + ".");
        }
    }

    /**
     * Besides scheme and host, user info, a fragment or any explicit port is refused, even one
     * equal to the https default.
     */
    static void validateDownloadUri(URI uri) throws UpdateFailure {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !DOWNLOAD_HOSTS.contains(host)) {
            throw new UpdateFailure("Origen de descarga no autorizado.");
        }
        if (uri.getUserInfo() != null || uri.getFragment() != null || uri.getPort() != -1) {
            throw new UpdateFailure("URL de descarga no válida.");
        }
    }

    /**
     * Size is compared before hashing, so a file of the wrong size is rejected without being read.
     */
    static boolean matches(Path file, ManagedFile expected) throws Exception {
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                && Files.size(file) == expected.size
                && digest(file, expected.algorithm).equalsIgnoreCase(expected.hash);
    }

    /**
     * Streams the file through the named algorithm in 64 KiB blocks and returns lowercase hex.
     * Callers compare results with equalsIgnoreCase.
     */
    static String digest(Path file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    static String digest(byte[] bytes, String algorithm) throws Exception {
        return toHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    /**
     * Turns an absolute path under the profile into the slash-separated form used in catalogues
     * and state, validating it on the way. Example: a DanmachiClient-x.jar directly in mods
     * becomes "mods/DanmachiClient-x.jar".
     */
    private static String toManagedRelative(Path profile, Path target) throws UpdateFailure {
        String relative = profile.toAbsolutePath().normalize()
                .relativize(target.toAbsolutePath().normalize())
                .toString()
                .replace(File.separatorChar, '/');
        validateRelativePath(relative);
        return relative;
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff keeps negative bytes positive, so -1
     * becomes "ff".
     */
    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte current : value) {
            builder.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return builder.toString();
    }

    /**
     * Accepts 1 to 64 characters drawn from letters, digits, dot, underscore, plus and hyphen.
     * null or anything else throws and names the field.
     */
    private static String safeToken(String value, String fieldName) throws UpdateFailure {
        if (value == null || !value.matches("[0-9A-Za-z._+\\-]{1,64}")) {
            throw new UpdateFailure("Valor no válido para " + fieldName + ".");
        }
        return value;
    }

    /**
     * Maps download progress into 40 to 75 percent. Example: 50 of 200 bytes gives 40 + 1750 / 200
     * = 48. A zero total reports 75 directly.
     */
    private static int downloadPercent(long completed, long total) {
        if (total <= 0) {
            return 75;
        }
        return 40 + (int) Math.min(35, completed * 35 / total);
    }

    /**
     * Maps commit progress into 75 to 90 percent. Example: 1 of 3 moves gives 75 + 15 / 3 = 80.
     */
    private static int applyPercent(int committed, int total) {
        return 75 + (int) Math.min(15, committed * 15L / Math.max(1, total));
    }

    /**
     * Clamps to 0..100 before forwarding, so callers may pass out-of-range values.
     */
    private void emit(int percent, String message) {
        progress.accept(new UpdateProgress(Math.max(0, Math.min(100, percent)), message));
    }

    /**
     * Example: 120586240 bytes is formatted as "115.0 MiB".
     */
    private static String humanBytes(long bytes) {
        return String.format(Locale.ROOT, "%.1f MiB", bytes / 1_048_576.0d);
    }

    /**
     * Returns the first three dot-separated numbers at the start, or "" when the value is null or
     * does not start with them. Example: "1.4.2+build" gives "1.4.2".
     */
    private static String leadingSemVer(String value) {
        if (value == null) {
            return "";
        }
        Matcher matcher = Pattern.compile("^(\\d+\\.\\d+\\.\\d+)").matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Compares part by part as numbers, treating missing parts as 0. Example: "1.0.2" against
     * "1.0.10" compares 2 with 10 and returns negative, while "1.0" and "1.0.0" are equal.
     */
    static int compareVersions(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            int leftValue = index < leftParts.length ? numericPrefix(leftParts[index]) : 0;
            int rightValue = index < rightParts.length ? numericPrefix(rightParts[index]) : 0;
            int comparison = Integer.compare(leftValue, rightValue);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    /**
     * Uses the leading digits of a part and 0 when there are none. Example: "12rc" gives 12 and
     * "rc1" gives 0.
     */
    private static int numericPrefix(String value) {
        String digits = value.replaceFirst("^([0-9]+).*$", "$1");
        return digits.matches("[0-9]+") ? Integer.parseInt(digits) : 0;
    }

    /**
     * Tries an atomic replace first. Where the file system cannot do that, it falls back to a
     * plain move that still replaces the target.
     */
    private static void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(
                    source,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes deepest entries first by sorting paths in reverse, so directories are empty when
     * their turn comes. Failures are ignored, so entries that cannot be deleted stay behind
     * without an error.
     */
    private static void deleteTree(Path directory) {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Trims both versions and turns null into "", so verifyPlatform can compare without null
     * checks.
     */
    record ExpectedPlatform(String minecraftVersion, String fabricLoaderVersion) {
        ExpectedPlatform {
            minecraftVersion = minecraftVersion == null ? "" : minecraftVersion.trim();
            fabricLoaderVersion = fabricLoaderVersion == null ? "" : fabricLoaderVersion.trim();
        }
    }

    record UpdateProgress(int percent, String message) {
    }

    /**
     * backupDirectory is null when nothing changed. changedFiles counts downloads plus retired
     * files.
     */
    record UpdateResult(
            String modVersion,
            String release,
            String minecraftVersion,
            String fabricLoaderVersion,
            int changedFiles,
            boolean verified,
            Path backupDirectory
    ) {
    }

    /**
     * pendingFiles is the number of downloads plus retired files the plan found, without anything
     * being changed.
     */
    record InspectionResult(
            String modVersion,
            String release,
            String minecraftVersion,
            String fabricLoaderVersion,
            int pendingFiles
    ) {
    }

    /**
     * One catalogue entry. path is validated and slash-separated, size is the exact byte count,
     * algorithm is SHA-256 or SHA-512 and hash is lowercase hex.
     */
    record ManagedFile(
            String path,
            String displayName,
            String role,
            URI uri,
            long size,
            String algorithm,
            String hash
    ) {
    }

    /**
     * Parsed catalogue; the file list is copied into an unmodifiable list in the constructor.
     */
    static final class RemoteManifest {
        final String release;
        final String modVersion;
        final String minecraftVersion;
        final String fabricLoaderVersion;
        final String minUpdaterVersion;
        final List<ManagedFile> files;

        RemoteManifest(
                String release,
                String modVersion,
                String minecraftVersion,
                String fabricLoaderVersion,
                String minUpdaterVersion,
                List<ManagedFile> files
        ) {
            this.release = release;
            this.modVersion = modVersion;
            this.minecraftVersion = minecraftVersion;
            this.fabricLoaderVersion = fabricLoaderVersion;
            this.minUpdaterVersion = minUpdaterVersion;
            this.files = List.copyOf(files);
        }

        /**
         * Requires schema "1", five token fields and between 1 and 64 files. Each file needs a
         * unique valid path, a name, a token role, an allowed https URL, a size from 1 byte to 256
         * MiB, and a SHA-256 or SHA-512 hash of the matching length: 64 hex characters for SHA-256
         * and 128 for SHA-512. Any violation throws before a manifest is built.
         */
        static RemoteManifest parse(byte[] bytes) throws Exception {
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(bytes));
            if (!"1".equals(required(properties, "manifest.schema"))) {
                throw new UpdateFailure("Versión de catálogo no compatible.");
            }
            String release = safeToken(required(properties, "manifest.release"), "release");
            String modVersion = safeToken(required(properties, "manifest.modVersion"), "modVersion");
            String minecraftVersion = safeToken(required(properties, "manifest.minecraftVersion"), "minecraftVersion");
            String fabricLoaderVersion = safeToken(required(properties, "manifest.fabricLoaderVersion"), "fabricLoaderVersion");
            String minUpdaterVersion = safeToken(required(properties, "manifest.minUpdaterVersion"), "minUpdaterVersion");
            int count;
            try {
                count = Integer.parseInt(required(properties, "file.count"));
            } catch (NumberFormatException error) {
                throw new UpdateFailure("Número de archivos no válido.");
            }
            if (count < 1 || count > 64) {
                throw new UpdateFailure("Cantidad de archivos fuera de límites.");
            }

            List<ManagedFile> files = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            for (int index = 0; index < count; index++) {
                String prefix = "file." + index + ".";
                // Backslashes become slashes before validation, so a path written with either
                // separator is stored the same way.
                String path = required(properties, prefix + "path").replace('\\', '/');
                validateRelativePath(path);
                if (!paths.add(path)) {
                    throw new UpdateFailure("Ruta duplicada en el catálogo: " + path + ".");
                }
                String displayName = required(properties, prefix + "name");
                String role = safeToken(required(properties, prefix + "role"), "role");
                URI uri = URI.create(required(properties, prefix + "url"));
                validateDownloadUri(uri);
                long size;
                try {
                    size = Long.parseLong(required(properties, prefix + "size"));
                } catch (NumberFormatException error) {
                    throw new UpdateFailure("Tamaño no válido para " + path + ".");
                }
                if (size < 1 || size > 256L * 1024L * 1024L) {
                    throw new UpdateFailure("Tamaño fuera de límites para " + path + ".");
                }
                // The algorithm name is upper-cased and the hash lower-cased, so later comparisons
                // and MessageDigest lookups see one spelling.
                String algorithm = required(properties, prefix + "hashAlgorithm").toUpperCase(Locale.ROOT);
                if (!algorithm.equals("SHA-256") && !algorithm.equals("SHA-512")) {
                    throw new UpdateFailure("Algoritmo de hash no admitido: " + algorithm + ".");
                }
                String expectedHash = required(properties, prefix + "hash").toLowerCase(Locale.ROOT);
                if (!expectedHash.matches("[0-9a-f]{" + (algorithm.equals("SHA-256") ? 64 : 128) + "}")) {
                    throw new UpdateFailure("Hash no válido para " + path + ".");
                }
                files.add(new ManagedFile(path, displayName, role, uri, size, algorithm, expectedHash));
            }
            return new RemoteManifest(
                    release,
                    modVersion,
                    minecraftVersion,
                    fabricLoaderVersion,
                    minUpdaterVersion,
                    files
            );
        }

        /**
         * Used by createPlan to tell retained paths from retired ones.
         */
        Set<String> pathSet() {
            Set<String> result = new HashSet<>();
            files.forEach(file -> result.add(file.path));
            return result;
        }

        /**
         * A missing or blank value throws and names the key. Returned values are trimmed.
         */
        private static String required(Properties properties, String key) throws UpdateFailure {
            String value = properties.getProperty(key);
            if (value == null || value.isBlank()) {
                throw new UpdateFailure("Falta el campo obligatorio " + key + ".");
            }
            return value.trim();
        }
    }

    record StateFile(String path, String algorithm, String hash) {
    }

    /**
     * Record of what the last successful run installed, kept in state.properties in the control
     * folder. It is the only proof createPlan accepts that a file in mods belongs to the updater.
     */
    static final class ManagedState {
        final String release;
        final List<StateFile> files;

        ManagedState(String release, List<StateFile> files) {
            this.release = release;
            this.files = List.copyOf(files);
        }

        /**
         * A missing file reads as release "none" with no files. A present file must have 0 to 64
         * entries, each with a unique valid path and a SHA-256 or SHA-512 algorithm with a 64 or
         * 128 character hex hash, otherwise the state counts as damaged. A missing release reads
         * as "unknown".
         */
        static ManagedState read(Path profile) throws Exception {
            Path state = profile.resolve(".danmachi-updater").resolve("state.properties");
            if (!Files.isRegularFile(state, LinkOption.NOFOLLOW_LINKS)) {
                return new ManagedState("none", List.of());
            }
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(state)) {
                properties.load(input);
            }
            int count;
            try {
                count = Integer.parseInt(properties.getProperty("file.count", "0"));
            } catch (NumberFormatException error) {
                throw new UpdateFailure("El estado local del actualizador está dañado.");
            }
            if (count < 0 || count > 64) {
                throw new UpdateFailure("El estado local contiene una cantidad de archivos no válida.");
            }
            List<StateFile> result = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            for (int index = 0; index < count; index++) {
                String prefix = "file." + index + ".";
                String path = properties.getProperty(prefix + "path", "").replace('\\', '/');
                validateRelativePath(path);
                if (!paths.add(path)) {
                    throw new UpdateFailure("El estado local contiene una ruta duplicada.");
                }
                String algorithm = properties.getProperty(prefix + "hashAlgorithm", "").toUpperCase(Locale.ROOT);
                String hash = properties.getProperty(prefix + "hash", "").toLowerCase(Locale.ROOT);
                // The hash length is not tied to the algorithm here, unlike in the catalogue
                // parser.
                if (!("SHA-256".equals(algorithm) || "SHA-512".equals(algorithm))
                        || !hash.matches("[0-9a-f]{64}|[0-9a-f]{128}")) {
                    throw new UpdateFailure("El estado local contiene un hash no válido.");
                }
                result.add(new StateFile(path, algorithm, hash));
            }
            return new ManagedState(properties.getProperty("release", "unknown"), result);
        }

        /**
         * Builds the state to write after a successful commit: the catalogue's release and each
         * file's path, algorithm and hash.
         */
        static ManagedState from(RemoteManifest manifest) {
            return new ManagedState(
                    manifest.release,
                    manifest.files.stream()
                            .map(file -> new StateFile(file.path, file.algorithm, file.hash))
                            .toList()
            );
        }

        /**
         * Keeps insertion order. A later duplicate path would overwrite an earlier one, though
         * read refuses duplicates.
         */
        Map<String, StateFile> byPath() {
            LinkedHashMap<String, StateFile> result = new LinkedHashMap<>();
            files.forEach(file -> result.put(file.path, file));
            return result;
        }

        /**
         * Writes a .tmp sibling and moves it over state.properties, so readers see either the old
         * or the new file in full. updatedAtUtc is written but read does not use it.
         */
        void write(Path profile) throws Exception {
            Path control = profile.resolve(".danmachi-updater");
            Files.createDirectories(control);
            Path temporary = control.resolve("state.properties.tmp");
            Path target = control.resolve("state.properties");
            Properties properties = new Properties();
            properties.setProperty("schema", "1");
            properties.setProperty("release", release);
            properties.setProperty("updatedAtUtc", Instant.now().toString());
            properties.setProperty("file.count", Integer.toString(files.size()));
            for (int index = 0; index < files.size(); index++) {
                StateFile file = files.get(index);
                String prefix = "file." + index + ".";
                properties.setProperty(prefix + "path", file.path);
                properties.setProperty(prefix + "hashAlgorithm", file.algorithm);
                properties.setProperty(prefix + "hash", file.hash);
            }
            try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                properties.store(output, "Danmachi Updater - archivos gestionados");
            }
            atomicMove(temporary, target);
        }
    }

    /**
     * A file that existed before the transaction, with its SHA-256 at planning time.
     */
    private record BackupEntry(String path, String sha256) {
    }

    /**
     * Output of createPlan. backupEntries and newPaths together cover every download path, and
     * backupEntries also covers every stale file.
     */
    private record ChangePlan(
            List<ManagedFile> downloads,
            List<StateFile> stale,
            List<BackupEntry> backupEntries,
            List<String> newPaths,
            long downloadBytes,
            long backupBytes
    ) {
        /**
         * Counts files to install plus files to retire. backup and new-path entries are not
         * counted separately.
         */
        int changes() {
            return downloads.size() + stale.size();
        }
    }

    /**
     * On-disk record of one transaction, stored in transaction.properties in the control folder.
     * Status moves from prepared to applying, then to completed or rolling-back and rolled-back,
     * or to recovered on a later run. Instances are immutable; a status change creates a copy.
     */
    private static final class TransactionJournal {
        private final String id;
        private final String status;
        private final Path backupDirectory;
        private final boolean hadStateBefore;
        private final String stateBeforeSha256;
        private final List<BackupEntry> backupEntries;
        private final List<String> newPaths;

        private TransactionJournal(
                String id,
                String status,
                Path backupDirectory,
                boolean hadStateBefore,
                String stateBeforeSha256,
                List<BackupEntry> backupEntries,
                List<String> newPaths
        ) {
            this.id = id;
            this.status = status;
            // Stored normalized and absolute, so the startsWith check in read compares like with
            // like.
            this.backupDirectory = backupDirectory.toAbsolutePath().normalize();
            this.hadStateBefore = hadStateBefore;
            this.stateBeforeSha256 = stateBeforeSha256;
            this.backupEntries = List.copyOf(backupEntries);
            this.newPaths = List.copyOf(newPaths);
        }

        /**
         * Copies every field except the status, so all journal writes of one transaction record
         * the same paths and hashes.
         */
        TransactionJournal withStatus(String newStatus) {
            return new TransactionJournal(
                    id,
                    newStatus,
                    backupDirectory,
                    hadStateBefore,
                    stateBeforeSha256,
                    backupEntries,
                    newPaths
            );
        }

        /**
         * Writes every field with indexed backup and new-path keys, then replaces the journal
         * through a .tmp sibling and a move, so recovery never reads a half-written journal.
         */
        void write(Path control) throws Exception {
            Properties properties = new Properties();
            properties.setProperty("schema", "1");
            properties.setProperty("id", id);
            properties.setProperty("status", status);
            properties.setProperty("backupDirectory", backupDirectory.toString());
            properties.setProperty("hadStateBefore", Boolean.toString(hadStateBefore));
            properties.setProperty("stateBeforeSha256", stateBeforeSha256);
            properties.setProperty("backup.count", Integer.toString(backupEntries.size()));
            for (int index = 0; index < backupEntries.size(); index++) {
                BackupEntry entry = backupEntries.get(index);
                properties.setProperty("backup." + index + ".path", entry.path);
                properties.setProperty("backup." + index + ".sha256", entry.sha256);
            }
            properties.setProperty("new.count", Integer.toString(newPaths.size()));
            for (int index = 0; index < newPaths.size(); index++) {
                properties.setProperty("new." + index + ".path", newPaths.get(index));
            }
            Path temporary = control.resolve("transaction.properties.tmp");
            Path target = control.resolve("transaction.properties");
            try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                properties.store(output, "Sample Launcher - journal transaccional");
            }
            atomicMove(temporary, target);
        }

        /**
         * Requires schema "1", a backup folder inside the control folder's backups directory, 0 to
         * 64 entries of each kind, valid managed paths and 64 lowercase hex SHA-256 values. A
         * missing id or status reads as "unknown", and an unknown status makes recovery restore.
         */
        static TransactionJournal read(Path control) throws Exception {
            Path file = control.resolve("transaction.properties");
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(file)) {
                properties.load(input);
            }
            if (!"1".equals(properties.getProperty("schema"))) {
                throw new UpdateFailure("El journal de recuperación tiene un esquema no válido.");
            }
            Path backupsRoot = control.resolve("backups").toAbsolutePath().normalize();
            Path backupDirectory = Path.of(properties.getProperty("backupDirectory", ""))
                    .toAbsolutePath()
                    .normalize();
            if (!backupDirectory.startsWith(backupsRoot)) {
                throw new UpdateFailure("El journal contiene una ruta de backup no válida.");
            }

            int backupCount = parseCount(properties, "backup.count");
            int newCount = parseCount(properties, "new.count");
            List<BackupEntry> backupEntries = new ArrayList<>();
            for (int index = 0; index < backupCount; index++) {
                String path = properties.getProperty("backup." + index + ".path", "");
                validateRelativePath(path);
                String sha256 = properties.getProperty("backup." + index + ".sha256", "");
                if (!sha256.matches("[0-9a-f]{64}")) {
                    throw new UpdateFailure("El journal contiene un hash no válido.");
                }
                backupEntries.add(new BackupEntry(path, sha256));
            }
            List<String> newPaths = new ArrayList<>();
            for (int index = 0; index < newCount; index++) {
                String path = properties.getProperty("new." + index + ".path", "");
                validateRelativePath(path);
                newPaths.add(path);
            }
            return new TransactionJournal(
                    properties.getProperty("id", "unknown"),
                    properties.getProperty("status", "unknown"),
                    backupDirectory,
                    Boolean.parseBoolean(properties.getProperty("hadStateBefore", "false")),
                    properties.getProperty("stateBeforeSha256", ""),
                    backupEntries,
                    newPaths
            );
        }

        /**
         * A missing key counts as 0. Values outside 0..64 are routed into the same
         * NumberFormatException handler as unparsable text and reported as UpdateFailure.
         */
        private static int parseCount(Properties properties, String key) throws UpdateFailure {
            try {
                int value = Integer.parseInt(properties.getProperty(key, "0"));
                if (value < 0 || value > 64) {
                    throw new NumberFormatException();
                }
                return value;
            } catch (NumberFormatException error) {
                throw new UpdateFailure("El journal contiene una cantidad no válida.");
            }
        }
    }

    /**
     * Releases the lock and then closes the channel. The finally block closes the channel even
     * when the release throws.
     */
    private record UpdateLock(FileChannel channel, FileLock lock) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            try {
                lock.close();
            } finally {
                channel.close();
            }
        }
    }

    /**
     * Checked exception whose message is meant for the user. The two-argument form keeps the
     * underlying cause.
     */
    static final class UpdateFailure extends Exception {
        UpdateFailure(String message) {
            super(message);
        }

        UpdateFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
