/*
 * Starts the launcher window inside the test JVM through DanmachiLauncher.main, so its Swing
 * components can be found and clicked. The first attempt runs with no StandIns server and must
 * show the failure screen; the server is then started and Reintentar is clicked. The launch is
 * confirmed through the log that the engine stub writes in the data folder, and the test waits for
 * the window to close itself.
 */
package es.valneno.danmachi.updater;

import static es.valneno.danmachi.updater.StandIns.await;
import static es.valneno.danmachi.updater.StandIns.find;
import static es.valneno.danmachi.updater.StandIns.onSwing;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's window, started as its users start it with no mode flag, under a display. */
class LauncherWindowIT {
    @TempDir
    Path work;

    /**
     * find only searches showing windows, so this turns false once the window closes; like find,
     * it must run on the Swing thread, which await ensures.
     */
    private static boolean showsTitle(String text) {
        return find(JLabel.class, label -> text.equals(label.getText())) != null;
    }

    @Test
    void failureOffersReintentarWhichPreparesAndLaunchesPrism() throws Exception {
        Path data = work.resolve("data");
        // main must return while the window stays open, or the waits below would never start.
        DanmachiLauncher.main(new String[] {"--data-dir", data.toString()});
        await("the failure without the update server", () -> showsTitle("No se pudo iniciar Danmachi"));
        // The button is looked up before the server starts and clicked afterwards, so the same
        // window retries rather than a new one.
        JButton retry = onSwing(() -> find(JButton.class, button -> "Reintentar".equals(button.getText())));

        try (StandIns ignored = StandIns.start(work)) {
            // doClick runs on the Swing thread; null is returned only because onSwing takes a
            // Callable.
            onSwing(() -> {
                retry.doClick();
                return null;
            });
            await("the launch", () -> showsTitle("Minecraft se está iniciando"));
            Path log = data.resolve("prism-data/prism-stand-in.log");
            // The stub log shows that the gate ran inside the launched process: its output, then
            // its exit code 0.
            await("the pre-launch gate", () -> Files.exists(log) && Files.readString(log).contains("PreLaunchCommand exit code"));
            String prism = Files.readString(log);
            assertTrue(prism.contains("prismlauncher --dir " + data.resolve("prism-data") + " --launch "
                    + LauncherIT.INSTANCE + "\n"), prism);
            assertTrue(prism.contains("PRELAUNCH_OK mod=1.4.0\n"), prism);
            assertTrue(prism.contains("PreLaunchCommand exit code: 0\n"), prism);
            await("the window to close itself", () -> !showsTitle("Minecraft se está iniciando"));
        }
    }
}
