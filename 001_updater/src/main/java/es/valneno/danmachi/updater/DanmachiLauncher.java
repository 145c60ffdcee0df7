/*
 * Decides from the command-line flags how to run: print the version, print a diagnostic report,
 * prepare without launching, check an instance folder before launch, or open a Swing window that
 * prepares and launches. Headless modes write key=value lines to stdout and end with exit status 0
 * on success, 1 on failure and 2 for bad arguments, a missing profile or no display. The window
 * and prepare-only modes both call prepare(), which chains ManagedPrismEngine (engine, gate jar,
 * instance, launch) with SecureUpdateEngine (manifest and update). Their separate progress is
 * folded into one bar that runs from 0 to 100 and never moves backwards. The window runs prepare
 * on a SwingWorker and sends log lines and progress back to the event thread.
 */
package es.valneno.danmachi.updater;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Official ValneNo launcher and preparation supervisor.
 *
 * This executable never owns Microsoft authentication. It prepares a private,
 * verified Prism engine and the official Danmachi instance, then delegates the
 * explicit sign-in and launch to Prism's own supported interface.
 */
public final class DanmachiLauncher {

    private static final Color GOLD = new Color(0xE1, 0xB8, 0x5F);
    private static final Color GOLD_HOVER = new Color(0xF2, 0xCD, 0x7A);
    private static final Color INK = new Color(0x0A, 0x0F, 0x19);
    /**
     * The alpha of 242 out of 255 leaves the card slightly translucent over the gradient
     * background.
     */
    private static final Color PANEL = new Color(0x19, 0x21, 0x30, 242);
    private static final Color TEXT = new Color(0xF2, 0xF5, 0xFA);
    private static final Color MUTED = new Color(0xA6, 0xB2, 0xC5);
    private static final Color SUCCESS = new Color(0x5C, 0xD3, 0x9B);
    private static final Color ERROR = new Color(0xF4, 0x6F, 0x78);
    /**
     * Resolved once when the class initializes, so every mode and the gate jar installation see
     * the same value.
     */
    private static final String VERSION = loadVersion();

    private DanmachiLauncher() {
    }

