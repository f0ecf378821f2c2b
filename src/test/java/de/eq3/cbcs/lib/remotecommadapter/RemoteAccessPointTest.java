/*
 * Runs a full HmIPLocalServer with the remote adapter enabled and drives AccessPointStub clients
 * against its WebSocket port, checking acceptance, rejection, key press and firmware reports,
 * handshake and watchdog timeouts, key server refusal and closing by
 * RemoteCommAdapterFinalization. startServer writes a fresh configuration and SGTIN key map into a
 * temporary folder, initialises ServiceProperties from them before the server is built, then
 * queues every notification on "backend.notification.hmip" for awaitNotification. Each test gets
 * its own server Vertx and port, and stop runs the finalization before closing that Vertx.
 */
package de.eq3.cbcs.lib.remotecommadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.ccu.server.ip.HmIPLocalServer;
import de.eq3.stubs.accesspoint.AccessPointStub;
import de.eq3.stubs.keyserver.KeyServerStub;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Access Point stand-ins connect over WebSocket to an HmIPLocalServer with
 * Adapter.Remote.Enabled. One server per test, with short handshake and watchdog times.
 */
public class RemoteAccessPointTest {

    private static final String AP = "3014F711A0001F5A499B2C99";
    private static final String AP2 = "3014F711A0001F5A499B2C98";
    private static final String KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Separate from the server's Vertx; JUnit builds a new instance for each test, so each test
     * has its own client Vertx, closed in stop.
     */
    private final Vertx client = Vertx.vertx();
    /**
     * Filled by the consumer that startServer registers and drained by awaitNotification, which
     * discards notifications of any other type on its way.
     */
    private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();
    private Vertx serverVertx;
    private int port;

    @After
    public void stop() throws Exception {
        if (serverVertx != null) {
            // Runs even when a test already deployed the finalization; its result is ignored, so
            // only the 10-second limit can make this step fail.
            deployFinalization();
            CompletableFuture<Void> closed = new CompletableFuture<>();
            serverVertx.close(r -> closed.complete(null));
            closed.get(10, TimeUnit.SECONDS);
        }
        client.close();
    }

    @Test
    public void accessPointIsConnectedReportsKeyPressAndFirmwareInfoAndIsClosedByTheFinalization() throws Exception {
        startServer("LOCAL", "");
        AccessPointStub accessPoint = connect(AP, KEY);
        assertTrue(accessPoint.awaitEvent("ACCEPTED", 5000));
        // the init sequence runs over PROTOCOL frames against the stand-in's radio module
        assertNotNull(awaitNotification("ACCESS_POINT_CONNECTED"));
        // The connected access point is expected in this local map under its SGTIN; the isEmpty
        // check below shows the finalization removed it.
        assertNotNull(serverVertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(AP));

        // a damaged frame, its counter far ahead, is dropped and does not block the genuine ones
        accessPoint.sendDamagedKeyPress(9);
        accessPoint.sendKeyPress(7);
        // awaitNotification returns the first key press notification, so a 7 here also shows the
        // damaged frame sent before produced no key press ahead of it.
        assertEquals(7, (int) awaitNotification("ACCESS_POINT_KEYPRESS").getInteger("keyCode"));
        accessPoint.sendFirmwareInfo();
        assertTrue(awaitNotification("ACCESS_POINT_FIRMWARE_INFORMATION").getBoolean("newVersionAvailable"));

        deployFinalization();
        assertTrue(accessPoint.awaitEvent("CLOSED", 5000));
        assertTrue(serverVertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").isEmpty());
        // After the finalization the connector's port no longer accepts TCP connections.
        assertFalse(listening());
    }

    @Test
    public void blacklistedUnknownAndSgtinLessConnectionsAreRejected() throws Exception {
        startServer("LOCAL", "");
        // AP is still in the key map, so only this blacklist entry can be the reason for the
        // rejection.
        serverVertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist").put(AP, new ShareableAccessPointBlackListItem("test"));
        assertTrue(connect(AP, KEY).awaitEvent("REJECTED", 5000));
        // This SGTIN has no line in SGTINLocalKey.map; of the three attempts, the JMX counter read
        // below is expected to count just this one.
        assertTrue(connect("3014F711A0001F5A499B2C00", KEY).awaitEvent("REJECTED", 5000));
        CompletableFuture<Boolean> withoutSgtin = new CompletableFuture<>();
        // A WebSocket without any SGTIN: the upgrade itself is expected to fail.
        client.createHttpClient().webSocket(port, "127.0.0.1", "/", r -> withoutSgtin.complete(r.succeeded()));
        // The ObjectName read next has the package:type=simple-class-name form that
        // VertxManager.registerMBean uses, and the attribute is read as a Long.
        assertFalse(withoutSgtin.get(5, TimeUnit.SECONDS));
        // the connector's counter, read as a JMX client reads it
        assertEquals(1L, ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("de.eq3.cbcs.lib.remotecommadapter:type=AccessPointCommDevice"), "RejectedBecauseOfUnknownSGTIN"));
    }

    @Test
    public void accessPointWithAnotherKeyGetsNoAcceptAndIsClosedAfterTheHandshakeTimeout() throws Exception {
        startServer("LOCAL", "");
        // Known SGTIN but a key that differs from its map entry; the 6-second wait leaves room
        // over the configured 2-second handshake timeout.
        AccessPointStub accessPoint = connect(AP, "00112233445566778899AABBCCDDEEFF");
        assertTrue(accessPoint.awaitEvent("CLOSED", 6000));
        // Checked only once CLOSED has arrived, so no further wait is given.
        assertFalse(accessPoint.awaitEvent("ACCEPTED", 0));
    }

