/*
 * Downloads, verifies and installs a pinned build of the Prism engine, builds an isolated
 * Minecraft instance for it, and starts that instance. Every path lives under one data root. The
 * pinned build is unpacked under engine/<version> and checked by size and SHA-256, and the
 * engine's own data and instances live under prism-data. The usual order is ensureEngine, then
 * ensureInstance, then launch; launch calls ensureEngine again, so the executable is re-hashed
 * before every start. Marker property files written at install time are what later checks compare
 * against. New trees are built in randomly named staging folders and then moved into place, and
 * single files go through atomicWrite, so a failure leaves the old state in place.
 */
package es.valneno.danmachi.updater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Motor de juego privado de ValneNo basado en una copia oficial y sin renombrar de Prism
 * Launcher. El motor, sus datos y las instancias quedan reunidos bajo el directorio de datos del
 * propio launcher.
 */
final class ManagedPrismEngine {

    /**
     * Shared start of every instance id; instanceId appends the profile generation and both
     * versions to it.
     */
    private static final String INSTANCE_PREFIX = "valneno-danmachi";
    /**
     * Properties file written into each instance root; validateExistingInstance and
     * readManagedInstance both require it to match before an instance is used.
     */
    private static final String INSTANCE_MARKER = ".valneno-managed-instance.properties";
    /**
     * Properties file inside an installed engine folder; isValidEngine compares its version and
     * archive hash with the pinned distribution.
     */
    private static final String ENGINE_MARKER = ".valneno-engine.properties";
    /**
     * Classpath resource holding the engine.* keys read by EngineDistribution.parse.
     */
    private static final String ENGINE_RESOURCE = "/managed-prism.properties";
    private static final String PROFILE_TEMPLATE_RESOURCE = "/valneno-profile-template.zip";
    /**
     * Part of every instance id. Raising it gives new instances a new folder name instead of
     * reusing a folder built from an older template.
     */
    private static final int PROFILE_GENERATION = 2;
    /**
     * Cap on the total bytes written by one extractArchive call, counted across all entries: 512
     * MiB.
     */
    private static final long MAX_EXTRACTED_BYTES = 512L * 1024L * 1024L;
    /**
     * Cap on the number of entries extractArchive accepts, directory entries included.
     */
    private static final int MAX_ZIP_ENTRIES = 2_048;
    /**
     * Used both as the per-entry cap and as the cap on all template bytes together, so 16 MiB
     * bounds the whole template.
     */
    private static final long MAX_PROFILE_TEMPLATE_BYTES = 16L * 1024L * 1024L;
    private static final int MAX_PROFILE_TEMPLATE_ENTRIES = 512;

    /**
     * Backup folder suffix, with digits for year, month, day, hour, minute and second in UTC. A
     * random suffix is added after it, so two backups in the same second still get distinct names.
     */
    private static final DateTimeFormatter BACKUP_TIME =
            DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /**
     * Absolute and normalized at construction, so the startsWith checks in ensureInside and
     * deleteControlledTree compare like with like.
     */
    private final Path root;
    private final EngineDistribution distribution;
    private final Consumer<String> log;
    private final Consumer<ManagedProgress> progress;
    /**
     * Injected so that tests can supply the archive bytes; createDefault supplies the HTTPS
     * implementation.
     */
    private final ArchiveDownloader archiveDownloader;

    ManagedPrismEngine(
            Path root,
            EngineDistribution distribution,
            Consumer<String> log,
            Consumer<ManagedProgress> progress,
            ArchiveDownloader archiveDownloader) {
        this.root = Objects.requireNonNull(root).toAbsolutePath().normalize();
        this.distribution = Objects.requireNonNull(distribution);
        this.log = Objects.requireNonNull(log);
        this.progress = Objects.requireNonNull(progress);
        this.archiveDownloader = Objects.requireNonNull(archiveDownloader);
    }

