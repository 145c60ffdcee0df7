/*
 * Keeps a game profile's managed mod jars in line with a signed remote catalogue, either from the
 * command line (--check, --update) or from a Swing window. UpdateEngine drives each run.
 * fetchManifest downloads the catalogue and its Ed25519 signature, verifies them and parses them
 * into a Manifest. check compares each listed file's size and digest with the profile's copy.
 * apply stages and verifies the downloads, backs up every file it replaces or retires, swaps the
 * new files in, and records the result in .danmachi-updater/state.properties so the next run can
 * recognise files it installed earlier. If any step throws, rollback puts the backed-up files
 * back.
 */
package es.valneno.danmachi.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

public final class DanmachiUpdater {
    /**
     * Sent in every User-Agent header, printed by --version, and compared with the catalogue's
     * minUpdaterVersion to refuse catalogues that need a newer updater.
     */
    private static final String UPDATER_VERSION = "1.0.2";
    /**
     * fetchManifest adds attempt and timestamp query parameters to this base on each try.
     */
    private static final URI MANIFEST_URI = URI.create("https://www.updates.example/danmachi/client/manifest.properties");
    private static final URI SIGNATURE_URI = URI.create("https://www.updates.example/danmachi/client/manifest.sig");
    /**
     * Matched exactly against the lowercased host, so a subdomain of a listed host is rejected.
     */
    private static final Set<String> DOWNLOAD_HOSTS = Set.of("www.updates.example", "cdn.modrinth.com");
    /**
     * Fixed-width UTC stamp used as the folder name under backups for one apply run.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss")
            .withZone(ZoneOffset.UTC);

    private DanmachiUpdater() {
    }

    public static void main(String[] args) {
        try {
            // Replaces the standard streams with autoflushing UTF-8 ones so the Spanish messages
            // print correctly; if that fails, the default streams stay in place.
            System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }

        // Declared final and assigned once, so the catch branch needs the return after System.exit
        // for the compiler to accept later reads.
        final Arguments arguments;
        try {
            arguments = Arguments.parse(args);
        } catch (IllegalArgumentException exception) {
            System.err.println(exception.getMessage());
            // Exit status 2 marks a bad command line, separate from 1 (runtime error) and 10
            // (updates pending under --check).
            System.exit(2);
            return;
        }

        // Either flag selects console mode; with no flags the window opens, using --profile only
        // as the preselected entry.
        if (arguments.check || arguments.update) {
            runConsole(arguments);
            return;
        }

        // Swing components are created on the event dispatch thread; the window's constructor also
        // scans for profiles there.
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel can't be set, the default one is used.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            new UpdaterWindow(arguments.profile).show();
        });
    }

    /**
     * Exit status stays 0 on success, becomes 1 on any exception, and becomes 10 when --check
     * finds pending work.
     */
    private static void runConsole(Arguments arguments) {
        try {
            // An explicit --profile wins; otherwise the scan picks a profile or returns null when
            // the choice is ambiguous.
            final Path profile = arguments.profile != null ? arguments.profile : findPreferredProfile();
            if (profile == null) {
                throw new UpdateException("No se encontró la instancia Danmachi. Usa --profile <carpeta>.");
            }
            UpdateEngine engine = new UpdateEngine(System.out::println);
            CheckResult result = engine.check(profile);
            System.out.printf(Locale.ROOT, "DanmachiClient %s; paquete %s; %d archivo(s) pendiente(s).%n",
                    result.manifest.modVersion, result.manifest.release, result.changes);
            // The update runs only when the check counted at least one change, so an up-to-date
            // profile is never touched.
            if (arguments.update && result.changes > 0) {
                engine.apply(profile, result.manifest);
                System.out.println("Actualización completada.");
            }
            // result.changes comes from the check before any update, so "--check --update" with 2
            // pending files applies them and still exits 10.
            if (arguments.check && result.changes > 0) {
                System.exit(10);
            }
        } catch (Exception exception) {
            System.err.println("Error: " + rootMessage(exception));
            System.exit(1);
        }
    }

    /**
     * Follows getCause to the deepest exception, so a failure wrapped in an ExecutionException is
     * shown by its own message. A cause without a message falls back to toString, which gives at
     * least the class name.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }

    /**
     * Convenience overload: passes a null expected platform and a progress consumer that discards
     * every update.
     */
    static UpdateReport updateProfile(Path profile, Consumer<String> logger) throws Exception {
        return updateProfile(profile, null, logger, ignored -> {
        });
    }

    /**
     * Delegates to SecureUpdateEngine and copies its result fields into an UpdateReport with the
     * same order and meaning.
     */
    static UpdateReport updateProfile(Path profile,
            SecureUpdateEngine.ExpectedPlatform expectedPlatform,
            Consumer<String> logger,
            Consumer<SecureUpdateEngine.UpdateProgress> progress) throws Exception {
        SecureUpdateEngine.UpdateResult result = new SecureUpdateEngine(logger, progress)
                .update(profile, expectedPlatform);
        return new UpdateReport(result.modVersion(), result.release(), result.minecraftVersion(),
                result.fabricLoaderVersion(), result.changedFiles(), result.verified(), result.backupDirectory());
    }

    /**
     * Same delegation as updateProfile, but calls inspect and reports only the number of pending
     * files.
     */
    static InspectionReport inspectProfile(Path profile,
            SecureUpdateEngine.ExpectedPlatform expectedPlatform,
            Consumer<String> logger,
            Consumer<SecureUpdateEngine.UpdateProgress> progress) throws Exception {
        SecureUpdateEngine.InspectionResult result = new SecureUpdateEngine(logger, progress)
                .inspect(profile, expectedPlatform);
        return new InspectionReport(result.modVersion(), result.release(), result.minecraftVersion(),
                result.fabricLoaderVersion(), result.pendingFiles());
    }

    record UpdateReport(String modVersion, String release, String minecraftVersion,
            String fabricLoaderVersion, int changedFiles, boolean verified, Path backupDirectory) {
        /**
         * True when at least one file was replaced.
         */
        boolean changed() {
            return changedFiles > 0;
        }
    }