    @Test
    public void watchdogEndsASilentConnectionAndKeepsOneThatAnswersPings() throws Exception {
        startServer("LOCAL", "");
        AccessPointStub answering = connect(AP, KEY);
        // AP2 has its own line in the key map, so both connections can be accepted side by side.
        AccessPointStub silent = connect(AP2, KEY);
        // both confirmed and initialised, so the handshake timeout plays no part
        assertNotNull(awaitNotification("ACCESS_POINT_CONNECTED"));
        assertNotNull(awaitNotification("ACCESS_POINT_CONNECTED"));
        silent.setSilent(true);
        // With Watchdog.Interval=1 and a one-second keep-alive timeout configured, 8 seconds
        // leaves wide margin for closing the silent connection.
        assertTrue(silent.awaitEvent("CLOSED", 8000));
        assertTrue(answering.awaitEvent("PING", 3000));
        // the watchdog runs every second: the pong has saved it
        assertFalse(answering.awaitEvent("CLOSED", 2500));
    }

    @Test
    public void keyServerModeAsksTheKeyServerWhoseRefusalClosesTheConnection() throws Exception {
        int keyServerPort = freePort();
        // Starts KeyServerStub in a second JVM with this JVM's java binary and class path, passing
        // the port; redirectErrorStream merges its error output into the stream read below.
        Process keyServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), KeyServerStub.class.getName(), Integer.toString(keyServerPort))
                        .redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(keyServer.getInputStream(), StandardCharsets.UTF_8));
            // The crRFD is started in KEYSERVER mode only after the key server has printed its
            // readiness line.
            assertTrue(awaitLine(output, "listening"));
            startServer("KEYSERVER", "http://127.0.0.1:" + keyServerPort + "/");
            AccessPointStub accessPoint = connect(AP, KEY);
            // The same reader continues after the "listening" line, so this looks only at output
            // printed later by the key server process.
            assertTrue(awaitLine(output, "refused"));
            assertTrue(accessPoint.awaitEvent("CLOSED", 6000));
            assertFalse(accessPoint.awaitEvent("ACCEPTED", 0));
        } finally {
            // Runs even when an assertion fails, so the child JVM does not outlive the test.
            keyServer.destroy();
            keyServer.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private void startServer(String keyServerMode, String keyServerUrl) throws Exception {
        // freePort closes its socket before returning, so the port is only free at that moment,
        // not reserved.
        port = freePort();
        File map = write("SGTINLocalKey.map", AP + "=" + KEY + "\n" + AP2 + "=" + KEY + "\n");
        // Short handshake, watchdog and keep-alive times keep the timeout tests within seconds;
        // Persistence.Directory points into the new temporary folder of this test.
        File conf = write("crRFD.conf", "Crrfd.SGTIN=3014F711A0001F5A499B2C01\nCrrfd.Key=5A3C96E1B2D40F7788A1C3E5F7092B4D\n"
                + "Adapter.Remote.Enabled=true\nAccessPoint.WebSocket.Port=" + port + "\nKeyServer.Mode=" + keyServerMode
                + "\nKeyServer.URL=" + keyServerUrl + "\nSGTIN.LocalKey.MappingFile=" + map.getPath()
                + "\nPersistence.Directory=" + new File(folder.getRoot(), "persistence").getPath()
                + "\nAccessPoint.Handshake.Timeout.Seconds=2\nWatchdog.Interval=1\nAccessPoint.Keep.Alive.Timeout.Seconds=1\n");
        // Must come before the server is built, since HmIPLocalServer reads its configuration from
        // ServiceProperties.
        ServiceProperties.init(conf.getPath());
        HmIPLocalServer server = new HmIPLocalServer(new String[] { conf.getPath() });
        // Returns once every staged verticle is deployed; a failed deployment throws IOException
        // and fails the test.
        server.start();
        serverVertx = server.getVertxManager().getVertxInstance();
        // Registered after start returns, so notifications sent during deployment are not queued;
        // the tests only wait for ones caused by later connections.
        serverVertx.eventBus().<JsonObject>consumer("backend.notification.hmip", m -> notifications.add(m.body()));
        // the connector listens shortly after the start
        long deadline = System.currentTimeMillis() + 5000;
        // Up to 5 seconds in 50 ms steps; if the port never opens, the loop ends without error and
        // later steps see the failure.
        while (!listening() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    private AccessPointStub connect(String sgtin, String key) throws IOException {
        // Each SGTIN gets its own ".module" file in the temporary folder, handed to
        // AccessPointStub.
        AccessPointStub accessPoint = new AccessPointStub(client, sgtin, key, new File(folder.getRoot(), sgtin + ".module"));
        accessPoint.connect("127.0.0.1", port);
        return accessPoint;
    }

    private JsonObject awaitNotification(String type) throws InterruptedException {
        // Each poll waits up to 10 seconds and the limit restarts with every notification taken,
        // even one of another type; null means 10 seconds passed with none at all.
        for (JsonObject n; (n = notifications.poll(10, TimeUnit.SECONDS)) != null;) {
            if (type.equals(n.getString("notificationType"))) {
                return n;
            }
        }
        return null;
    }

    private void deployFinalization() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        serverVertx.deployVerticle(new RemoteCommAdapterFinalization(), r -> done.complete(null));
        done.get(10, TimeUnit.SECONDS);
    }

    private boolean listening() {
        // A plain TCP connection that succeeds counts as listening; the try block closes it again
        // at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private File write(String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static boolean awaitLine(BufferedReader reader, String text) throws Exception {
        // The read runs on a common-pool thread so get can enforce 20 seconds; a timeout throws
        // TimeoutException and fails the test, while that thread may stay blocked in readLine.
        return CompletableFuture.supplyAsync(() -> {
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    if (line.contains(text)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // the stand-in ended
            }
            return false;
        }).get(20, TimeUnit.SECONDS);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
