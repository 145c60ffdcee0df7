/*
 * Supports the integration tests: it runs the update server program from stubs on a copy of the
 * sample release, runs the launcher jar as its users would, and drives Swing windows. start copies
 * the release, starts UpdateServer.java with the test JDK and returns only once the server prints
 * its ready line. publish rewrites the copied release while the server keeps running, and close
 * stops the server. await, onSwing and find let a test poll window state from its own thread while
 * every Swing read happens on the event dispatch thread.
 */
package es.valneno.danmachi.updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Runs the update-server stand-in from stubs/ on a copy of its sample release, and starts the
 * programs as their users do. The JVM setting that points them at this machine comes from the
 * build (JAVA_TOOL_OPTIONS).
 */
final class StandIns implements AutoCloseable {
    /**
     * Made absolute and normalised so that paths handed to child processes do not depend on their
     * working directory.
     */
    static final Path STUBS = Path.of(System.getProperty("stubs.dir")).toAbsolutePath().normalize();
    /**
     * The JDK that runs the tests also runs the server and the launcher.
     */
    static final Path JAVA = Path.of(System.getProperty("java.home"), "bin", "java");

    /** The release folder being published; a test changes it to publish a newer release. */
    final Path release;
    private final Process server;

    private StandIns(Path release, Process server) {
        this.release = release;
        this.server = server;
    }

    static StandIns start(Path work) throws Exception {
        return start(work, STUBS.resolve("prism"));
    }

    static StandIns start(Path work, Path prism) throws Exception {
        // copyTree refuses a target that already exists, so start is called at most once per work
        // folder.
        Path release = work.resolve("release");
        copyTree(STUBS.resolve("release"), release);
        // java given a .java file runs it as a single-file source program; stderr is merged into
        // stdout so one reader sees all output.
        Process server = new ProcessBuilder(JAVA.toString(), STUBS.resolve("UpdateServer.java").toString(),
                release.toString(), prism.toString()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder log = new StringBuilder();
        String line;
        // Lines before the ready line are kept only for the error message below.
        while ((line = output.readLine()) != null && !line.startsWith("Update server stand-in publishing")) {
            log.append(line).append('\n');
        }
        // null means the output ended before the ready line, so the server exited or failed to
        // start.
        if (line == null) {
            throw new IllegalStateException("The update server stand-in did not start:\n" + log);
        }
        // Keeps reading the server output so the server cannot block on a full pipe; as a daemon
        // thread it does not keep the JVM alive.
        Thread drain = new Thread(() -> output.lines().forEach(ignored -> { }));
        drain.setDaemon(true);
        drain.start();
        return new StandIns(release, server);
    }

    /** Publishes a newer release in which DanmachiClient-{modVersion}.jar replaces the current client. */
    void publish(String modVersion, String minUpdaterVersion) throws IOException {
        // Every DanmachiClient- jar is removed first, so the release holds exactly one client
        // after publishing.
        try (Stream<Path> jars = Files.list(release.resolve("mods"))) {
            for (Path jar : jars.filter(path -> path.getFileName().toString().startsWith("DanmachiClient-")).toList()) {
                Files.delete(jar);
            }
        }
        Files.writeString(release.resolve("mods/DanmachiClient-" + modVersion + ".jar"), "DanmachiClient " + modVersion);
        // release.properties is overwritten as a whole with these five keys.
        Files.writeString(release.resolve("release.properties"), "release=" + modVersion + "-1\nmodVersion=" + modVersion
                + "\nminecraftVersion=1.20.1\nfabricLoaderVersion=0.15.11\nminUpdaterVersion=" + minUpdaterVersion + "\n");
    }

    @Override
    public void close() throws InterruptedException {
        // Waits at most 30 seconds after destroy and ignores whether the process has exited by
        // then.
        server.destroy();
        server.waitFor(30, TimeUnit.SECONDS);
    }

    record Run(int exit, String out, String err) {
    }

    /** Runs {@code java -jar jar args} with extra environment variables and waits for it. */
    static Run run(Path jar, Map<String, String> environment, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA.toString(), "-jar", jar.toString()));
        command.addAll(List.of(args));
        // Output goes to files instead of pipes so the child cannot block on a full buffer; both
        // files are read after it exits.
        Path out = Files.createTempFile("run", ".out");
        Path err = Files.createTempFile("run", ".err");
        ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile());
        // The child inherits this JVM's environment; entries in the map override inherited ones of
        // the same name.
        builder.environment().putAll(environment);
        Process process = builder.start();
        // After three minutes the child is killed and the test fails with the command line.
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new IllegalStateException("Timed out: " + command);
        }
        return new Run(process.exitValue(), Files.readString(out), Files.readString(err));
    }

    static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                // Files.walk lists a folder before its contents, so directories exist before their
                // files; the source root resolves to target itself, and copying a directory
                // creates it empty.
                Files.copy(path, target.resolve(source.relativize(path).toString()));
            }
        }
    }

    /** Waits up to two minutes until the condition, read on the Swing thread, holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        Instant end = Instant.now().plus(Duration.ofMinutes(2));
        // The condition is checked before the first sleep, so a condition that already holds
        // returns at once; an exception from the condition ends the wait.
        while (!onSwing(condition)) {
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }

    static <T> T onSwing(Callable<T> task) throws Exception {
        // Single-element arrays carry the result and any exception out of the Runnable.
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        // Blocks until the task has run on the Swing thread; invokeAndWait cannot be called from
        // that thread itself.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            // Rethrows the task's exception, unchanged, on the calling thread.
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** The first showing component of the type that matches, in any window, or null; call on the Swing thread. */
    static <T> T find(Class<T> type, Predicate<T> test) {
        for (Window window : Window.getWindows()) {
            // Window.getWindows also returns hidden windows, so only showing ones are searched.
            T found = window.isShowing() ? find(window, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T> T find(Component component, Class<T> type, Predicate<T> test) {
        // Depth-first and pre-order: a component is tested before its children, and the first
        // match in component order wins.
        if (type.isInstance(component) && test.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
