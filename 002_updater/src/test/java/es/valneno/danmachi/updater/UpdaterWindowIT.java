/*
 * Starts the window through DanmachiUpdater.main with no mode flag and drives it as a user would:
 * StandIns.find and await poll the Swing component tree, and onSwing runs clicks and reads on the
 * event thread. Windows are disposed after each test so a later find cannot hit a leftover one.
 */
package es.valneno.danmachi.updater;

import static es.valneno.danmachi.updater.StandIns.await;
import static es.valneno.danmachi.updater.StandIns.find;
import static es.valneno.danmachi.updater.StandIns.onSwing;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The updater's window, started as its users start it with no mode flag, under a display. */
class UpdaterWindowIT {
    @TempDir
    Path work;

    @AfterEach
    void closeWindows() throws Exception {
        onSwing(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    private static JButton button(String text) {
        // Null while no button with this exact text exists, which lets await keep polling.
        return find(JButton.class, button -> text.equals(button.getText()));
    }

    private static String log() {
        // Takes the first text area found as the log.
        return find(JTextArea.class, area -> true).getText();
    }

    @Test
    void checksOnOpeningUpdatesAndChecksAgain() throws Exception {
        Path profile = Files.createDirectories(work.resolve("profile"));
        try (StandIns ignored = StandIns.start(work)) {
            DanmachiUpdater.main(new String[] {"--profile", profile.toString()});
            // The header label appearing and Actualizar becoming enabled mark the end of the check
            // that runs on opening.
            await("the check on opening", () -> find(JLabel.class,
                    label -> "DanmachiClient 1.4.0 · Minecraft 1.20.1 · paquete 1.4.0-1".equals(label.getText())) != null
                    && button("Actualizar").isEnabled());
            onSwing(() -> {
                button("Actualizar").doClick();
                return null;
            });
            await("the update", () -> log().contains("Actualización completada.") && button("Comprobar").isEnabled());
            // Once everything is installed, Actualizar must stay disabled.
            assertTrue(onSwing(() -> !button("Actualizar").isEnabled()));
            assertTrue(Files.isRegularFile(profile.resolve("mods/DanmachiClient-1.4.0.jar")));
            onSwing(() -> {
                button("Comprobar").doClick();
                return null;
            });
            await("the second check", () -> log().contains("Todo está actualizado."));
        }
    }

    @Test
    void withoutAnyProfileItAsksForOne() throws Exception {
        DanmachiUpdater.main(new String[0]);
        await("the window", () -> button("Comprobar") != null);
        onSwing(() -> {
            // invokeLater queues the click to run after this task, so onSwing returns before the
            // handler runs and opens the dialog awaited below.
            javax.swing.SwingUtilities.invokeLater(button("Comprobar")::doClick);
            return null;
        });
        await("the request for a profile", () -> find(Dialog.class, dialog -> "Instancia necesaria".equals(dialog.getTitle())) != null);
        assertTrue(onSwing(() -> find(JFrame.class, frame -> true) != null));
    }
}