    /**
     * Builds an engine rooted at defaultRoot. Its downloader refuses any URI that is not a GitHub
     * release path of the Prism project before any request is sent. It then checks the final
     * redirect host, the announced length and the streamed length against the pinned size.
     */
    static ManagedPrismEngine createDefault(Consumer<String> log, Consumer<ManagedProgress> progress)
            throws Exception {
        EngineDistribution distribution = EngineDistribution.loadResource();
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // Writes only to the given target, and CREATE_NEW makes it fail if that file already
        // exists. The SHA-256 is checked later by ensureEngine, not here.
        ArchiveDownloader downloader = (dist, target, onBytes) -> {
            validateOfficialUri(dist.uri());
            HttpRequest request = HttpRequest.newBuilder(dist.uri())
                    .timeout(Duration.ofMinutes(5))
                    .header("User-Agent", "ValneNo-Launcher")
                    .GET()
                    .build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            // A non-200 status is not followed by a body read, but the body is still closed so the
            // connection is released.
            if (response.statusCode() != 200) {
                response.body().close();
                throw new ManagedEngineException(
                        "La descarga oficial de Prism respondió HTTP " + response.statusCode() + ".");
            }
            try {
                // response.uri() is the URI after any redirects. Only the github.com and
                // release-assets hosts are accepted for the bytes themselves.
                validateOfficialRedirect(response.uri());
            } catch (ManagedEngineException error) {
                response.body().close();
                throw error;
            }
            // A missing Content-Length yields -1 and skips this check. The running byte count
            // below still enforces the exact size.
            long announced = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (announced >= 0 && announced != dist.size()) {
                response.body().close();
                throw new ManagedEngineException(
                        "El tamaño anunciado de Prism no coincide con la publicación aprobada.");
            }
            long total = 0;
            try (InputStream input = new BufferedInputStream(response.body());
                    BufferedOutputStream output =
                            new BufferedOutputStream(Files.newOutputStream(
                                    target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    // Aborting as soon as the count passes the pinned size bounds disk use even
                    // when the server sends no length header. The partial file is deleted by
                    // ensureEngine's finally block.
                    if (total > dist.size()) {
                        throw new ManagedEngineException("La descarga de Prism superó el tamaño esperado.");
                    }
                    output.write(buffer, 0, read);
                    onBytes.accept(total);
                }
            }
            // Catches a stream that ends early. Too many bytes were already rejected inside the
            // loop, so after this both directions are covered.
            if (total != dist.size()) {
                throw new ManagedEngineException("La descarga de Prism quedó incompleta.");
            }
        };
        return new ManagedPrismEngine(defaultRoot(), distribution, log, progress, downloader);
    }

    /**
     * Lookup order is the valneno.launcher.dataDir system property, then
     * %LOCALAPPDATA%\DiverCraft, then ~/.valneno.
     */
    static Path defaultRoot() {
        // A blank or whitespace-only property counts as unset. A relative override is made
        // absolute against the current working directory.
        String override = System.getProperty("valneno.launcher.dataDir", "").trim();
        if (!override.isBlank()) {
            return Path.of(override).toAbsolutePath().normalize();
        }
        String localAppData = System.getenv("LOCALAPPDATA");
        Path base = localAppData == null || localAppData.isBlank()
                ? Path.of(System.getProperty("user.home"), ".valneno")
                : Path.of(localAppData, "ValneNo");
        return base.toAbsolutePath().normalize();
    }

    EngineDistribution distribution() {
        return distribution;
    }

    Path root() {
        return root;
    }

    /**
     * Passed to the engine as --dir, so its config file and instances folder sit here rather than
     * in the engine's default location.
     */
    Path dataRoot() {
        return root.resolve("prism-data").normalize();
    }

    /**
     * Returns the executable path inside engine/<version>. If the current folder already passes
     * isValidEngine, nothing is downloaded. Otherwise the flow is: download to a temporary zip,
     * verify it, extract into staging, verify the executable, write the marker, move any old
     * folder into engine-backups, then move staging into place. The folder is checked once more
     * after the move.
     */
    Path ensureEngine() throws Exception {
        Files.createDirectories(root);
        rejectLink(root, "la carpeta administrada de ValneNo");
        Path parent = root.resolve("engine");
        Files.createDirectories(parent);
        // The version string has passed requireToken, but ensureInside also blocks values such as
        // ".." that would resolve onto or above engine/.
        Path target = parent.resolve(distribution.version()).normalize();
        ensureInside(parent, target);
        if (isValidEngine(target)) {
            emit(35, "Motor de juego verificado.");
            return target.resolve(distribution.executable());
        }

        emit(5, "Descargando el motor de juego…");
        // Both the temporary zip and the staging folder get random suffixes, so two runs at once
        // never share files. The finally block removes whatever is left of either.
        Path archive = parent.resolve(".download-" + distribution.version() + "-"
                + UUID.randomUUID().toString().replace("-", "") + ".zip");
        Path staging = parent.resolve(".install-" + distribution.version() + "-"
                + UUID.randomUUID().toString().replace("-", ""));
        try {
            // Maps bytes onto 5 to 25 percent. For example, 50 MB of a 100 MB archive gives 5 + 10
            // = 15. Math.max guards a zero divisor, though the record already forbids a size below
            // 1.
            archiveDownloader.download(
                    distribution,
                    archive,
                    bytes -> emit(
                            5 + (int) Math.min(20, bytes * 20 / Math.max(1, distribution.size())),
                            "Descargando el motor de juego…"));
            verifyFile(
                    archive,
                    distribution.size(),
                    distribution.sha256(),
                    "el paquete oficial de Prism");
            emit(26, "Verificando e instalando el motor de juego…");
            Files.createDirectory(staging);
            extractArchive(archive, staging);
            verifyFile(
                    staging.resolve(distribution.executable()),
                    distribution.executableSize(),
                    distribution.executableSha256(),
                    "el ejecutable de Prism");
            // The zip format does not carry POSIX permissions through ZipInputStream, so the
            // execute bit is set by hand. The boolean result is not checked.
            staging.resolve(distribution.executable()).toFile().setExecutable(true);
            // The marker is written last inside staging, so a folder that stopped partway has no
            // marker and fails isValidEngine on the next run.
            writeEngineMarker(staging);

            // Any folder already at the target failed isValidEngine. It is moved aside rather than
            // deleted so a working copy can be recovered, and this also frees the name for the
            // staging move.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                Path backups = root.resolve("engine-backups");
                Files.createDirectories(backups);
                Path backup = backups.resolve(distribution.version()
                        + "-" + BACKUP_TIME.format(Instant.now())
                        + "-" + UUID.randomUUID().toString().substring(0, 8));
                move(target, backup);
                log.accept("Se conservó una instalación anterior del motor para recuperación.");
            }
            move(staging, target);
            // Re-runs the marker and executable checks on the final path, because the move may
            // have fallen back to a non-atomic copy.
            if (!isValidEngine(target)) {
                throw new ManagedEngineException("El motor instalado no superó la verificación final.");
            }
            writeThirdPartyNotice();
            emit(35, "Motor de juego instalado y verificado.");
            return target.resolve(distribution.executable());
        } finally {
            // Runs on success as well. After a successful move the staging path no longer exists,
            // so deleteControlledTree returns without deleting anything.
            Files.deleteIfExists(archive);
            deleteInstallStaging(staging, parent);
        }
    }

    /**
     * Copies the given launcher jar to gate/ValneNoLauncher-<version>.jar and returns that path,
     * which is later written into each instance's pre-launch command. If the file for that version
     * already exists, it is reused only when its SHA-256 equals the source's and is never
     * overwritten. A new copy is hashed again before it is moved into place.
     */
    Path installGateJar(Path source, String launcherVersion) throws Exception {
        Path safeSource = Objects.requireNonNull(source).toAbsolutePath().normalize();
        // Both checks use no-follow semantics, so a symbolic link to a jar is rejected instead of
        // being copied.
        if (!Files.isRegularFile(safeSource, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(safeSource)) {
            throw new ManagedEngineException("No se pudo localizar el componente de actualización del launcher.");
        }
        String version = safeToken(launcherVersion, "versión del launcher");
        Path dir = root.resolve("gate");
        Files.createDirectories(dir);
        Path target = dir.resolve("ValneNoLauncher-" + version + ".jar");
        String expected = sha256(safeSource);
        if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            if (!expected.equals(sha256(target))) {
                throw new ManagedEngineException(
                        "La copia local del actualizador no coincide con esta versión.");
            }
            return target;
        }
        // The copy goes to a randomly named temp file first, so the versioned name only ever
        // appears with verified contents.
        Path temp = dir.resolve(".gate-" + UUID.randomUUID().toString().replace("-", "") + ".tmp");
        Files.copy(safeSource, temp, StandardCopyOption.COPY_ATTRIBUTES);
        if (!expected.equals(sha256(temp))) {
            Files.deleteIfExists(temp);
            throw new ManagedEngineException("No se pudo verificar la copia local del actualizador.");
        }
        move(temp, target);
        return target;
    }