    record InspectionReport(String modVersion, String release, String minecraftVersion,
            String fabricLoaderVersion, int pendingFiles) {
    }

    /**
     * Takes the first profile, in the scan's name order, whose folder name contains "danmachi" in
     * any letter case. If none match, it falls back to the only profile when exactly one exists.
     * For example, folders "Alpha" and "Danmachi Pack" give "Danmachi Pack", while "Alpha" and
     * "Beta" give null.
     */
    private static Path findPreferredProfile() {
        List<Path> profiles = findModrinthProfiles();
        return profiles.stream()
                .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).contains("danmachi"))
                .findFirst()
                .orElse(profiles.size() == 1 ? profiles.get(0) : null);
    }

    /**
     * Lists the folders under %APPDATA%/ModrinthApp/profiles that contain a mods folder. It
     * returns an empty list when APPDATA is unset or blank, when that folder is missing, or when
     * reading it fails.
     */
    private static List<Path> findModrinthProfiles() {
        List<Path> profiles = new ArrayList<>();
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isBlank()) {
            return profiles;
        }
        Path root = Path.of(appData, "ModrinthApp", "profiles");
        if (!Files.isDirectory(root)) {
            return profiles;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            for (Path candidate : stream) {
                // A folder only counts as a profile when it has a mods subfolder.
                if (Files.isDirectory(candidate) && Files.isDirectory(candidate.resolve("mods"))) {
                    profiles.add(candidate.toAbsolutePath().normalize());
                }
            }
        } catch (IOException ignored) {
            // A listing error discards any partial results instead of returning an incomplete
            // list.
            return List.of();
        }
        // Sorted case-insensitively by folder name, so findPreferredProfile's "first match" is
        // deterministic.
        profiles.sort(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)));
        return profiles;
    }

    /**
     * Lets background tasks throw checked exceptions; runWorker's done() reports them.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Window flow: show lists the profiles and starts a check. check stores the fetched catalogue
     * in latestManifest and enables Actualizar only when changes are pending. update applies that
     * same catalogue. Each network or disk step runs in a SwingWorker while setBusy locks the
     * controls.
     */
    private static final class UpdaterWindow {
        private final JFrame frame = new JFrame("Danmachi Updater");
        private final JComboBox<PathChoice> profileBox = new JComboBox<>();
        private final JTextArea log = new JTextArea();
        private final JLabel releaseLabel = new JLabel("Buscando la versión actual...");
        private final JProgressBar progress = new JProgressBar();
        private final JButton checkButton = new JButton("Comprobar");
        private final JButton updateButton = new JButton("Actualizar");
        private final JButton chooseButton = new JButton("Elegir carpeta...");
        /**
         * Written by check's background task and read by update's, so an update applies the
         * catalogue that was just checked. chooseProfile clears it so a new folder is checked
         * again.
         */
        private Manifest latestManifest;

        /**
         * Listeners are attached after the combo box is filled, so filling it never triggers an
         * action.
         */
        private UpdaterWindow(Path initialProfile) {
            configureFrame();
            populateProfiles(initialProfile);
            checkButton.addActionListener(event -> check());
            updateButton.addActionListener(event -> update());
            chooseButton.addActionListener(event -> chooseProfile());
        }

        /**
         * Layout: title block on top, then a grid with a profile row, a release label, a progress
         * bar and the buttons, and the log area at the bottom.
         */
        private void configureFrame() {
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setMinimumSize(new Dimension(720, 480));
            frame.setPreferredSize(new Dimension(780, 540));
            JPanel top = new JPanel(new BorderLayout(8, 8));
            top.setBorder(BorderFactory.createEmptyBorder(20, 22, 12, 22));
            JLabel title = new JLabel("Nimbus Realm · Danmachi");
            title.setFont(title.getFont().deriveFont(Font.BOLD, 24f));
            JLabel subtitle = new JLabel("Mantiene el mod oficial y el paquete de rendimiento en su versión correcta.");
            subtitle.setForeground(new Color(75, 75, 75));
            top.add(title, BorderLayout.NORTH);
            top.add(subtitle, BorderLayout.SOUTH);

            JPanel center = new JPanel(new GridBagLayout());
            center.setBorder(BorderFactory.createEmptyBorder(4, 22, 12, 22));
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(5, 4, 5, 4);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.weightx = 0;
            center.add(new JLabel("Instancia:"), constraints);
            constraints.gridx = 1;
            constraints.weightx = 1;
            center.add(profileBox, constraints);
            constraints.gridx = 2;
            constraints.weightx = 0;
            center.add(chooseButton, constraints);

            constraints.gridy = 1;
            constraints.gridx = 0;
            // gridwidth stays 3 for every later row, so the label, the progress bar and the button
            // panel each span all three columns.
            constraints.gridwidth = 3;
            center.add(releaseLabel, constraints);

            constraints.gridy = 2;
            center.add(progress, constraints);

            JPanel buttons = new JPanel();
            buttons.add(checkButton);
            // Disabled until a check reports pending changes.
            updateButton.setEnabled(false);
            buttons.add(updateButton);
            constraints.gridy = 3;
            center.add(buttons, constraints);

            log.setEditable(false);
            log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            log.setLineWrap(true);
            log.setWrapStyleWord(true);
            log.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            JScrollPane scroll = new JScrollPane(log);
            scroll.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(0, 22, 20, 22),
                    BorderFactory.createLineBorder(new Color(205, 205, 205))));

            JPanel content = new JPanel(new BorderLayout());
            content.add(top, BorderLayout.NORTH);
            content.add(center, BorderLayout.CENTER);
            content.add(scroll, BorderLayout.SOUTH);
            scroll.setPreferredSize(new Dimension(720, 230));
            frame.setContentPane(content);
            frame.pack();
            frame.setLocationRelativeTo(null);
        }

        private void populateProfiles(Path initialProfile) {
            // The HashSet removes duplicates, so an --profile folder that the scan also found
            // appears only once.
            Set<Path> profiles = new HashSet<>(findModrinthProfiles());
            if (initialProfile != null) {
                profiles.add(initialProfile.toAbsolutePath().normalize());
            }
            // Sorted by full path text, which differs from the scan's name order used by
            // findPreferredProfile.
            profiles.stream()
                    .sorted(Comparator.comparing(Path::toString))
                    .map(PathChoice::new)
                    .forEach(profileBox::addItem);
            // The explicit folder wins; otherwise the same preferred profile as in console mode is
            // preselected, and with none the combo box shows its first item.
            Path selected = initialProfile != null ? initialProfile.toAbsolutePath().normalize() : findPreferredProfile();
            if (selected != null) {
                selectPath(selected);
            }
        }

        /**
         * Compares normalized absolute paths. A folder that isn't listed yet is added as a new
         * entry and selected, so picking an unscanned folder still works.
         */
        private void selectPath(Path path) {
            Path normalized = path.toAbsolutePath().normalize();
            for (int index = 0; index < profileBox.getItemCount(); index++) {
                if (profileBox.getItemAt(index).path.equals(normalized)) {
                    profileBox.setSelectedIndex(index);
                    return;
                }
            }
            PathChoice choice = new PathChoice(normalized);
            profileBox.addItem(choice);
            profileBox.setSelectedItem(choice);
        }

        private void chooseProfile() {
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle("Elige la carpeta de la instancia Danmachi");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Starts browsing from the current selection when it still exists.
            Path current = selectedProfile();
            if (current != null && Files.isDirectory(current)) {
                chooser.setCurrentDirectory(current.toFile());
            }
            if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                selectPath(chooser.getSelectedFile().toPath());
                // Forgets the previous catalogue and disables Actualizar, so the new folder must
                // be checked first.
                latestManifest = null;
                updateButton.setEnabled(false);
                releaseLabel.setText("Pulsa Comprobar para revisar esta instancia.");
            }
        }

        private Path selectedProfile() {
            PathChoice choice = (PathChoice) profileBox.getSelectedItem();
            return choice == null ? null : choice.path;
        }

        /**
         * Does nothing when no profile is selected; requireProfile has already warned the user.
         */
        private void check() {
            Path profileToCheck = requireProfile();
            if (profileToCheck == null) {
                return;
            }
            setBusy(true);
            // Clears the log before a check; update leaves the log in place so it continues the
            // check's output.
            log.setText("");
            runWorker(() -> {
                // A fresh engine on each run; its log messages reach the text area through
                // appendLog's invokeLater.
                CheckResult result = new UpdateEngine(this::appendLog).check(profileToCheck);
                latestManifest = result.manifest;
                SwingUtilities.invokeLater(() -> {
                    releaseLabel.setText(String.format(Locale.ROOT,
                            "DanmachiClient %s · Minecraft %s · paquete %s",
                            result.manifest.modVersion, result.manifest.minecraftVersion, result.manifest.release));
                    // Only enabled when something differs. On failure this line never runs and
                    // Actualizar stays disabled, because setBusy(true) turned it off.
                    updateButton.setEnabled(result.changes > 0);
                    if (result.changes == 0) {
                        appendLog("Todo está actualizado.");
                    } else {
                        appendLog(result.changes + " archivo(s) necesitan actualización.");
                    }
                });
                return null;
            });
        }

        private void update() {
            Path profileToUpdate = requireProfile();
            if (profileToUpdate == null) {
                return;
            }
            setBusy(true);
            runWorker(() -> {
                UpdateEngine engine = new UpdateEngine(this::appendLog);
                // Falls back to a fresh fetch when no check has stored a catalogue.
                Manifest manifestToApply = latestManifest != null ? latestManifest : engine.fetchManifest();
                engine.apply(profileToUpdate, manifestToApply);
                SwingUtilities.invokeLater(() -> {
                    // Set on the event thread after a successful apply; on failure latestManifest
                    // keeps its previous value.
                    latestManifest = manifestToApply;
                    releaseLabel.setText(String.format(Locale.ROOT,
                            "Actualizado: DanmachiClient %s · paquete %s",
                            manifestToApply.modVersion, manifestToApply.release));
                    // After an update nothing is pending, so the button stays off until another
                    // check.
                    updateButton.setEnabled(false);
                    appendLog("Actualización completada. Ya puedes abrir Modrinth App y jugar.");
                });
                return null;
            });
        }

        private Path requireProfile() {
            Path selected = selectedProfile();
            if (selected == null) {
                JOptionPane.showMessageDialog(frame,
                        "No se encontró una instancia. Elige su carpeta antes de continuar.",
                        "Instancia necesaria",
                        JOptionPane.WARNING_MESSAGE);
                return null;
            }
            return selected;
        }

        /**
         * Runs the task off the event thread. done() runs on the event thread, shows any failure,
         * and always releases the busy state through the finally block.
         */
        private void runWorker(ThrowingSupplier<Void> task) {
            SwingWorker<Void, Void> worker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    return task.get();
                }

                @Override
                protected void done() {
                    // get() rethrows the task's exception wrapped in an ExecutionException;
                    // rootMessage unwraps it for the dialog.
                    try {
                        get();
                    } catch (InterruptedException exception) {
                        // Restores the interrupt flag that get() cleared.
                        Thread.currentThread().interrupt();
                        showError("La operación fue interrumpida.");
                    } catch (ExecutionException exception) {
                        showError(rootMessage(exception));
                    } finally {
                        // Runs even after an error so the controls never stay locked.
                        setBusy(false);
                    }
                }
            };
            worker.execute();
        }

        private void showError(String message) {
            appendLog("ERROR: " + message);
            JOptionPane.showMessageDialog(frame, message, "No se pudo actualizar", JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Safe to call from any thread: the append and the scroll to the end are queued on the
         * event thread.
         */
        private void appendLog(String message) {
            SwingUtilities.invokeLater(() -> {
                log.append(message + System.lineSeparator());
                log.setCaretPosition(log.getDocument().getLength());
            });
        }

        /**
         * Disables or re-enables every control except Actualizar, which is only ever disabled
         * here. Tasks turn it back on themselves once they know changes are pending.
         */
        private void setBusy(boolean busy) {
            progress.setIndeterminate(busy);
            checkButton.setEnabled(!busy);
            chooseButton.setEnabled(!busy);
            profileBox.setEnabled(!busy);
            if (busy) {
                updateButton.setEnabled(false);
            }
        }

        private void show() {
            frame.setVisible(true);
            // An automatic check starts only when at least one profile is listed.
            if (profileBox.getItemCount() > 0) {
                check();
            } else {
                releaseLabel.setText("Importa primero el paquete Danmachi o elige su carpeta.");
                appendLog("No se encontró automáticamente una instancia de Modrinth App.");
            }
        }

    }

    /**
     * Shows "folder — full path" in the combo box; getFileName is null for a filesystem root, so
     * the full path is used there instead.
     */
    private record PathChoice(Path path) {
        @Override
        public String toString() {
            Path fileName = path.getFileName();
            return (fileName == null ? path.toString() : fileName.toString()) + " — " + path;
        }
    }

    /**
     * changes adds up three counts: listed files that don't match, files from the previous state
     * that are no longer listed but still exist, and DanmachiClient-*.jar files in mods outside
     * the catalogue's danmachi-client entries.
     */
    private record CheckResult(Manifest manifest, int changes) {
    }

    private static final class UpdateEngine {
        /**
         * Connection timeout of 15 seconds; redirects are followed, and the download helpers then
         * check the final URI against the allowed hosts.
         */
        private final HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        private final Consumer<String> log;

        private UpdateEngine(Consumer<String> log) {
            this.log = Objects.requireNonNull(log);
        }

        /**
         * Counts pending work without changing any file except one: validateProfile may create an
         * empty mods folder.
         */
        private CheckResult check(Path profile) throws Exception {
            validateProfile(profile);
            Manifest manifest = fetchManifest();
            int changes = 0;
            for (ManagedFile managedFile : manifest.files) {
                Path target = resolveManaged(profile, managedFile.path);
                // A missing file, a size mismatch or a digest mismatch each count as one pending
                // file.
                if (!matches(target, managedFile)) {
                    changes++;
                    log.accept("Pendiente: " + managedFile.displayName);
                }
            }
            // Returns an empty state when no state file exists, so a first run counts no stale
            // files.
            ManagedState previous = ManagedState.read(profile);
            Set<String> currentPaths = manifest.pathSet();
            for (StateFile stale : previous.files) {
                // A path listed in the previous state but not in the catalogue counts while it
                // still exists on disk.
                if (!currentPaths.contains(stale.path) && Files.exists(resolveManaged(profile, stale.path))) {
                    changes++;
                }
            }
            // Only entries whose role is danmachi-client count as official copies of the mod jar.
            Set<Path> officialDanmachiPaths = new HashSet<>();
            for (ManagedFile managed : manifest.files) {
                if ("danmachi-client".equals(managed.role)) {
                    officialDanmachiPaths.add(resolveManaged(profile, managed.path));
                }
            }
            // validateProfile has already created mods, so opening this listing doesn't fail on a
            // missing folder.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                    profile.toAbsolutePath().normalize().resolve("mods"), "DanmachiClient-*.jar")) {
                for (Path candidate : stream) {
                    if (!officialDanmachiPaths.contains(candidate.toAbsolutePath().normalize())) {
                        changes++;
                        log.accept("Versión duplicada pendiente de apartar: " + candidate.getFileName());
                    }
                }
            }
            return new CheckResult(manifest, changes);
        }

        /**
         * Makes up to three tries. Each try downloads the catalogue (at most 512 KiB) and its
         * signature (at most 16 KiB), verifies, then parses. Any failure inside a try, including a
         * bad signature or an invalid field, starts the next try; after the last one, the last
         * exception is rethrown.
         */
        private Manifest fetchManifest() throws Exception {
            log.accept("Consultando la versión publicada...");
            Manifest manifest = null;
            Exception lastFailure = null;
            // Up to three attempts; the query string defeats intermediate caches.
            for (int attempt = 1; attempt <= 3 && manifest == null; attempt++) {
                try {
                    URI manifestUri = URI.create(MANIFEST_URI + "?attempt=" + attempt + "&t=" + System.nanoTime());
                    byte[] content = downloadSmall(manifestUri, 512 * 1024);
                    URI signatureUri = URI.create(SIGNATURE_URI + "?attempt=" + attempt + "&t=" + System.nanoTime());
                    // The signature arrives as Base64 text and is trimmed before decoding, so a
                    // trailing newline is accepted.
                    byte[] signature = Base64.getDecoder().decode(
                            new String(downloadSmall(signatureUri, 16 * 1024), StandardCharsets.US_ASCII).trim());
                    // The signature covers the raw bytes, and it is checked before Properties
                    // parses anything.
                    verifyManifestSignature(content, signature);
                    manifest = Manifest.parse(content);
                } catch (Exception exception) {
                    lastFailure = exception;
                    if (attempt < 3) {
                        // Waits 700 ms after the first failure and 1400 ms after the second; no
                        // wait follows the third.
                        Thread.sleep(700L * attempt);
                    }
                }
            }
            if (manifest == null) {
                throw lastFailure == null ? new UpdateException("No se pudo leer el catálogo de actualizaciones.") : lastFailure;
            }
            // For example, this updater's 1.0.2 against a minimum of 1.1 compares 0 < 1 at the
            // second part and throws.
            if (compareVersions(UPDATER_VERSION, manifest.minUpdaterVersion) < 0) {
                throw new UpdateException("Este actualizador es demasiado antiguo. Descarga Danmachi Updater "
                        + manifest.minUpdaterVersion + " o posterior.");
            }
            return manifest;
        }

        /**
         * The steps run in order. Every changed file is downloaded and verified in staging before
         * anything in the profile moves. Stray DanmachiClient jars are archived, each changed file
         * is swapped in with the old copy archived, retired files are archived, and the state file
         * is written last. Any exception rolls back the recorded moves, and the staging folder is
         * always deleted.
         */
        private void apply(Path profile, Manifest manifest) throws Exception {
            validateProfile(profile);
            Path root = profile.toAbsolutePath().normalize();
            Path updaterRoot = root.resolve(".danmachi-updater");
            // A random subfolder keeps each run's staging area separate.
            Path work = updaterRoot.resolve("staging").resolve(UUID.randomUUID().toString());
            // The backup folder is created even when nothing ends up archived in it.
            Path backup = updaterRoot.resolve("backups").resolve(BACKUP_TIME.format(Instant.now()));
            Files.createDirectories(work);
            Files.createDirectories(backup);

            // Read before anything moves, so the stale-file step sees the paths that the previous
            // run installed.
            ManagedState previous = ManagedState.read(root);
            Map<String, Path> downloaded = new HashMap<>();
            // createdTargets lists new files that rollback must delete. backedUpTargets maps each
            // moved-away original to its archive copy, which rollback moves back.
            List<Path> createdTargets = new ArrayList<>();
            Map<Path, Path> backedUpTargets = new HashMap<>();

            try {
                for (ManagedFile managedFile : manifest.files) {
                    Path target = resolveManaged(root, managedFile.path);
                    // Files that already match are neither downloaded nor touched.
                    if (matches(target, managedFile)) {
                        log.accept("Correcto: " + managedFile.displayName);
                        continue;
                    }
                    Path staged = resolveManaged(work, managedFile.path);
                    Files.createDirectories(staged.getParent());
                    log.accept("Descargando: " + managedFile.displayName);
                    // The staging folder mirrors the relative path, for example mods/x.jar goes to
                    // staging/<uuid>/mods/x.jar.
                    downloadFile(managedFile.uri, staged, managedFile.size);
                    // Size and digest are checked again against the catalogue, so a tampered or
                    // truncated download aborts before the profile changes.
                    if (!matches(staged, managedFile)) {
                        throw new UpdateException("La verificación falló para " + managedFile.displayName + ".");
                    }
                    downloaded.put(managedFile.path, staged);
                }

                // Runs after all downloads succeed, so a failed download leaves the stray jars
                // where they were.
                backupUnmanagedDanmachiJars(root, manifest, backup, backedUpTargets);

                for (ManagedFile managedFile : manifest.files) {
                    Path staged = downloaded.get(managedFile.path);
                    if (staged == null) {
                        continue;
                    }
                    Path target = resolveManaged(root, managedFile.path);
                    Files.createDirectories(target.getParent());
                    // The old copy moves into the backup folder at the same relative path before
                    // the new file replaces it.
                    if (Files.exists(target)) {
                        Path archived = resolveManaged(backup, managedFile.path);
                        Files.createDirectories(archived.getParent());
                        move(target, archived);
                        backedUpTargets.put(target, archived);
                    } else {
                        createdTargets.add(target);
                    }
                    move(staged, target);
                }

                // Runs after the swap. Its moves are recorded in backedUpTargets, so a failure
                // here still triggers a full rollback.
                removeStaleManagedFiles(root, previous, manifest.pathSet(), backup, backedUpTargets);
                // Written only after every move succeeds; the next run compares against this list.
                ManagedState.from(manifest).write(root);
                log.accept("Copia de seguridad: " + backup);
            } catch (Exception exception) {
                log.accept("La actualización falló; restaurando el estado anterior...");
                // Rollback failures are swallowed, so the caller always receives the original
                // exception.
                rollback(createdTargets, backedUpTargets);
                throw exception;
            } finally {
                // Staged copies are no longer needed once moved, or after a failure.
                deleteTree(work);
            }
        }

        /**
         * Moves every mods/DanmachiClient-*.jar that isn't a danmachi-client catalogue entry into
         * the backup folder at the same relative path, recording each move so rollback can undo
         * it.
         */
        private void backupUnmanagedDanmachiJars(Path root, Manifest manifest, Path backup,
                Map<Path, Path> backedUpTargets) throws IOException, UpdateException {
            Set<Path> manifestPaths = new HashSet<>();
            for (ManagedFile file : manifest.files) {
                if ("danmachi-client".equals(file.role)) {
                    manifestPaths.add(resolveManaged(root, file.path));
                }
            }
            Path mods = root.resolve("mods");
            if (!Files.isDirectory(mods)) {
                return;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods, "DanmachiClient-*.jar")) {
                for (Path candidate : stream) {
                    Path normalized = candidate.toAbsolutePath().normalize();
                    if (manifestPaths.contains(normalized)) {
                        continue;
                    }
                    // The archive path mirrors the file's location relative to the profile, and
                    // ensureInside keeps it under the backup folder.
                    Path archived = backup.resolve(root.relativize(normalized)).normalize();
                    ensureInside(backup, archived);
                    Files.createDirectories(archived.getParent());
                    move(normalized, archived);
                    backedUpTargets.put(normalized, archived);
                    log.accept("Versión anterior apartada: " + candidate.getFileName());
                }
            }
        }

        /**
         * Retires files listed in the previous state but missing from the catalogue. A file is
         * archived only when its digest still equals the recorded one, so a file the user changed
         * stays in place.
         */
        private void removeStaleManagedFiles(Path root, ManagedState previous,
                Set<String> currentPaths, Path backup, Map<Path, Path> backedUpTargets) throws Exception {
            for (StateFile stale : previous.files) {
                if (currentPaths.contains(stale.path)) {
                    continue;
                }
                Path target = resolveManaged(root, stale.path);
                if (!Files.exists(target)) {
                    continue;
                }
                // Uses the algorithm recorded in the state file for that entry.
                String currentHash = digest(target, stale.algorithm);
                if (!currentHash.equalsIgnoreCase(stale.hash)) {
                    log.accept("Se conserva un archivo modificado por el usuario: " + stale.path);
                    continue;
                }
                Path archived = resolveManaged(backup, stale.path);
                Files.createDirectories(archived.getParent());
                move(target, archived);
                backedUpTargets.put(target, archived);
                log.accept("Componente anterior retirado: " + stale.path);
            }
        }

        /**
         * First deletes files that didn't exist before the run, then moves every archived original
         * back, replacing whatever new file sits at its path. Each step ignores its own I/O error
         * so the remaining files are still restored.
         */
        private void rollback(List<Path> createdTargets, Map<Path, Path> backedUpTargets) {
            for (Path createdTarget : createdTargets) {
                try {
                    Files.deleteIfExists(createdTarget);
                } catch (IOException ignored) {
                }
            }
            List<Map.Entry<Path, Path>> entries = new ArrayList<>(backedUpTargets.entrySet());
            // Processes the originals in reverse order of their path text.
            entries.sort(Map.Entry.comparingByKey(Comparator.comparing(Path::toString).reversed()));
            for (Map.Entry<Path, Path> entry : entries) {
                try {
                    // Deletes the new file first and recreates the parent folder in case it is
                    // gone, then moves the archived copy back.
                    Files.deleteIfExists(entry.getKey());
                    Files.createDirectories(entry.getKey().getParent());
                    move(entry.getValue(), entry.getKey());
                } catch (IOException ignored) {
                }
            }
        }

        /**
         * Both the requested URI and the final one after redirects must pass validateDownloadUri.
         * Only status 200 is accepted.
         */
        private byte[] downloadSmall(URI uri, int maxBytes) throws Exception {
            validateDownloadUri(uri);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", "DanmachiUpdater/" + UPDATER_VERSION)
                    .GET()
                    .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            validateDownloadUri(response.uri());
            if (response.statusCode() != 200) {
                throw new UpdateException("El servidor de actualizaciones respondió " + response.statusCode() + ".");
            }
            // The body is fully read before this check, so the limit rejects oversized responses
            // rather than bounding memory use.
            if (response.body().length > maxBytes) {
                throw new UpdateException("La respuesta de actualización es demasiado grande.");
            }
            return response.body();
        }

        /**
         * Streams the body into target while counting bytes. It stops as soon as the count exceeds
         * expectedSize and requires an exact match at the end. For example, with expectedSize 1000
         * a 1200-byte body fails partway through, and a 900-byte body fails after the loop.
         */
        private void downloadFile(URI uri, Path target, long expectedSize) throws Exception {
            validateDownloadUri(uri);
            HttpRequest request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMinutes(3))
                    .header("User-Agent", "DanmachiUpdater/" + UPDATER_VERSION)
                    .GET()
                    .build();
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try {
                // A redirect to a disallowed host is refused before any byte is written, and the
                // open body stream is closed first.
                validateDownloadUri(response.uri());
            } catch (UpdateException error) {
                response.body().close();
                throw error;
            }
            if (response.statusCode() != 200) {
                response.body().close();
                throw new UpdateException("No se pudo descargar " + uri + " (HTTP " + response.statusCode() + ").");
            }
            long total = 0;
            try (InputStream input = new BufferedInputStream(response.body());
                 BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(target))) {
                byte[] buffer = new byte[65536];
                int read;
                // The check runs before the write, so no more than expectedSize bytes ever reach
                // the file.
                while ((read = input.read(buffer)) >= 0) {
                    total += read;
                    if (total > expectedSize) {
                        throw new UpdateException("La descarga supera el tamaño publicado.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            if (total != expectedSize) {
                throw new UpdateException("Tamaño incorrecto: se esperaban " + expectedSize + " bytes y llegaron " + total + ".");
            }
        }

        /**
         * The public key comes from the classpath resource /danmachi-public-key.txt as Base64
         * text. It is decoded into X.509 SubjectPublicKeyInfo bytes and used to verify an Ed25519
         * signature over the exact catalogue bytes.
         */
        private void verifyManifestSignature(byte[] manifest, byte[] signature) throws Exception {
            final byte[] encodedPublicKey;
            try (InputStream keyInput = DanmachiUpdater.class.getResourceAsStream("/danmachi-public-key.txt")) {
                // A build without the key resource throws here on every attempt, so no catalogue
                // is ever accepted.
                if (keyInput == null) {
                    throw new UpdateException("El actualizador no contiene la clave oficial de publicaciones.");
                }
                encodedPublicKey = Base64.getDecoder().decode(
                        new String(keyInput.readAllBytes(), StandardCharsets.US_ASCII).trim());
            }
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(manifest);
            if (!verifier.verify(signature)) {
                throw new UpdateException("La firma del catálogo de actualizaciones no es válida.");
            }
            log.accept("Catálogo oficial verificado.");
        }
    }

    /**
     * Holds the verified catalogue: five version tokens plus between 1 and 64 validated file
     * entries. The file list is stored as an immutable copy.
     */
    private static final class Manifest {
        private final String release;
        private final String modVersion;
        private final String minecraftVersion;
        private final String fabricLoaderVersion;
        private final String minUpdaterVersion;
        private final List<ManagedFile> files;

        private Manifest(String release, String modVersion, String minecraftVersion,
                String fabricLoaderVersion, String minUpdaterVersion, List<ManagedFile> files) {
            this.release = release;
            this.modVersion = modVersion;
            this.minecraftVersion = minecraftVersion;
            this.fabricLoaderVersion = fabricLoaderVersion;
            this.minUpdaterVersion = minUpdaterVersion;
            this.files = List.copyOf(files);
        }

        /**
         * Properties.load on a byte stream reads ISO-8859-1 with backslash escapes. Entries are
         * read from file.0 to file.(count-1), and a gap in the numbering fails in required.
         */
        private static Manifest parse(byte[] content) throws Exception {
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(content));
            // Only schema "1" is accepted, so a catalogue in a new format is rejected instead of
            // misread.
            if (!"1".equals(required(properties, "manifest.schema"))) {
                throw new UpdateException("Versión de catálogo no compatible.");
            }
            String release = safeToken(required(properties, "manifest.release"), "release");
            String modVersion = safeToken(required(properties, "manifest.modVersion"), "modVersion");
            String minecraftVersion = safeToken(required(properties, "manifest.minecraftVersion"), "minecraftVersion");
            String fabricLoaderVersion = safeToken(required(properties, "manifest.fabricLoaderVersion"), "fabricLoaderVersion");
            String minUpdaterVersion = safeToken(required(properties, "manifest.minUpdaterVersion"), "minUpdaterVersion");
            int count;
            try {
                count = Integer.parseInt(required(properties, "file.count"));
            } catch (NumberFormatException exception) {
                throw new UpdateException("Número de archivos no válido.");
            }
            // Between 1 and 64 entries; ManagedState.read uses the same upper limit.
            if (count < 1 || count > 64) {
                throw new UpdateException("Cantidad de archivos fuera de límites.");
            }
            List<ManagedFile> files = new ArrayList<>();
            Set<String> paths = new HashSet<>();
            for (int index = 0; index < count; index++) {
                String prefix = "file." + index + ".";
                // Backslashes become forward slashes before validation, so "mods\\x.jar" and
                // "mods/x.jar" are the same path and count as duplicates.
                String relativePath = required(properties, prefix + "path").replace('\\', '/');
                validateRelativePath(relativePath);
                if (!paths.add(relativePath)) {
                    throw new UpdateException("Ruta duplicada en el catálogo: " + relativePath);
                }
                String displayName = required(properties, prefix + "name");
                String role = safeToken(required(properties, prefix + "role"), "role");
                // URI.create throws IllegalArgumentException on malformed text; like any parse
                // failure, fetchManifest catches it and tries again.
                URI uri = URI.create(required(properties, prefix + "url"));
                validateDownloadUri(uri);
                long size;
                try {
                    size = Long.parseLong(required(properties, prefix + "size"));
                } catch (NumberFormatException exception) {
                    throw new UpdateException("Tamaño no válido para " + relativePath + ".");
                }
                // Each file must be between 1 byte and 256 MiB (268435456 bytes).
                if (size < 1 || size > 256L * 1024L * 1024L) {
                    throw new UpdateException("Tamaño fuera de límites para " + relativePath + ".");
                }
                // Uppercased so that "sha-256" is accepted and later matches the MessageDigest
                // name.
                String algorithm = required(properties, prefix + "hashAlgorithm").toUpperCase(Locale.ROOT);
                if (!algorithm.equals("SHA-256") && !algorithm.equals("SHA-512")) {
                    throw new UpdateException("Algoritmo de hash no admitido: " + algorithm);
                }
                String hash = required(properties, prefix + "hash").toLowerCase(Locale.ROOT);
                // A lowercase hex digest has 64 characters for SHA-256 and 128 for SHA-512;
                // uppercase input was lowercased on the line above.
                int expectedLength = algorithm.equals("SHA-256") ? 64 : 128;
                if (!hash.matches("[0-9a-f]{" + expectedLength + "}")) {
                    throw new UpdateException("Hash no válido para " + relativePath + ".");
                }
                files.add(new ManagedFile(relativePath, displayName, role, uri, size, algorithm, hash));
            }
            return new Manifest(release, modVersion, minecraftVersion, fabricLoaderVersion, minUpdaterVersion, files);
        }

        /**
         * Relative paths of every catalogue entry, used to find files from the previous state that
         * are no longer listed.
         */
        private Set<String> pathSet() {
            Set<String> result = new HashSet<>();
            files.forEach(file -> result.add(file.path));
            return result;
        }

        /**
         * Missing and blank values both fail; other values come back trimmed.
         */
        private static String required(Properties properties, String key) throws UpdateException {
            String value = properties.getProperty(key);
            if (value == null || value.isBlank()) {
                throw new UpdateException("Falta el campo obligatorio " + key + ".");
            }
            return value.trim();
        }
    }

    private record ManagedFile(String path, String displayName, String role, URI uri, long size,
            String algorithm, String hash) {
    }

    /**
     * The profile's record of what the last successful apply installed: release plus path,
     * algorithm and hash for each file.
     */
    private static final class ManagedState {
        private final String release;
        private final List<StateFile> files;

        private ManagedState(String release, List<StateFile> files) {
            this.release = release;
            this.files = List.copyOf(files);
        }

        /**
         * Reads only release and the file.count and file.N.* keys; schema and updatedAtUtc are
         * written but never read back.
         */
        private static ManagedState read(Path profile) throws Exception {
            Path stateFile = profile.resolve(".danmachi-updater").resolve("state.properties");
            if (!Files.isRegularFile(stateFile)) {
                // With no state file, the result has no files and the release "none".
                return new ManagedState("none", List.of());
            }
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(stateFile)) {
                properties.load(input);
            }
            int count;
            try {
                // A missing count means zero files; a non-numeric one is reported as damaged local
                // state.
                count = Integer.parseInt(properties.getProperty("file.count", "0"));
            } catch (NumberFormatException exception) {
                throw new UpdateException("El estado local del actualizador está dañado.");
            }
            if (count < 0 || count > 64) {
                throw new UpdateException("El estado local contiene una cantidad de archivos no válida.");
            }
            List<StateFile> files = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                String prefix = "file." + index + ".";
                String path = properties.getProperty(prefix + "path", "").replace('\\', '/');
                validateRelativePath(path);
                String algorithm = properties.getProperty(prefix + "hashAlgorithm", "");
                String hash = properties.getProperty(prefix + "hash", "");
                files.add(new StateFile(path, algorithm, hash));
            }
            return new ManagedState(properties.getProperty("release", "unknown"), files);
        }

        /**
         * Builds the state from the catalogue that was just applied.
         */
        private static ManagedState from(Manifest manifest) {
            List<StateFile> files = new ArrayList<>();
            for (ManagedFile file : manifest.files) {
                files.add(new StateFile(file.path, file.algorithm, file.hash));
            }
            return new ManagedState(manifest.release, files);
        }

        /**
         * Writes to state.properties.tmp and then moves it over state.properties, atomically where
         * the filesystem supports it, so a crash mid-write leaves the previous state intact.
         */
        private void write(Path profile) throws Exception {
            Path directory = profile.resolve(".danmachi-updater");
            Files.createDirectories(directory);
            Path temporary = directory.resolve("state.properties.tmp");
            Path target = directory.resolve("state.properties");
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
            move(temporary, target);
        }
    }

    private record StateFile(String path, String algorithm, String hash) {
    }

    /**
     * Requires the profile folder to exist and creates mods when it is missing. It fails when mods
     * is a regular file or can't be written to.
     */
    private static void validateProfile(Path profile) throws IOException, UpdateException {
        Path root = profile.toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            throw new UpdateException("La carpeta de la instancia no existe: " + root);
        }
        Path mods = root.resolve("mods");
        if (Files.exists(mods) && !Files.isDirectory(mods)) {
            throw new UpdateException("La ruta mods no es una carpeta.");
        }
        Files.createDirectories(mods);
        if (!Files.isWritable(mods)) {
            throw new UpdateException("No se puede escribir en la carpeta mods.");
        }
    }

    /**
     * Turns a catalogue-style relative path into an absolute path under root. It validates the
     * text first, then confirms the normalized result still lies inside root.
     */
    private static Path resolveManaged(Path root, String relativePath) throws UpdateException {
        validateRelativePath(relativePath);
        Path normalizedRoot = root.toAbsolutePath().normalize();
        // Uses the platform separator so that "mods/x.jar" resolves the same way on every OS.
        Path result = normalizedRoot.resolve(relativePath.replace('/', File.separatorChar)).normalize();
        ensureInside(normalizedRoot, result);
        return result;
    }

    /**
     * Path.startsWith compares whole path components, so a root of /a/profile contains
     * /a/profile/mods/x.jar but not /a/profile2/x.jar.
     */
    private static void ensureInside(Path root, Path target) throws UpdateException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedTarget = target.toAbsolutePath().normalize();
        if (!normalizedTarget.startsWith(normalizedRoot)) {
            throw new UpdateException("Ruta fuera de la instancia: " + target);
        }
    }

    private static void validateRelativePath(String path) throws UpdateException {
        if (path == null || path.isBlank() || path.startsWith("/") || path.startsWith("\\")
                || path.contains(":") || path.contains("..") || !path.startsWith("mods/")
                || !path.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new UpdateException("Ruta gestionada no válida: " + path);
        }
    }

    /**
     * Requires the https scheme and an exact host from DOWNLOAD_HOSTS. A missing host becomes "",
     * which never matches.
     */
    private static void validateDownloadUri(URI uri) throws UpdateException {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !DOWNLOAD_HOSTS.contains(host)) {
            throw new UpdateException("Origen de descarga no autorizado: " + uri);
        }
        // Query strings stay allowed, since fetchManifest adds them.
        if (uri.getUserInfo() != null || uri.getFragment() != null) {
            throw new UpdateException("URL de descarga no válida: " + uri);
        }
    }

    /**
     * The size is compared first, so the file is hashed only when it has the expected length.
     */
    private static boolean matches(Path file, ManagedFile expected) throws Exception {
        return Files.isRegularFile(file)
                && Files.size(file) == expected.size
                && digest(file, expected.algorithm).equalsIgnoreCase(expected.hash);
    }

    /**
     * Streams the file in 64 KiB chunks through the named MessageDigest and returns lowercase hex.
     */
    private static String digest(Path file, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream input = new BufferedInputStream(Files.newInputStream(file))) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 0xff turns a negative byte into its unsigned value, so -1 becomes "ff"
            // rather than a sign-extended string.
            builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return builder.toString();
    }

    /**
     * Tries an atomic replace first and falls back to a plain replacing move only when the
     * filesystem can't move atomically. Other I/O errors propagate.
     */
    private static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse path order puts children before their parents, so each folder is empty when
            // it is deleted. Errors are ignored so cleanup never hides the real result.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /**
     * Allows 1 to 64 characters from letters, digits, '.', '_', '+' and '-'.
     */
    private static String safeToken(String value, String field) throws UpdateException {
        if (!value.matches("[0-9A-Za-z._+\\-]{1,64}")) {
            throw new UpdateException("Valor no válido para " + field + ".");
        }
        return value;
    }

    /**
     * Compares dot-separated parts numerically, treating a missing part as 0. For example, "1.0.2"
     * against "1.0" compares 2 with 0 and returns a positive result, while "1.10" beats "1.9".
     */
    private static int compareVersions(String current, String required) {
        String[] currentParts = current.split("\\.");
        String[] requiredParts = required.split("\\.");
        int length = Math.max(currentParts.length, requiredParts.length);
        for (int index = 0; index < length; index++) {
            int currentValue = index < currentParts.length ? numericPrefix(currentParts[index]) : 0;
            int requiredValue = index < requiredParts.length ? numericPrefix(requiredParts[index]) : 0;
            int comparison = Integer.compare(currentValue, requiredValue);
            if (comparison != 0) {
                return comparison;
            }
        }
        return 0;
    }

    private static int numericPrefix(String value) {
        // Keeps the leading digits of a part, so "3-beta" gives 3. A part with no leading digits,
        // such as "rc1", gives 0.
        String digits = value.replaceFirst("^([0-9]+).*$", "$1");
        return digits.matches("[0-9]+") ? Integer.parseInt(digits) : 0;
    }

    /**
     * Checked exception for failures whose Spanish message is shown to the user as it is.
     */
    private static final class UpdateException extends Exception {
        private UpdateException(String message) {
            super(message);
        }
    }

    private record Arguments(Path profile, boolean check, boolean update) {
        /**
         * Flags can come in any order and can repeat; a later --profile overrides an earlier one.
         * An unknown token throws IllegalArgumentException, which main turns into exit status 2.
         */
        private static Arguments parse(String[] args) {
            Path profile = null;
            boolean check = false;
            boolean update = false;
            for (int index = 0; index < args.length; index++) {
                switch (args[index]) {
                    case "--profile" -> {
                        // --profile takes the next argument as its folder, so that value is never
                        // parsed as a flag.
                        index++;
                        if (index >= args.length) {
                            throw new IllegalArgumentException("Falta la carpeta después de --profile.");
                        }
                        profile = Path.of(args[index]).toAbsolutePath().normalize();
                    }
                    case "--check" -> check = true;
                    case "--update" -> update = true;
                    // Prints the version and exits at once, ignoring any arguments after it.
                    case "--version" -> {
                        System.out.println(UPDATER_VERSION);
                        System.exit(0);
                    }
                    default -> throw new IllegalArgumentException("Argumento desconocido: " + args[index]);
                }
            }
            return new Arguments(profile, check, update);
        }
    }
}