    /**
     * Parsing lets through at most one mode flag, so the order of the checks below only decides
     * between a mode and the default window.
     */
    public static void main(String[] args) {
        final Arguments arguments;
        try {
            arguments = Arguments.parse(args);
            if (arguments.dataRoot() != null) {
                // The data directory is published before any mode runs, so it is already set
                // whichever branch follows.
                System.setProperty("valneno.launcher.dataDir", arguments.dataRoot().toString());
            }
        } catch (Exception e) {
            System.err.println(rootMessage(e));
            // The return after System.exit is needed: without it, arguments would not be
            // definitely assigned on this path and the final variable could not be read below.
            System.exit(2);
            return;
        }

        if (arguments.version()) {
            System.out.println(VERSION);
            return;
        }
        if (arguments.diagnose()) {
            System.exit(runDiagnose());
            return;
        }
        if (arguments.preLaunch()) {
            // The headless property is set before anything touches AWT, so the console modes work
            // on machines without a display.
            System.setProperty("java.awt.headless", "true");
            System.exit(runPreLaunch(arguments.profile()));
            return;
        }
        if (arguments.prepareOnly()) {
            System.setProperty("java.awt.headless", "true");
            System.exit(runPrepareOnly());
            return;
        }
        // The window mode alone needs a display; it fails with the same status 2 as bad arguments.
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("ValneNo Launcher necesita una sesión gráfica para iniciar Minecraft.");
            System.exit(2);
            return;
        }
        // Swing components must be built on the event thread, and configureSwing runs first so the
        // UIManager fonts apply to the components the window creates.
        SwingUtilities.invokeLater(() -> {
            configureSwing();
            new LauncherWindow().show();
        });
    }

    /**
     * Builds the default engine with a logger that prefixes INFO= and a progress listener that
     * does nothing, and reads only its distribution. The capability lines are fixed text; any
     * failure while building the engine becomes DIAGNOSE_ERROR and status 1.
     */
    private static int runDiagnose() {
        try {
            final ManagedPrismEngine.EngineDistribution distribution =
                    ManagedPrismEngine.createDefault(line -> System.out.println("INFO=" + line), progress -> { })
                            .distribution();
            System.out.println("VALNENO_LAUNCHER_OK");
            System.out.println("launcherVersion=" + VERSION);
            System.out.println("mode=managed-private-prism");
            System.out.println("engineVersion=" + distribution.version());
            System.out.println("engineArchiveSha256=" + distribution.sha256());
            System.out.println("authentication=microsoft-via-prism-only");
            System.out.println("instanceCreation=automatic");
            System.out.println("preLaunchGate=required");
            System.out.println("offlineIdentity=false");
            return 0;
        } catch (Exception e) {
            System.err.println("DIAGNOSE_ERROR=" + rootMessage(e));
            return 1;
        }
    }

    /**
     * Runs prepare with launch=false. pendingFiles=0 is printed as a constant, because prepare
     * throws unless the update verified. Failures also print a full stack trace, unlike the other
     * modes.
     */
    private static int runPrepareOnly() {
        try {
            PreparationResult result = prepare(false, System.out::println,
                    progress -> System.out.println("PROGRESS=" + progress.percent() + " " + progress.message()));
            System.out.println("MANAGED_PREPARE_OK");
            System.out.println("engineVersion=" + result.engineVersion());
            System.out.println("instanceId=" + result.instance().id());
            System.out.println("minecraftVersion=" + result.instance().minecraftVersion());
            System.out.println("fabricLoaderVersion=" + result.instance().fabricLoaderVersion());
            System.out.println("modVersion=" + result.update().modVersion());
            System.out.println("pendingFiles=0");
            return 0;
        } catch (Exception e) {
            System.err.println("PREPARE_ERROR=" + rootMessage(e));
            e.printStackTrace(System.err);
            return 1;
        }
    }

    /**
     * Reads the managed instance from the profile folder and updates its game directory against
     * that instance's Minecraft and Fabric versions, using the update overload that takes no
     * manifest. A missing folder returns 2 and any other failure returns 1.
     */
    private static int runPreLaunch(Path profile) {
        if (profile == null) {
            System.err.println("PRELAUNCH_ERROR=Falta la carpeta de la instancia administrada.");
            return 2;
        }
        try {
            final ManagedPrismEngine.ManagedInstance instance =
                    ManagedPrismEngine.readManagedInstance(profile);
            final SecureUpdateEngine.UpdateResult result = new SecureUpdateEngine(
                    System.out::println,
                    progress -> System.out.println("PROGRESS=" + progress.percent() + " " + progress.message()))
                    .update(instance.gameDirectory(), new SecureUpdateEngine.ExpectedPlatform(
                            instance.minecraftVersion(), instance.fabricLoaderVersion()));
            if (!result.verified()) {
                // An update that returns without being verified is treated as a failure, so the
                // pre-launch gate can never report success for it.
                throw new IllegalStateException("La verificación final no quedó confirmada.");
            }
            System.out.println("PRELAUNCH_OK mod=" + result.modVersion());
            return 0;
        } catch (Exception e) {
            System.err.println("PRELAUNCH_ERROR=" + rootMessage(e));
            return 1;
        }
    }

    /**
     * The order matters: engine first, then the manifest, then the gate jar and instance (which
     * need the manifest), then the update, then the instance check, and only then launch. Any
     * exception aborts before launch.
     */
    private static PreparationResult prepare(boolean launch, Consumer<String> logger,
                                             Consumer<OverallProgress> progressListener)
            throws Exception {
        Objects.requireNonNull(logger);
        Objects.requireNonNull(progressListener);
        // A one-element array serves as a mutable cell that the lambda can capture. The lock also
        // makes calls into progressListener run one at a time.
        final int[] maxPercent = { 0 };
        final Consumer<OverallProgress> overallReporter = progress -> {
            final int max;
            synchronized (maxPercent) {
                // Clamps to 0..100 and then keeps the highest value seen, so a report can't pull
                // the bar back. For example, after 45 a report of 36 is shown as 45, and a report
                // of 130 becomes 100.
                max = Math.max(
                        maxPercent[0],
                        Math.max(0,
                                Math.min(100, progress.percent())));
                maxPercent[0] = max;
                progressListener.accept(new OverallProgress(max, progress.message()));
            }
        };

        final ManagedPrismEngine engine = ManagedPrismEngine.createDefault(logger, progress ->
                overallReporter.accept(new OverallProgress(Math.min(45, progress.percent()), progress.message())));
        engine.ensureEngine();

        final SecureUpdateEngine updater = new SecureUpdateEngine(logger, progress ->
                overallReporter.accept(new OverallProgress(45 + progress.percent() / 2, progress.message())));
        // Reported by hand because the manifest fetch has no progress of its own; if the engine
        // already passed 36, the bar stays where it is.
        overallReporter.accept(new OverallProgress(36, "Comprobando la publicación oficial…"));
        final SecureUpdateEngine.RemoteManifest manifest = updater.fetchVerifiedManifest();
        final ManagedPrismEngine.ManagedInstance instance = engine.ensureInstance(
                manifest, engine.installGateJar(ManagedPrismEngine.locateCurrentJar(), VERSION));
        final SecureUpdateEngine.UpdateResult result = updater.update(
                instance.gameDirectory(), manifest, new SecureUpdateEngine.ExpectedPlatform(
                        instance.minecraftVersion(), instance.fabricLoaderVersion()));
        if (!result.verified()) {
            throw new IllegalStateException("La verificación final de Danmachi no quedó confirmada.");
        }
        engine.verifyInstance(instance);
        if (launch) {
            // Launch happens only after both the update and the instance have been verified.
            engine.launch(instance);
        }
        overallReporter.accept(new OverallProgress(100,
                launch ? "Iniciando Minecraft…" : "Instalación verificada."));
        return new PreparationResult(engine.distribution().version(), instance, result);
    }

    /**
     * Sets global Swing font defaults. If a named font is not installed, Java substitutes its
     * default logical font, so a missing font does not stop the window from opening.
     */
    private static void configureSwing() {
        UIManager.put("Label.font", new Font("Segoe UI", Font.PLAIN, 14));
        UIManager.put("Button.font", new Font("Segoe UI Semibold", Font.PLAIN, 14));
        UIManager.put("ProgressBar.font", new Font("Segoe UI Semibold", Font.PLAIN, 12));
        UIManager.put("ToolTip.font", new Font("Segoe UI", Font.PLAIN, 12));
    }

    /**
     * A missing resource, a missing key and a read error all yield "desarrollo"; a value that is
     * present is trimmed.
     */
    private static String loadVersion() {
        try (InputStream input = DanmachiLauncher.class.getResourceAsStream("/launcher.properties")) {
            if (input == null) {
                return "desarrollo";
            }
            final Properties properties = new Properties();
            properties.load(input);
            return properties.getProperty("launcher.version", "desarrollo").trim();
        } catch (Exception e) {
            return "desarrollo";
        }
    }

    /**
     * Follows the cause chain to the deepest throwable, stopping if an exception names itself as
     * its cause. For example, an ExecutionException wrapping IllegalStateException("La
     * verificación final…") yields that Spanish message. A null or blank message falls back to the
     * simple class name.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        final String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    /**
     * Window state is only touched on the event thread: from show and retry, and from the worker's
     * process and done callbacks.
     */
    private static final class LauncherWindow {

        private final JFrame frame;
        private final JLabel title;
        private final JLabel detail;
        private final JLabel activity;
        private final JProgressBar progress;
        private final JTextArea logArea;
        private final JButton retry;
        /**
         * Set while a worker is running, so a second click can't start a parallel preparation.
         */
        private boolean working;

        LauncherWindow() {
            frame = new JFrame("ValneNo · Danmachi");
            title = label("Preparando ValneNo", 27, Font.BOLD, TEXT);
            detail = htmlLabel("Todo se configurará automáticamente. Solo Microsoft puede pedirte iniciar sesión.",
                    14, MUTED);
            activity = label("Iniciando…", 13, Font.PLAIN, MUTED);
            progress = new JProgressBar(0, 100);
            logArea = new JTextArea();
            retry = new RoundedButton("Reintentar");

            // Closing the window ends the JVM, even while preparation is still running.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setMinimumSize(new Dimension(720, 470));
            frame.setSize(760, 580);
            frame.setLocationRelativeTo(null);
            frame.setContentPane(buildContent());
            retry.addActionListener(this::retry);
            // The retry button stays hidden until showFailure reveals it.
            retry.setVisible(false);
        }

        void show() {
            // The frame is made visible before the work starts, so the user sees the initial state
            // straight away.
            frame.setVisible(true);
            start();
        }

        /**
         * Nested BorderLayouts: header at the top, the card in the centre (title, then progress
         * and log, then the button row), and the footer at the bottom.
         */
        private JPanel buildContent() {
            final GradientPanel root = new GradientPanel();
            root.setLayout(new BorderLayout(0, 18));
            root.setBorder(BorderFactory.createEmptyBorder(34, 42, 28, 42));

            final JPanel header = transparentPanel(new BorderLayout(0, 6));
            header.add(label("VALNENO", 13, Font.BOLD, GOLD), BorderLayout.NORTH);
            header.add(label("Danmachi", 32, Font.BOLD, TEXT), BorderLayout.CENTER);
            header.add(label("Acceso automático a la modalidad", 14, Font.PLAIN, MUTED), BorderLayout.SOUTH);
            root.add(header, BorderLayout.NORTH);

            final RoundedPanel card = new RoundedPanel(PANEL, 24);
            card.setLayout(new BorderLayout(0, 16));
            card.setBorder(BorderFactory.createEmptyBorder(26, 30, 24, 30));

            final JPanel titleBlock = transparentPanel(new BorderLayout(0, 10));
            titleBlock.add(title, BorderLayout.NORTH);
            titleBlock.add(detail, BorderLayout.CENTER);
            card.add(titleBlock, BorderLayout.NORTH);

            final JPanel progressBlock = transparentPanel(new BorderLayout(0, 12));
            progress.setValue(0);
            progress.setStringPainted(true);
            progress.setForeground(GOLD);
            progress.setBackground(new Color(0x2C, 0x36, 0x47));
            progress.setBorderPainted(false);
            progress.setPreferredSize(new Dimension(100, 24));
            progressBlock.add(progress, BorderLayout.NORTH);
            progressBlock.add(activity, BorderLayout.CENTER);
            logArea.setEditable(false);
            logArea.setRows(4);
            logArea.setFont(new Font("Consolas", Font.PLAIN, 11));
            logArea.setForeground(MUTED);
            logArea.setBackground(new Color(0x0D, 0x13, 0x1E));
            logArea.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            logArea.setLineWrap(true);
            logArea.setWrapStyleWord(true);
            final JScrollPane logScroll = new JScrollPane(logArea);
            logScroll.setBorder(BorderFactory.createLineBorder(new Color(0x38, 0x44, 0x58)));
            logScroll.setVisible(false);
            // The name is how setDetailsVisible finds this scroll pane among the children of
            // progressBlock.
            logScroll.setName("details");
            progressBlock.add(logScroll, BorderLayout.SOUTH);
            card.add(progressBlock, BorderLayout.CENTER);

            final JPanel buttonRow = transparentPanel(new BorderLayout());
            buttonRow.add(retry, BorderLayout.EAST);
            card.add(buttonRow, BorderLayout.SOUTH);
            root.add(card, BorderLayout.CENTER);

            final JLabel footer = htmlLabel("Prism Launcher se descarga desde su publicación oficial. "
                    + "ValneNo no está afiliado con Prism, Mojang ni Microsoft.", 11, MUTED);
            footer.setHorizontalAlignment(SwingConstants.CENTER);
            root.add(footer, BorderLayout.SOUTH);
            return root;
        }

        /**
         * Called for the first run and for every retry. It resets all text, the log and the bar,
         * because the same window is reused.
         */
        private void start() {
            if (working) {
                return;
            }
            working = true;
            retry.setVisible(false);
            title.setText("Preparando ValneNo");
            title.setForeground(TEXT);
            detail.setText("<html>Todo se configurará automáticamente. Solo Microsoft puede "
                    + "pedirte iniciar sesión.</html>");
            activity.setText("Comprobando el entorno…");
            // The bar must go back to 0 here; otherwise process() would keep the old, higher value
            // from a failed run, since it takes the maximum of the current and new values.
            progress.setValue(0);
            progress.setString("0 %");
            logArea.setText("");
            setDetailsVisible(false);

            new SwingWorker<PreparationResult, UiUpdate>() {
                // Runs off the event thread. Inside these lambdas the name progress is the
                // OverallProgress parameter, not the progress bar field.
                @Override
                protected PreparationResult doInBackground() throws Exception {
                    return prepare(true,
                            line -> publish(new UiUpdate(null, null, line)),
                            progress -> publish(new UiUpdate(
                                    progress.percent(), progress.message(), null)));
                }

                // Runs on the event thread with batches of published updates. Each update carries
                // only a log line or only a percent and message, so each part is checked on its
                // own.
                @Override
                protected void process(List<UiUpdate> updates) {
                    for (UiUpdate update : updates) {
                        if (update.log() != null && !update.log().isBlank()) {
                            logArea.append(update.log() + System.lineSeparator());
                        }
                        if (update.percent() != null) {
                            // The maximum is taken again here, so the bar cannot go backwards even
                            // if batches are handled late.
                            final int max = Math.max(progress.getValue(), update.percent());
                            progress.setValue(max);
                            progress.setString(max + " %");
                        }
                        if (update.message() != null && !update.message().isBlank()) {
                            activity.setText(update.message());
                        }
                    }
                }

                // Runs on the event thread once prepare ends. working is cleared first so a retry
                // can start after a failure; get() returns the result or rethrows the failure
                // wrapped in ExecutionException.
                @Override
                protected void done() {
                    working = false;
                    try {
                        final PreparationResult result = get();
                        progress.setValue(100);
                        progress.setString("100 %");
                        title.setText("Minecraft se está iniciando");
                        title.setForeground(SUCCESS);
                        detail.setText("<html>La versión " + result.update().modVersion()
                                + " está verificada. Si Microsoft necesita confirmar tu sesión, "
                                + "hazlo en la ventana de Prism; el proceso continuará automáticamente.</html>");
                        activity.setText("Puedes cerrar esta ventana.");
                        // A one-shot timer disposes of the window 3.5 seconds after launch;
                        // dispose does not trigger the exit-on-close action.
                        final Timer timer = new Timer(3500, event -> frame.dispose());
                        timer.setRepeats(false);
                        timer.start();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        showFailure("La preparación fue interrumpida.");
                    } catch (ExecutionException e) {
                        showFailure(rootMessage(e));
                    }
                }
            }.execute();
        }

        /**
         * Keeps the progress bar where it stopped, and shows the retry button and the log so the
         * user can see what failed.
         */
        private void showFailure(String message) {
            title.setText("No se pudo iniciar Danmachi");
            title.setForeground(ERROR);
            detail.setText("<html>La instalación anterior se ha conservado. Puedes volver a "
                    + "intentarlo sin tomar ninguna decisión adicional.</html>");
            activity.setText(message);
            retry.setVisible(true);
            setDetailsVisible(true);
        }

        private void retry(ActionEvent event) {
            start();
        }

        /**
         * Searches the siblings of the progress bar (the children of progressBlock) for the scroll
         * pane named "details", then revalidates so the layout makes room for it or closes the
         * gap.
         */
        private void setDetailsVisible(boolean visible) {
            for (Component component : progress.getParent().getComponents()) {
                if (component instanceof JScrollPane logScroll && "details".equals(logScroll.getName())) {
                    logScroll.setVisible(visible);
                }
            }
            frame.revalidate();
        }
    }

    /**
     * With no arguments every flag is false, which means window mode. A repeated flag is allowed,
     * and a later --profile or --data-dir value replaces the earlier one.
     */
    private record Arguments(boolean version, boolean diagnose, boolean prepareOnly,
                             boolean preLaunch, Path profile, Path dataRoot) {

        static Arguments parse(String[] args) {
            boolean version = false;
            boolean diagnose = false;
            boolean prepareOnly = false;
            boolean preLaunch = false;
            Path profile = null;
            Path dataRoot = null;
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--version" -> version = true;
                    case "--diagnose" -> diagnose = true;
                    case "--prepare-only" -> prepareOnly = true;
                    case "--prelaunch" -> preLaunch = true;
                    // The value is the next argument. "--profile" at the end of the list is an
                    // error, and the path is made absolute and normalized.
                    case "--profile" -> {
                        i++;
                        if (i >= args.length) {
                            throw new IllegalArgumentException("Falta el valor de --profile.");
                        }
                        profile = Path.of(args[i]).toAbsolutePath().normalize();
                    }
                    case "--data-dir" -> {
                        i++;
                        if (i >= args.length) {
                            throw new IllegalArgumentException("Falta el valor de --data-dir.");
                        }
                        dataRoot = Path.of(args[i]).toAbsolutePath().normalize();
                    }
                    // Any token that is not a known flag or a flag's value is rejected, so a stray
                    // path fails instead of being ignored.
                    default -> throw new IllegalArgumentException("Argumento no reconocido: " + args[i]);
                }
            }
            // Counts the mode flags: "--version --diagnose" gives 2 and is rejected.
            if ((version ? 1 : 0) + (diagnose ? 1 : 0) + (prepareOnly ? 1 : 0) + (preLaunch ? 1 : 0) > 1) {
                throw new IllegalArgumentException("Solo se puede solicitar un modo de ejecución.");
            }
            // "--prelaunch --profile dir" is accepted; "--profile dir" alone is rejected.
            if (profile != null && !preLaunch) {
                throw new IllegalArgumentException("--profile solo se admite con --prelaunch.");
            }
            return new Arguments(version, diagnose, prepareOnly, preLaunch, profile, dataRoot);
        }
    }

    /**
     * Percent may be outside 0..100 when it is created; prepare's reporter clamps it before the
     * listener sees it.
     */
    private record OverallProgress(int percent, String message) {
    }

    private record PreparationResult(String engineVersion, ManagedPrismEngine.ManagedInstance instance,
                                     SecureUpdateEngine.UpdateResult update) {
    }

    /**
     * A boxed Integer, so null can mean "no progress in this update", as with log-only updates.
     */
    private record UiUpdate(Integer percent, String message, String log) {
    }

    /**
     * Not opaque, so the painted gradient or card shows through behind its children.
     */
    private static JPanel transparentPanel(LayoutManager layout) {
        final JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    /**
     * The float size is rounded to the whole point size that Font needs.
     */
    private static JLabel label(String text, float size, int style, Color color) {
        final JLabel label = new JLabel(text);
        label.setFont(new Font("Segoe UI", style, Math.round(size)));
        label.setForeground(color);
        return label;
    }

    /**
     * Wraps the text in html tags so Swing wraps long text to the label's width.
     */
    private static JLabel htmlLabel(String text, float size, Color color) {
        final JLabel label = new JLabel("<html>" + text + "</html>");
        label.setFont(new Font("Segoe UI", Font.PLAIN, Math.round(size)));
        label.setForeground(color);
        return label;
    }

    /**
     * Paints a diagonal gradient from the top-left to the bottom-right, then a faint gold circle.
     * With x = width - 280 and a 430 px diameter, the circle extends 150 px past the right edge;
     * with y = -170, its top is clipped.
     */
    private static final class GradientPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            final Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setPaint(new GradientPaint(0, 0, new Color(0x12, 0x1B, 0x2B),
                    getWidth(), getHeight(), INK));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.setColor(new Color(225, 184, 95, 24));
            g2.fillOval(getWidth() - 280, -170, 430, 430);
            g2.dispose();
        }
    }

    /**
     * Not opaque, so the area outside the rounded shape shows the parent. The shape is width-1 by
     * height-1 so the 1 px outline stays inside the bounds.
     */
    private static class RoundedPanel extends JPanel {
        private final Color fill;
        private final int radius;

        RoundedPanel(Color fill, int radius) {
            this.fill = fill;
            this.radius = radius;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            final Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            final RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
                    0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            g2.setColor(fill);
            g2.fill(shape);
            g2.setColor(new Color(255, 255, 255, 20));
            g2.setStroke(new BasicStroke(1));
            g2.draw(shape);
            g2.dispose();
            // The superclass runs after the custom fill; because the panel is not opaque, it does
            // not paint over the rounded shape.
            super.paintComponent(graphics);
        }
    }

    /**
     * The content-area fill is turned off so the only background is the custom rounded gold fill.
     * The change listener repaints when the button model changes, such as on rollover, so the
     * hover colour updates.
     */
    private static final class RoundedButton extends JButton {

        RoundedButton(String text) {
            super(text);
            setForeground(INK);
            setBackground(GOLD);
            setBorder(BorderFactory.createEmptyBorder(11, 22, 11, 22));
            setContentAreaFilled(false);
            setFocusPainted(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addChangeListener(event -> repaint());
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            final Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Only the fill colour changes on rollover; the label is painted by the superclass on
            // top.
            g2.setColor(getModel().isRollover() ? GOLD_HOVER : GOLD);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
            g2.dispose();
            super.paintComponent(graphics);
        }

        /**
         * Width is the text width plus 44, matching the 22 px left and right padding; height is
         * fixed at 42, which is the 11 px top and bottom padding plus room for one line.
         */
        @Override
        public Dimension getPreferredSize() {
            final FontMetrics fontMetrics = getFontMetrics(getFont());
            return new Dimension(fontMetrics.stringWidth(getText()) + 44, 42);
        }
    }
}