    /**
     * Crea una instancia completamente nueva cuando sea necesaria. Nunca migra, adopta, renombra ni
     * sobrescribe perfiles existentes o instalaciones previas no reconocidas; la instancia elegida
     * es exclusiva de ValneNo y queda protegida por las plataformas canónicas aprobadas.
     */
    ManagedInstance ensureInstance(SecureUpdateEngine.RemoteManifest manifest, Path launcherJar)
            throws Exception {
        // The instance folder name depends only on the two versions and PROFILE_GENERATION, so a
        // manifest with new versions creates a new folder and leaves older ones alone.
        Objects.requireNonNull(manifest);
        Path data = dataRoot();
        Files.createDirectories(data);
        rejectLink(data, "los datos privados del motor");
        Path instancesDir = data.resolve("instances");
        Files.createDirectories(instancesDir);
        String instanceId = instanceId(
                manifest.minecraftVersion, manifest.fabricLoaderVersion);
        Path instanceRoot = instancesDir.resolve(instanceId).normalize();
        ensureInside(instancesDir, instanceRoot);

        // NOFOLLOW_LINKS makes a dangling symbolic link count as existing. It then goes to
        // validateExistingInstance, which rejects it instead of building over it.
        if (!Files.exists(instanceRoot, LinkOption.NOFOLLOW_LINKS)) {
            Path staging = instancesDir.resolve(
                    ".create-" + instanceId + "-" + UUID.randomUUID().toString().replace("-", ""));
            try {
                Path staged = staging.resolve(".minecraft");
                Files.createDirectories(staged.resolve("mods"));
                // The template is unpacked before mods or configs are added, and the template code
                // refuses to overwrite files, so the order matters. Only the mods folder exists at
                // this point.
                installProfileTemplate(staged);
                writeMmcPack(
                        staging.resolve("mmc-pack.json"),
                        manifest.minecraftVersion, manifest.fabricLoaderVersion);
                // The marker is written after the platform file, and both must agree later in
                // validateExistingInstance.
                writeInstanceMarker(
                        staging,
                        instanceId, manifest.minecraftVersion, manifest.fabricLoaderVersion);
                // Writes instance.cfg in staging, so the moved folder already points the
                // pre-launch command at the given jar.
                updateInstanceConfig(staging.resolve("instance.cfg"), launcherJar);
                move(staging, instanceRoot);
            } finally {
                // Deletes only the staging folder; after a successful move it no longer exists and
                // nothing is removed.
                deleteCreateStaging(staging, instancesDir);
            }
            log.accept("Se creó automáticamente una instancia nueva y aislada de Danmachi.");
        } else {
            // An existing folder is only reused if its marker and mmc-pack.json match this
            // manifest; anything else throws rather than being repaired or replaced.
            validateExistingInstance(
                    instanceRoot,
                    instanceId,
                    manifest.minecraftVersion,
                    manifest.fabricLoaderVersion);
            // Recreates mods if it was deleted. instance.cfg is rewritten each time so the
            // pre-launch command follows the current jar path.
            Files.createDirectories(instanceRoot.resolve(".minecraft").resolve("mods"));
            updateInstanceConfig(instanceRoot.resolve("instance.cfg"), launcherJar);
        }
        // Sets the shared engine config to select this instance. This runs for both new and reused
        // instances.
        configurePrism(instanceId);
        ManagedInstance instance = new ManagedInstance(
                instanceId,
                instanceRoot,
                instanceRoot.resolve(".minecraft"),
                manifest.minecraftVersion,
                manifest.fabricLoaderVersion);
        // Checks the result once more through the same path that launch uses.
        verifyInstance(instance);
        emit(45, "Instancia de Danmachi preparada.");
        return instance;
    }

    /**
     * Throws unless the marker, platform file and mods folder all still match the instance's
     * recorded id and versions. Callers may hold a ManagedInstance for a while, so this is
     * repeated just before launch.
     */
    void verifyInstance(ManagedInstance instance) throws Exception {
        if (instance == null) {
            throw new ManagedEngineException("No existe una instancia administrada.");
        }
        validateExistingInstance(
                instance.instanceRoot(),
                instance.id(),
                instance.minecraftVersion(),
                instance.fabricLoaderVersion());
        if (!Files.isDirectory(instance.gameDirectory().resolve("mods"), LinkOption.NOFOLLOW_LINKS)) {
            throw new ManagedEngineException("La carpeta de mods administrada no está disponible.");
        }
    }

    /**
     * Blocks on ensureEngine, which may download the engine, before starting the process. The
     * child runs with the engine folder as its working directory; its output streams are left to
     * the caller.
     */
    Process launch(ManagedInstance instance) throws Exception {
        Path executable = ensureEngine();
        verifyInstance(instance);
        List<String> command = launchCommand(executable, dataRoot(), instance.id());
        emit(100, "Iniciando Minecraft…");
        return new ProcessBuilder(command)
                .directory(executable.getParent().toFile())
                .start();
    }

    /**
     * Returns an immutable list of four elements after the executable: --dir <data root> and
     * --launch <instance id>, all as absolute normalized paths.
     */
    static List<String> launchCommand(Path executable, Path dataRoot, String instanceId) {
        return List.of(
                executable.toAbsolutePath().normalize().toString(),
                "--dir", dataRoot.toAbsolutePath().normalize().toString(),
                "--launch", instanceId);
    }

