/*
 * Drives the command shell window through Swing as a user would. The shell is built on the event
 * dispatch thread, a command is appended to its interaction area and a typed newline is
 * dispatched, and the shell's private text areas are then read through reflection. One test
 * deploys the HMIP backend on a Vert.x whose shared map holds one access point and waits for the
 * answer to appear. The other answers the shell's input dialogs from the test thread and checks
 * the notification and prompt areas afterwards. Both tests are skipped on a headless JVM, and
 * tearDown disposes the window on the event dispatch thread before closing Vert.x.
 */
package de.eq3.cbcs.vertx.eventbus.shell;

import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.backend.HMIPBackendVerticle;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shell window on a Vert.x with the backend: "lap" typed into the command area and Enter
 * pressed, the backend's answer appears in the notification area. Needs a display (xvfb-run).
 */
public class EventBusCommandShellTest {

    /**
     * Placed in the shared access point map by the first test and expected in the backend's
     * answer; the second test selects it with the ap command.
     */
    private static final String AP = "3014F711A000000000000001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Vertx vertx;
    private EventBusCommandShell shell;

    @After
    public void tearDown() throws Exception {
        if (shell != null) {
            // Swing windows must be disposed on the event dispatch thread, and invokeAndWait makes
            // sure the window is gone before Vert.x closes.
            SwingUtilities.invokeAndWait(shell::dispose);
        }
        if (vertx != null) {
            CountDownLatch closed = new CountDownLatch(1);
            vertx.close(r -> closed.countDown());
            // The await result is ignored, so a slow close just ends teardown after 5 seconds.
            closed.await(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void typedCommandIsAnsweredInTheNotificationArea() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // ServiceProperties is initialized from an empty temporary file before the backend or the
        // shell is created.
        ServiceProperties.init(folder.newFile().getPath());
        vertx = Vertx.vertx();
        // The assertion below looks for AP in the answer to lap, and this entry is the only place
        // AP is made known to the backend.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP, new ShareableHMIPAccessPoint(vertx, AP));
        CountDownLatch deployed = new CountDownLatch(1);
        // The latch counts down whether the deployment succeeded or failed, so only a timeout is
        // caught here.
        vertx.deployVerticle(new HMIPBackendVerticle(), r -> deployed.countDown());
        assertTrue(deployed.await(5, TimeUnit.SECONDS));

        // Building, initializing and typing all happen in one event dispatch thread call, because
        // Swing components may only be touched there.
        SwingUtilities.invokeAndWait(() -> {
            shell = new EventBusCommandShell();
            shell.initialize(vertx);
            type("lap");
        });

        JTextArea notifications = area("notificationTextArea");
        long end = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 seconds; on a miss the loop falls through to the
        // assertion, which prints the whole area.
        while (!notifications.getText().contains(AP) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String text = notifications.getText();
        assertTrue(text, text.contains("Requested list of access points.") && text.contains("RESPONSE_ACCESS_POINT_LIST")
                && text.contains(AP));
    }

    @Test
    public void channelThatIsNoNumberIsReportedAndThePromptFollows() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        ServiceProperties.init(folder.newFile().getPath());
        vertx = Vertx.vertx();
        SwingUtilities.invokeAndWait(() -> {
            shell = new EventBusCommandShell();
            shell.initialize(vertx);
            type("ap " + AP);
            // Fills the shell's device list from a device-list line, as
            // BackendNotificationLogWriterTest does, so valget has a device without the backend
            // being deployed.
            shell.parseDevices("RESPONSE_DEVICE_LIST device id:3014F711A0000000000000B1");
        });
        // invokeLater, not invokeAndWait, because valget opens modal dialogs that block the event
        // dispatch thread until answered; the test thread must stay free to answer them.
        SwingUtilities.invokeLater(() -> type("valget"));
        answerDialog("3014F711A0000000000000B1");
        // The first dialog gets the device, the second gets a channel that is not a number.
        answerDialog("one");
        // An empty task that waits for the event dispatch thread to finish all events queued
        // before it, so the areas reflect the handling of the answers.
        SwingUtilities.invokeAndWait(() -> { });

        String commands = area("interactionTextArea").getText();
        // The command line must end with valget, then a newline and a new CS:> prompt.
        assertTrue(commands, commands.endsWith("valget\nCS:>"));
        String text = area("notificationTextArea").getText();
        assertTrue(text, text.contains("one"));
    }

    private void type(String command) {
        JTextArea prompt = area("interactionTextArea");
        prompt.append(command);
        // Component.dispatchEvent delivers the KEY_TYPED newline synchronously to the area's
        // listeners, which is why type is only called on the event dispatch thread.
        prompt.dispatchEvent(new KeyEvent(prompt, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                KeyEvent.VK_UNDEFINED, '\n'));
    }

    /**
     * Waits for the shell's input dialog and answers it with the value.
     */
    private static void answerDialog(Object value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                // Every 20 ms, all windows are scanned for up to 5 seconds; the first showing
                // JDialog is taken as the shell's input dialog.
                if (window instanceof JDialog && window.isShowing()) {
                    // A dialog from JOptionPane.createDialog has the option pane as the first
                    // component of its content pane.
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(() -> {
                        pane.setInputValue(value);
                        // Setting the input value first and then the value OK_OPTION closes the
                        // dialog as pressing OK with that input would.
                        pane.setValue(JOptionPane.OK_OPTION);
                    });
                    // Waits until the dialog is hidden, so the next answerDialog call cannot find
                    // the same dialog again; this inner wait has no time limit.
                    while (window.isShowing()) {
                        Thread.sleep(20);
                    }
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog");
    }

    private JTextArea area(String name) {
        try {
            // Private fields are looked up by name, so renaming a field in the shell breaks these
            // tests with an IllegalStateException.
            Field field = EventBusCommandShell.class.getDeclaredField(name);
            field.setAccessible(true);
            return (JTextArea) field.get(shell);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
