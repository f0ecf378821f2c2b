/*
 * Supports tests that run the server's local adapter against a serial module end made by socat.
 * startPty asks socat to link a raw pseudo-terminal pair in the temporary folder and lists the
 * pty-a end as an RXTX serial port. startServer names that same pty-a path as the adapter port in
 * a freshly numbered configuration file, then initializes ServiceProperties from it and deploys
 * the verticles on a new Vert.x. Backend notifications from the event bus are queued for the test
 * to poll. tearDown closes Vert.x, then destroys every helper process started through start or
 * java.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.backend.HMIPBackendVerticle;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.management.VertxManager;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's local adapter against the radio-module stand-in on a socat pseudo terminal:
 * the core verticles and LocalServerAdapterInitialization deployed by VertxManager as
 * HmIPLocalServer does, the backend's notifications collected.
 */
public abstract class RadioModuleTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled on a Vert.x event-loop thread and drained by the test thread, so a blocking queue
     * lets tests poll with a timeout; startServer clears it so a restart sees only its own
     * notifications.
     */
    protected final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
    protected Vertx vertx;
    private final List<Process> processes = new ArrayList<>();
    /**
     * Numbers the configuration files, so the first startServer writes crRFD-1.conf and a restart
     * in the same test writes crRFD-2.conf instead of overwriting the earlier file.
     */
    private int starts;

    @After
    public void tearDown() throws Exception {
        // Vert.x is closed first, while socat still holds the pty pair open.
        stopServer();
        for (Process process : processes) {
            process.destroy();
            // Bounded so a process that ignores destroy cannot hang teardown; the result is not
            // checked.
            process.waitFor(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Makes the pty pair (the test is skipped without socat).
     *
     * @return the module's end; the server's end is the adapter port of {@link #startServer}
     */
    protected File startPty() throws Exception {
        File ptyServer = new File(folder.getRoot(), "pty-a");
        File ptyModule = new File(folder.getRoot(), "pty-b");
        try {
            // An IOException from ProcessBuilder.start, such as socat missing from the PATH,
            // becomes an assumption failure below, so the test is skipped instead of failing.
            start(folder.newFile("socat.log"), "socat", "pty,raw,echo=0,link=" + ptyServer, "pty,raw,echo=0,link=" + ptyModule);
        } catch (IOException e) {
            Assume.assumeNoException("socat is not installed", e);
        }
        // socat creates the links asynchronously after it starts, so their existence is polled for
        // up to 10 seconds.
        await(() -> ptyServer.exists() && ptyModule.exists(), "pty pair");
        // A JVM-wide system property, so it stays set for later tests in the same JVM until
        // another startPty overwrites it.
        System.setProperty("gnu.io.rxtx.SerialPorts", ptyServer.getPath());
        return ptyModule;
    }

    /**
     * Deploys the core verticles, the given ones and the adapter initialization with the base
     * settings and these.
     */
    protected void startServer(List<String> settings, String... verticles) throws Exception {
        // The caller's settings are appended after these base lines.
        List<String> lines = new ArrayList<>(Arrays.asList("Adapter.1.Type=HMIP_CCU2",
                "Adapter.1.Port=" + new File(folder.getRoot(), "pty-a"),
                "Adapter.1.Address.File=" + new File(folder.getRoot(), "hmip_address.conf"),
                "Persistence.Directory=" + new File(folder.getRoot(), "persistence"), "Adapter.DutyCyclePeriod=0"));
        lines.addAll(settings);
        File conf = new File(folder.getRoot(), "crRFD-" + (++starts) + ".conf");
        Files.write(conf.toPath(), lines);
        // Initialized before any verticle is staged, so the deployments below start with these
        // settings.
        ServiceProperties.init(conf.getPath());
        notifications.clear();
        vertx = Vertx.vertx();
        // Registered before any deployment, so notifications sent while the server starts up are
        // also queued.
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> notifications.add(message.body()));
        VertxManager manager = new VertxManager(vertx);
        manager.stageVerticle("de.eq3.cbcs.server.core.persistence.HMIPPersistenceVerticle");
        manager.stageVerticle(HMIPBackendVerticle.class.getName());
        for (String verticle : verticles) {
            manager.stageVerticle(verticle);
        }
        // Staging order alone does not fix the deployment order: as VertxManagerTest shows, a
        // verticle waiting for a condition is deployed only after the condition is fulfilled.
        manager.stageVerticle(LocalServerAdapterInitialization.class.getName());
        // Returns once the deployments are done and throws VertxDeploymentException if one fails.
        manager.performDeployments();
    }

    protected void stopServer() throws Exception {
        if (vertx != null) {
            CompletableFuture<Void> closed = new CompletableFuture<>();
            // The future completes whether or not the close succeeded; only a close taking longer
            // than 10 seconds makes get throw.
            vertx.close(result -> closed.complete(null));
            closed.get(10, TimeUnit.SECONDS);
            // Cleared so that a later call, such as the one in tearDown after a test already
            // stopped the server, does nothing.
            vertx = null;
        }
    }

    protected Process start(File log, String... command) throws IOException {
        // Standard error is merged into standard output, and both go to the log file, which is
        // truncated first.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        processes.add(process);
        return process;
    }

    /** Starts a program of the test class path; JVM options may come before the main class. */
    protected Process java(File log, String... mainAndArguments) throws IOException {
        // The child uses the same Java installation and class path as the test, and the caller's
        // arguments come after the class path, so JVM options must precede the main class.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArguments));
        return start(log, command.toArray(new String[0]));
    }

    protected interface Check {
        boolean ok() throws Exception;
    }

    protected static void await(Check check, String what) throws Exception {
        // The check runs before each 50 ms sleep; once 10 seconds have passed and it is still
        // false, the assertion fails with what as its message. Exceptions from the check
        // propagate.
        for (long deadline = System.currentTimeMillis() + 10000; !check.ok();) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