    /**
     * When the class is loaded from a directory of classes instead of a jar, the location is a
     * folder, so this throws.
     */
    static Path locateCurrentJar() throws Exception {
        Path jar = Path.of(DanmachiLauncher.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI())
                .toAbsolutePath().normalize();
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
            throw new ManagedEngineException("El launcher debe ejecutarse desde su paquete oficial.");
        }
        return jar;
    }

    /**
     * Rebuilds a ManagedInstance from its .minecraft path alone. The parent folder name must equal
     * the marker's instanceId, and mmc-pack.json must agree with the marker's versions. A path
     * whose last part is not ".minecraft" is rejected before any file is read.
     */
    static ManagedInstance readManagedInstance(Path minecraftDir) throws Exception {
        Path mc = Objects.requireNonNull(minecraftDir).toAbsolutePath().normalize();
        if (mc.getFileName() == null || !".minecraft".equals(mc.getFileName().toString())) {
            throw new ManagedEngineException("La ruta de la instancia administrada no es válida.");
        }
        Path root = mc.getParent();
        Properties marker = readProperties(root.resolve(INSTANCE_MARKER));
        if (!"1".equals(marker.getProperty("schema"))) {
            throw new ManagedEngineException(
                    "La instancia no pertenece al entorno administrado de ValneNo.");
        }
        String id = safeToken(marker.getProperty("instanceId", ""), "identificador de instancia");
        String mcVersion = safeToken(
                marker.getProperty("minecraftVersion", ""), "versión de Minecraft");
        String loaderVersion = safeToken(
                marker.getProperty("fabricLoaderVersion", ""), "versión de Fabric Loader");
        if (root.getFileName() == null || !id.equals(root.getFileName().toString())) {
            throw new ManagedEngineException("La identidad de la instancia administrada no coincide.");
        }
        Platform platform = readPlatform(root.resolve("mmc-pack.json"));
        if (!mcVersion.equals(platform.minecraftVersion())
                || !loaderVersion.equals(platform.fabricLoaderVersion())) {
            throw new ManagedEngineException("La plataforma de la instancia administrada fue modificada.");
        }
        return new ManagedInstance(id, root, mc, mcVersion, loaderVersion);
    }

    /**
     * Returns false instead of throwing for every failure, so ensureEngine treats a damaged,
     * foreign or older folder the same as a missing one and reinstalls.
     */
    private boolean isValidEngine(Path target) {
        try {
            if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target)) {
                return false;
            }
            Properties marker = readProperties(target.resolve(ENGINE_MARKER));
            if (!"1".equals(marker.getProperty("schema"))
                    || !distribution.version().equals(marker.getProperty("version"))
                    || !distribution.sha256().equals(marker.getProperty("archiveSha256"))) {
                return false;
            }
            verifyFile(
                    target.resolve(distribution.executable()),
                    distribution.executableSize(),
                    distribution.executableSha256(),
                    "el ejecutable de Prism");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Records the archive hash as well as the version, so a new pinned archive under the same
     * version string makes isValidEngine fail and triggers a reinstall.
     */
    private void writeEngineMarker(Path staging) throws Exception {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("schema", "1");
        values.put("version", distribution.version());
        values.put("archiveSha256", distribution.sha256());
        values.put("executableSha256", distribution.executableSha256());
        writeProperties(staging.resolve(ENGINE_MARKER), values);
    }

    private void writeThirdPartyNotice() throws IOException {
        atomicWrite(
                root.resolve("THIRD-PARTY-NOTICES.txt"),
                "ValneNo utiliza una copia oficial y sin renombrar de Prism Launcher "
                        + distribution.version() + ".\n"
                        + "Prism Launcher se descarga desde su publicación oficial y se distribuye bajo GPL-3.0-only.\n"
                        + "Proyecto: https://github.com/PrismLauncher/PrismLauncher\n"
                        + "Licencia: https://github.com/PrismLauncher/PrismLauncher/blob/develop/LICENSE\n"
                        + "La configuración base y Mod Menu Helper proceden de Fabulously Optimized 12.2.2, distribuido bajo BSD-3-Clause.\n"
                        + "Proyecto: https://modrinth.com/modpack/fabulously-optimized/version/tC7NXu6R\n"
                        + "ValneNo no está afiliado con Prism Launcher, Mojang ni Microsoft.\n");
    }

    /** Copia la plantilla de perfil empaquetada en una carpeta nueva sin sustituir archivos existentes. */
    static void installProfileTemplate(Path staging) throws Exception {
        Path target = Objects.requireNonNull(staging).toAbsolutePath().normalize();
        if (!Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(target)) {
            throw new ManagedEngineException("La carpeta nueva de Minecraft no es segura.");
        }
        InputStream resource = ManagedPrismEngine.class.getResourceAsStream(PROFILE_TEMPLATE_RESOURCE);
        if (resource == null) {
            throw new ManagedEngineException("Falta la plantilla de configuración de ValneNo.");
        }
        int entries = 0;
        long bytes = 0;
        Set<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(resource))) {
            ZipEntry entry;
            byte[] buffer = new byte[64 * 1024];
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                if (entries > MAX_PROFILE_TEMPLATE_ENTRIES) {
                    throw new ManagedEngineException("La plantilla contiene demasiados archivos.");
                }
                String name = entry.getName();
                validateProfileTemplateEntry(name, entry.isDirectory());
                String relative = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
                // Lowercasing makes "Options.txt" and "options.txt" collide, because the two would
                // land on the same file on case-insensitive file systems.
                if (!seen.add(relative.toLowerCase(Locale.ROOT))) {
                    throw new ManagedEngineException("La plantilla contiene una ruta duplicada.");
                }
                Path file = target.resolve(relative).normalize();
                // Checked again after normalizing, as well as through the segment rules. An entry
                // that resolves onto the target folder itself is also refused.
                if (!file.startsWith(target) || file.equals(target)) {
                    throw new ManagedEngineException("La plantilla intentó salir de la instancia.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                    zip.closeEntry();
                    continue;
                }
                if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ManagedEngineException("La plantilla intentó sustituir " + relative + ".");
                }
                Files.createDirectories(file.getParent());
                long entrySize = 0;
                try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(
                        file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
                    int read;
                    while ((read = zip.read(buffer)) >= 0) {
                        if (read == 0) {
                            continue;
                        }
                        entrySize += read;
                        bytes += read;
                        // entrySize can never be larger than bytes, so the effective limit is 16
                        // MiB for the whole template.
                        if (entrySize > MAX_PROFILE_TEMPLATE_BYTES || bytes > MAX_PROFILE_TEMPLATE_BYTES) {
                            throw new ManagedEngineException("La plantilla supera el tamaño permitido.");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
        if (entries < 1
                || !Files.isRegularFile(target.resolve("options.txt"), LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(
                target.resolve("config/DistantHorizons.toml"), LinkOption.NOFOLLOW_LINKS)) {
            throw new ManagedEngineException("La plantilla de configuración está incompleta.");
        }
    }

    /**
     * Accepts only relative forward-slash paths of at most 240 characters, with no colon, NUL or
     * empty, "." or ".." segments, inside a fixed set of places. For example,
     * "resourcepacks/a.zip" passes, while "resourcepacks/a.png" and "mods/a.jar" are rejected as
     * out of scope.
     */
    private static void validateProfileTemplateEntry(String name, boolean directory)
            throws ManagedEngineException {
        if (name == null || name.isBlank() || name.length() > 240
                || name.startsWith("/") || name.startsWith("\\")
                || name.contains("\\") || name.contains(":") || name.indexOf('\0') >= 0) {
            throw new ManagedEngineException("La plantilla contiene una ruta no válida.");
        }
        String path = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
        // The -1 limit keeps trailing empty strings, so "config//" or "config/a//" is caught as a
        // blank segment instead of being silently shortened.
        for (String segment : path.split("/", -1)) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new ManagedEngineException("La plantilla contiene una ruta ambigua.");
            }
        }
        boolean directoryOk = directory && (
                "config".equals(path)
                        || path.startsWith("config/")
                        || "data".equals(path)
                        || "resourcepacks".equals(path)
                        || "shaderpacks".equals(path));
        boolean fileOk = !directory && (
                "options.txt".equals(path)
                        || "debug-profile.json".equals(path)
                        || "data/fabric_default_resource_packs.json".equals(path)
                        || path.startsWith("config/")
                        || (path.startsWith("resourcepacks/") && path.endsWith(".zip"))
                        || (path.startsWith("shaderpacks/") && path.endsWith(".zip")));
        if (!directoryOk && !fileOk) {
            throw new ManagedEngineException("La plantilla contiene una ruta fuera de su ámbito: " + path + ".");
        }
    }

    /**
     * Merges keys into the [General] section of prism-data/prismlauncher.cfg without touching any
     * other key. SelectedInstance is set to the instance just prepared.
     */
    private void configurePrism(String instanceId) throws Exception {
        Path config = dataRoot().resolve("prismlauncher.cfg");
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("ConfigVersion", "1.3");
        values.put("Language", "es");
        values.put("ApplicationTheme", "dark");
        values.put("IconTheme", "pe_colored");
        values.put("InstanceDir", "instances");
        values.put("AutomaticJavaSwitch", "true");
        values.put("AutomaticJavaDownload", "true");
        values.put("UserAskedAboutAutomaticJavaDownload", "true");
        values.put("IgnoreJavaWizard", "true");
        values.put("ShowConsoleOnError", "true");
        values.put("AutoCloseConsole", "true");
        values.put("SelectedInstance", instanceId);
        updateIniGeneral(config, values);
    }

    /**
     * The command line is stored with the ini quoting from quoteIni. $INST_JAVA and $INST_MC_DIR
     * are written literally for the engine to fill in; the jar gets --prelaunch and the game
     * folder as --profile.
     */
    private void updateInstanceConfig(Path config, Path gateJar) throws Exception {
        Path normalizedGate = gateJar.toAbsolutePath().normalize();
        // Forward slashes mean the path contains no backslashes for quoteIni to double.
        String pathForIni = normalizedGate.toString().replace('\\', '/');
        String preLaunch = "\"$INST_JAVA\" -jar \"" + pathForIni
                + "\" --prelaunch --profile \"$INST_MC_DIR\"";
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("ConfigVersion", "1.3");
        values.put("name", "ValneNo - Danmachi");
        values.put("iconKey", "default");
        values.put("InstanceType", "OneSix");
        values.put("AutomaticJava", "true");
        values.put("OverrideCommands", "true");
        values.put("PreLaunchCommand", quoteIni(preLaunch));
        values.put("JoinServerOnLaunch", "false");
        updateIniGeneral(config, values);
    }

    /**
     * Replaces the value of each given key found in the first [General] section, matched
     * case-sensitively. It appends any key not found at the end of that section, just before the
     * next header, and creates the section if it is missing. For example,
     * "[General]\nLanguage=en\n[X]" with Language=es and Theme=dark becomes
     * "[General]\nLanguage=es\nTheme=dark\n[X]". The file is always rewritten with \n line
     * endings.
     */
    private static void updateIniGeneral(Path path, LinkedHashMap<String, String> values)
            throws Exception {
        if (Files.isSymbolicLink(path)) {
            throw new ManagedEngineException("Se rechazó una configuración enlazada simbólicamente.");
        }
        List<String> lines = Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8))
                : new ArrayList<>();
        int sectionStart = -1;
        int sectionEnd = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            // Only the first [General] header is used; a later duplicate is left as it is.
            if ("[General]".equalsIgnoreCase(lines.get(i).trim())) {
                sectionStart = i;
                for (int j = i + 1; j < lines.size(); j++) {
                    String trimmed = lines.get(j).trim();
                    if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                        sectionEnd = j;
                        break;
                    }
                }
                break;
            }
        }
        if (sectionStart < 0) {
            // A blank line separates the new section from earlier content, unless the file already
            // ends with one.
            if (!lines.isEmpty() && !lines.get(lines.size() - 1).isBlank()) {
                lines.add("");
            }
            sectionStart = lines.size();
            lines.add("[General]");
            sectionEnd = lines.size();
        }
        Map<String, String> pending = new LinkedHashMap<>(values);
        for (int i = sectionStart + 1; i < sectionEnd; i++) {
            String line = lines.get(i);
            int separator = line.indexOf('=');
            // Lines with no '=', or starting with '=', are skipped, so comments and junk inside
            // the section survive.
            if (separator <= 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            if (pending.containsKey(key)) {
                // remove means a key repeated in the section is replaced only at its first
                // occurrence; later duplicates keep their old values.
                lines.set(i, key + "=" + pending.remove(key));
            }
        }
        int insert = sectionEnd;
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            lines.add(insert++, entry.getKey() + "=" + entry.getValue());
        }
        atomicWrite(path, String.join("\n", lines) + "\n");
    }

    /**
     * The versions go into the JSON unescaped; callers pass manifest versions that have already
     * gone through safeToken in instanceId, whose character set needs no JSON escaping.
     */
    private static void writeMmcPack(Path path, String minecraftVersion, String loaderVersion)
            throws IOException {
        String json = "{\n"
                + "  \"components\": [\n"
                + "    {\n"
                + "      \"cachedName\": \"Minecraft\",\n"
                + "      \"cachedVersion\": \"" + minecraftVersion + "\",\n"
                + "      \"important\": true,\n"
                + "      \"uid\": \"net.minecraft\",\n"
                + "      \"version\": \"" + minecraftVersion + "\"\n"
                + "    },\n"
                + "    {\n"
                + "      \"cachedName\": \"Fabric Loader\",\n"
                + "      \"cachedVersion\": \"" + loaderVersion + "\",\n"
                + "      \"uid\": \"net.fabricmc.fabric-loader\",\n"
                + "      \"version\": \"" + loaderVersion + "\"\n"
                + "    }\n"
                + "  ],\n"
                + "  \"formatVersion\": 1\n"
                + "}\n";
        atomicWrite(path, json);
    }

    private static void writeInstanceMarker(
            Path instanceRoot, String instanceId, String minecraftVersion, String loaderVersion)
            throws Exception {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("schema", "1");
        values.put("instanceId", instanceId);
        values.put("minecraftVersion", minecraftVersion);
        values.put("fabricLoaderVersion", loaderVersion);
        writeProperties(instanceRoot.resolve(INSTANCE_MARKER), values);
    }

    /**
     * Requires a real folder, a marker with schema 1 whose id and both versions equal the expected
     * ones, and an mmc-pack.json declaring the same versions. Any difference throws, and nothing
     * is repaired.
     */
    private static void validateExistingInstance(
            Path instanceRoot, String instanceId, String minecraftVersion, String loaderVersion)
            throws Exception {
        if (!Files.isDirectory(instanceRoot, LinkOption.NOFOLLOW_LINKS)
                || Files.isSymbolicLink(instanceRoot)) {
            throw new ManagedEngineException("La instancia administrada no es una carpeta segura.");
        }
        Properties marker = readProperties(instanceRoot.resolve(INSTANCE_MARKER));
        if (!"1".equals(marker.getProperty("schema"))
                || !instanceId.equals(marker.getProperty("instanceId"))
                || !minecraftVersion.equals(marker.getProperty("minecraftVersion"))
                || !loaderVersion.equals(marker.getProperty("fabricLoaderVersion"))) {
            throw new ManagedEngineException(
                    "La carpeta reservada para Danmachi contiene una instalación que ValneNo no puede identificar.");
        }
        Platform platform = readPlatform(instanceRoot.resolve("mmc-pack.json"));
        if (!minecraftVersion.equals(platform.minecraftVersion())
                || !loaderVersion.equals(platform.fabricLoaderVersion())) {
            throw new ManagedEngineException(
                    "La versión de Minecraft o Fabric Loader fue modificada.");
        }
    }

    /**
     * Reads the Minecraft and Fabric Loader versions from mmc-pack.json with the small scanner
     * below. If a uid appears twice, the last one wins. Either version missing makes the platform
     * incomplete.
     */
    private static Platform readPlatform(Path mmcPack) throws Exception {
        if (!Files.isRegularFile(mmcPack, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(mmcPack)) {
            throw new ManagedEngineException("Falta la definición de plataforma de la instancia.");
        }
        String json = Files.readString(mmcPack, StandardCharsets.UTF_8);
        // The length is checked after the whole file has been read, so this limits parsing work
        // rather than memory.
        if (json.length() > 256 * 1024) {
            throw new ManagedEngineException("La definición de plataforma supera el tamaño permitido.");
        }
        String minecraft = "";
        String loader = "";
        for (String component : componentObjects(json)) {
            String uid = jsonString(component, "uid");
            String version = jsonString(component, "version");
            if ("net.minecraft".equals(uid)) {
                minecraft = version;
            } else if ("net.fabricmc.fabric-loader".equals(uid)) {
                loader = version;
            }
        }
        if (minecraft.isBlank() || loader.isBlank()) {
            throw new ManagedEngineException("La plataforma de la instancia está incompleta.");
        }
        return new Platform(minecraft, loader);
    }

    /**
     * Returns each top-level object inside the "components" array as its own substring, for
     * example two strings for the two objects written by writeMmcPack. A file with no such array
     * yields an empty list. A missing closing ']' throws.
     */
    private static List<String> componentObjects(String json) throws ManagedEngineException {
        int components = findTopLevelArray(json, "components");
        if (components < 0) {
            return List.of();
        }
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int objectStart = -1;
        for (int i = components + 1; i < json.length(); i++) {
            char value = json.charAt(i);
            if (value == '"') {
                // Skipping whole string literals keeps braces or brackets inside a quoted value
                // from changing the depth count.
                i = readJsonString(json, i).endIndex();
            } else if (value == '{') {
                if (depth++ == 0) {
                    objectStart = i;
                }
            } else if (value == '}' && depth > 0 && --depth == 0) {
                objects.add(json.substring(objectStart, i + 1));
                objectStart = -1;
            } else if (value == ']' && depth == 0) {
                return objects;
            }
        }
        throw new ManagedEngineException("La definición de plataforma contiene JSON incompleto.");
    }

    /**
     * Depth counts braces only, so depth 1 means directly inside the root object. A key with the
     * same name in a nested object is ignored. Returns the index of the '[' that follows the key
     * and colon, or -1.
     */
    private static int findTopLevelArray(String json, String key) throws ManagedEngineException {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char value = json.charAt(i);
            if (value == '{') {
                depth++;
            } else if (value == '}') {
                depth--;
            } else if (value == '"') {
                JsonStringToken token = readJsonString(json, i);
                i = token.endIndex();
                if (depth == 1 && key.equals(token.value())) {
                    int colon = skipWhitespace(json, i + 1);
                    if (colon < json.length() && json.charAt(colon) == ':') {
                        int array = skipWhitespace(json, colon + 1);
                        if (array < json.length() && json.charAt(array) == '[') {
                            return array;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Applied to one component object, depth 1 picks keys of that object only. A key whose value
     * is not a string, or a missing key, yields "".
     */
    private static String jsonString(String json, String key) throws ManagedEngineException {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char value = json.charAt(i);
            if (value == '{') {
                depth++;
            } else if (value == '}') {
                depth--;
            } else if (value == '"') {
                JsonStringToken token = readJsonString(json, i);
                i = token.endIndex();
                if (depth == 1 && key.equals(token.value())) {
                    int colon = skipWhitespace(json, i + 1);
                    if (colon < json.length() && json.charAt(colon) == ':') {
                        int valueStart = skipWhitespace(json, colon + 1);
                        if (valueStart < json.length() && json.charAt(valueStart) == '"') {
                            return readJsonString(json, valueStart).value();
                        }
                    }
                }
            }
        }
        return "";
    }

    private static JsonStringToken readJsonString(String json, int quote) throws ManagedEngineException {
        StringBuilder result = new StringBuilder();
        for (int i = quote + 1; i < json.length(); i++) {
            char value = json.charAt(i);
            if (value == '"') {
                return new JsonStringToken(result.toString(), i);
            }
            if (value != '\\') {
                result.append(value);
                continue;
            }
            if (++i >= json.length()) {
                break;
            }
            char escaped = json.charAt(i);
            switch (escaped) {
                case '"', '\\', '/' -> result.append(escaped);
                case 'b' -> result.append('\b');
                case 'f' -> result.append('\f');
                case 'n' -> result.append('\n');
                case 'r' -> result.append('\r');
                case 't' -> result.append('\t');
                case 'u' -> {
                    // The four hex digits sit at i+1 through i+4, so i+4 must be a valid index.
                    if (i + 4 >= json.length()) {
                        throw new ManagedEngineException(
                                "La definición de plataforma contiene JSON incompleto.");
                    }
                    try {
                        result.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    } catch (NumberFormatException invalid) {
                        throw new ManagedEngineException(
                                "La definición de plataforma contiene JSON no válido.");
                    }
                    i += 4;
                }
                default -> throw new ManagedEngineException(
                        "La definición de plataforma contiene JSON no válido.");
            }
        }
        throw new ManagedEngineException("La definición de plataforma contiene JSON incompleto.");
    }

    private static int skipWhitespace(String json, int start) {
        int index = start;
        while (index < json.length() && Character.isWhitespace(json.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Unpacks into a fresh staging folder. CREATE_NEW makes any entry that repeats an earlier file
     * name fail instead of overwriting it. Backslashes are turned into forward slashes before
     * validation, so both separator styles are checked the same way.
     */
    private static void extractArchive(Path archive, Path targetRoot) throws Exception {
        int entries = 0;
        long total = 0;
        byte[] buffer = new byte[128 * 1024];
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                entries++;
                if (entries > MAX_ZIP_ENTRIES) {
                    throw new ManagedEngineException("El paquete de Prism contiene demasiados archivos.");
                }
                String name = entry.getName().replace('\\', '/');
                validateArchivePath(name);
                Path target = targetRoot.resolve(name).normalize();
                ensureInside(targetRoot, target);
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(
                        target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE))) {
                    int read;
                    while ((read = input.read(buffer)) >= 0) {
                        if (read == 0) {
                            continue;
                        }
                        total += read;
                        if (total > MAX_EXTRACTED_BYTES) {
                            throw new ManagedEngineException(
                                    "El paquete de Prism supera el límite de extracción.");
                        }
                        output.write(buffer, 0, read);
                    }
                }
            }
        }
        // Fewer than five entries, directories included, are treated as a truncated or wrong
        // archive even though the archive hash already matched.
        if (entries < 5) {
            throw new ManagedEngineException("El paquete de Prism está incompleto.");
        }
    }

    private static void validateArchivePath(String name) throws ManagedEngineException {
        // The regex rejects drive-letter paths such as "C:foo". Plain split drops trailing empty
        // strings, so a directory entry such as "bin/" passes while "a//b" is still caught.
        if (name == null || name.isBlank() || name.startsWith("/") || name.startsWith("\\")
                || name.matches("^[A-Za-z]:.*")) {
            throw new ManagedEngineException("El paquete contiene una ruta absoluta no permitida.");
        }
        for (String segment : name.split("/")) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                throw new ManagedEngineException("El paquete contiene una ruta no permitida.");
            }
        }
    }

    /**
     * Size is compared before hashing, so a wrong-length file fails without reading it all.
     */
    private static void verifyFile(Path file, long expectedSize, String expectedSha, String label)
            throws Exception {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)) {
            throw new ManagedEngineException("Falta " + label + ".");
        }
        if (Files.size(file) != expectedSize) {
            throw new ManagedEngineException("El tamaño de " + label + " no coincide.");
        }
        if (!expectedSha.equals(sha256(file))) {
            throw new ManagedEngineException("El SHA-256 de " + label + " no coincide.");
        }
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
            byte[] buffer = new byte[128 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return toHex(digest.digest());
    }

    /**
     * The mask maps negative bytes to 0 to 255, so -1 becomes "ff". Output is lowercase, matching
     * the case requireHash forces on the pinned hashes.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Only the HTTPS host github.com with a path under the Prism project's release downloads is
     * accepted, and this runs before any request.
     */
    private static void validateOfficialUri(URI uri) throws ManagedEngineException {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())
                || !"github.com".equalsIgnoreCase(uri.getHost())) {
            throw new ManagedEngineException(
                    "El origen configurado para Prism no es oficial.");
        }
        if (uri.getPath() == null
                || !uri.getPath().startsWith("/PrismLauncher/PrismLauncher/releases/download/")) {
            throw new ManagedEngineException(
                    "La ruta configurada para Prism no es una publicación oficial.");
        }
    }

    /**
     * Looser than validateOfficialUri on purpose: release assets are served from a second host
     * after the redirect, so that host is also accepted, but only over HTTPS.
     */
    private static void validateOfficialRedirect(URI uri) throws ManagedEngineException {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            throw new ManagedEngineException("La descarga de Prism abandonó HTTPS.");
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!host.equals("github.com") && !host.equals("release-assets.githubusercontent.com")) {
            throw new ManagedEngineException(
                    "La descarga de Prism fue redirigida a un origen no aprobado.");
        }
    }

    private static void rejectLink(Path path, String label) throws ManagedEngineException {
        if (Files.isSymbolicLink(path)) {
            throw new ManagedEngineException("Se rechazó un enlace simbólico en " + label + ".");
        }
    }

    /**
     * Requires the child to be strictly below the parent after both are made absolute and
     * normalized; the parent itself is refused.
     */
    private static void ensureInside(Path parent, Path child) throws ManagedEngineException {
        Path normalizedParent = parent.toAbsolutePath().normalize();
        Path normalizedChild = child.toAbsolutePath().normalize();
        if (!normalizedChild.startsWith(normalizedParent) || normalizedChild.equals(normalizedParent)) {
            throw new ManagedEngineException("Una ruta administrada quedó fuera de ValneNo.");
        }
    }

    /**
     * The id encodes the profile generation and both versions. For example, "1.20.1" and "0.15.11"
     * give "valneno-danmachi-profile-2-mc-1.20.1-fabric-0.15.11". Raising PROFILE_GENERATION or
     * changing a version selects a new folder instead of touching an old one.
     */
    private static String instanceId(String minecraftVersion, String loaderVersion)
            throws ManagedEngineException {
        // Characters that safeToken allows but the id does not, such as '+', become '-'. For
        // example, "0.15.11+build" becomes "0.15.11-build".
        return INSTANCE_PREFIX + "-profile-" + PROFILE_GENERATION
                + "-mc-" + safeToken(minecraftVersion, "versión de Minecraft")
                        .toLowerCase(Locale.ROOT).replaceAll("[^0-9a-z._-]", "-")
                + "-fabric-" + safeToken(loaderVersion, "versión de Fabric Loader")
                        .toLowerCase(Locale.ROOT).replaceAll("[^0-9a-z._-]", "-");
    }

    /**
     * Trims and then requires 1 to 64 characters from letters, digits, '.', '_', '+' and '-'. Null
     * is treated as empty and fails.
     */
    private static String safeToken(String value, String label) throws ManagedEngineException {
        String result = value == null ? "" : value.trim();
        if (!result.matches("[0-9A-Za-z._+\\-]{1,64}")) {
            throw new ManagedEngineException("No es válida la " + label + ".");
        }
        return result;
    }

    /**
     * Backslashes are doubled before quotes are escaped; the reverse order would double the
     * backslashes added for the quotes.
     */
    private static String quoteIni(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A missing, linked or oversized file (over 64 KiB) all give the same error, so callers cannot
     * tell them apart and treat any of them as not managed.
     */
    private static Properties readProperties(Path path) throws Exception {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(path)
                || Files.size(path) > 64 * 1024) {
            throw new ManagedEngineException("Falta un registro administrado válido.");
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        }
        return properties;
    }

    private static void writeProperties(Path target, LinkedHashMap<String, String> values)
            throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        atomicWrite(target, builder.toString());
    }

    /**
     * Writes to a randomly named sibling with CREATE_NEW and then moves it over the target, so
     * readers see either the old or the new file. A failed move leaves the temp file behind.
     */
    private static void atomicWrite(Path target, String content) throws IOException {
        Path parent = target.toAbsolutePath().normalize().getParent();
        Files.createDirectories(parent);
        Path temp = target.resolveSibling(
                target.getFileName() + ".tmp-" + UUID.randomUUID().toString().replace("-", ""));
        Files.writeString(
                temp, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        move(temp, target);
    }

    /**
     * REPLACE_EXISTING only replaces a file or an empty folder. A non-empty target folder still
     * makes the move fail, which is why ensureEngine moves the old folder away first.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteInstallStaging(Path staging, Path allowedParent) {
        deleteControlledTree(staging, allowedParent, ".install-");
    }

    private static void deleteCreateStaging(Path staging, Path allowedParent) {
        deleteControlledTree(staging, allowedParent, ".create-");
    }

    /**
     * Deletes only a direct child of allowedParent whose name starts with the given prefix, and
     * does nothing for any other path. Sorting by name count, deepest first, removes files before
     * the folders that hold them. Errors are swallowed so cleanup never hides the exception from
     * the try block.
     */
    private static void deleteControlledTree(Path staging, Path allowedParent, String prefix) {
        try {
            Path parent = allowedParent.toAbsolutePath().normalize();
            Path candidate = staging.toAbsolutePath().normalize();
            if (!candidate.startsWith(parent)
                    || candidate.getParent() == null || !candidate.getParent().equals(parent)
                    || candidate.getFileName() == null
                    || !candidate.getFileName().toString().startsWith(prefix)
                    || !Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            try (Stream<Path> paths = Files.walk(candidate)) {
                paths.sorted(Comparator.<Path>comparingInt(Path::getNameCount).reversed())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException ignored) {
                                // Limpieza de mejor esfuerzo.
                            }
                        });
            }
        } catch (IOException ignored) {
            // Limpieza de mejor esfuerzo.
        }
    }

    /**
     * Clamps to 0 to 100, so a value such as 120 is reported as 100.
     */
    private void emit(int percent, String message) {
        progress.accept(new ManagedProgress(
                Math.max(0, Math.min(100, percent)), message));
    }

    @FunctionalInterface
    interface ArchiveDownloader {
        void download(EngineDistribution distribution, Path target, LongConsumer progress)
                throws Exception;
    }

    record ManagedInstance(
            String id,
            Path instanceRoot,
            Path gameDirectory,
            String minecraftVersion,
            String fabricLoaderVersion) {}

    record ManagedProgress(int percent, String message) {}

    record EngineDistribution(
            String version,
            URI uri,
            long size,
            String sha256,
            String executable,
            long executableSize,
            String executableSha256) {

        /**
         * Validates every pinned field and stores the hashes in lowercase. The size is limited to
         * 1 byte to 256 MiB and the executable size to 1 byte to 128 MiB. The executable name has
         * no '/' allowed, so it must sit at the top of the archive.
         */
        EngineDistribution {
            version = requireToken(version, "engine.version");
            Objects.requireNonNull(uri);
            if (size < 1L || size > 256L * 1024L * 1024L) {
                throw new IllegalArgumentException("engine.size no es válido");
            }
            sha256 = requireHash(sha256, "engine.sha256");
            if (executable == null || !executable.matches("[0-9A-Za-z._-]{1,80}")) {
                throw new IllegalArgumentException("engine.executable no es válido");
            }
            if (executableSize < 1L || executableSize > 128L * 1024L * 1024L) {
                throw new IllegalArgumentException("engine.executableSize no es válido");
            }
            executableSha256 = requireHash(executableSha256, "engine.executableSha256");
        }

        static EngineDistribution loadResource() throws Exception {
            try (InputStream input = ManagedPrismEngine.class.getResourceAsStream(ENGINE_RESOURCE)) {
                if (input == null) {
                    throw new ManagedEngineException(
                            "Falta la definición firmemente fijada del motor de juego.");
                }
                return parse(input.readAllBytes());
            }
        }

        /**
         * A non-numeric size makes Long.parseLong throw NumberFormatException, and a malformed URL
         * makes URI.create throw IllegalArgumentException; neither is wrapped into
         * ManagedEngineException.
         */
        static EngineDistribution parse(byte[] bytes) throws Exception {
            Properties p = new Properties();
            p.load(new ByteArrayInputStream(bytes));
            return new EngineDistribution(
                    required(p, "engine.version"),
                    URI.create(required(p, "engine.url")),
                    Long.parseLong(required(p, "engine.size")),
                    required(p, "engine.sha256"),
                    required(p, "engine.executable"),
                    Long.parseLong(required(p, "engine.executableSize")),
                    required(p, "engine.executableSha256"));
        }

        /**
         * A key that is missing, or whose value is only whitespace, is reported with its key name.
         */
        private static String required(Properties p, String key) throws ManagedEngineException {
            String value = p.getProperty(key, "").trim();
            if (value.isBlank()) {
                throw new ManagedEngineException("Falta " + key + " en la definición del motor.");
            }
            return value;
        }

        private static String requireToken(String value, String label) {
            String result = value == null ? "" : value.trim();
            if (!result.matches("[0-9A-Za-z._+\\-]{1,64}")) {
                throw new IllegalArgumentException(label + " no es válido");
            }
            return result;
        }

        private static String requireHash(String value, String label) {
            String result = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            if (!result.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(label + " no es válido");
            }
            return result;
        }
    }

    record Platform(String minecraftVersion, String fabricLoaderVersion) {}

    private record JsonStringToken(String value, int endIndex) {}

    static final class ManagedEngineException extends Exception {
        ManagedEngineException(String message) {
            super(message);
        }
    }
}
