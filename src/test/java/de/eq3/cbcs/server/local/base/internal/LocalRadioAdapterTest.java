/*
 * Exercises the start-up of a local radio adapter against a radio-module process on a pseudo
 * terminal. Each test starts the module with a per-SGTIN state file, starts the server with extra
 * settings, and waits for access-point notifications. Outcomes are read from the module's state
 * properties, from files the server writes under the test folder, and from the shared access-point
 * map. Only one module runs at a time: startRadio replaces it on the same pty, which allows an
 * adapter exchange within one test. One test drives SerialCommDevice directly on the pty.
 */
package de.eq3.cbcs.server.local.base.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.lib.nrjavaserialdevice.internal.SerialFrameEncoder;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.management.VertxDeploymentException;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import io.vertx.core.json.JsonObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The init sequence of a local radio adapter (LocalServerAdapterInitialization and
 * HMIPTRXInitialResponseListener, deployed by VertxManager after the core verticles as
 * HmIPLocalServer does) against the radio-module stand-in on a socat pseudo terminal.
 */
public class LocalRadioAdapterTest extends RadioModuleTestBase {

    /**
     * Two adapter SGTINs; the exchange test replaces the module with SGTIN_A by one with SGTIN_B.
     */
    private static final String SGTIN_A = "3014F711A0001F5A49000001";
    private static final String SGTIN_B = "3014F711A0001F5A49000002";

    /**
     * Created by the first startRadio call and kept, so a replacement module uses the same pty.
     */
    private File ptyModule;
    /**
     * The running module process, null until startRadio is first called.
     */
    private Process radio;

    @Test
    public void newAdapterThenKnownAdapter() throws Exception {
        // The state file is written before the module starts, so the module holds a stored
        // dutyCycle of 37. That value must appear as 18.5f on the access point below, an exact
        // float, so == can compare it.
        Files.write(stateFile(SGTIN_A).toPath(), "dutyCycle=37\n".getBytes(StandardCharsets.US_ASCII));
        startRadio(SGTIN_A);
        startServer("Adapter.DutyCyclePeriod=1000");
        awaitNotification("ACCESS_POINT_CONNECTED", "accessPointID", SGTIN_A);
        // await polls until the stored access-point file exists.
        await(() -> new File(folder.getRoot(), "persistence/accesspoints/" + SGTIN_A + ".kryo").isFile(), "stored access point");
        assertTrue("network-key backup", new File(folder.getRoot(), "persistence/networkkeys/" + SGTIN_A + ".kryo").isFile());
        // Adapter.1.Address in hmip_address.conf must agree with the address in the module's
        // state.
        assertEquals(radioState(SGTIN_A).getProperty("address"), load(new File(folder.getRoot(), "hmip_address.conf"))
                .getProperty("Adapter.1.Address"));

        // duty cycle: the pollers ask the backend, the backend the adapter, the value lands on the AP
        await(() -> vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints")
                .get(SGTIN_A).getDutyCycle() == 18.5f, "duty cycle of the module on the access point");
        // The command goes straight to the backend address with caller "test" and request 7. The
        // ACK is found by that caller and must carry request 7.
        vertx.eventBus().send("backend.command.hmip",
                new AccessPointCommandDTO(SGTIN_A, "test", 7, BackendCommandType.COPROCESSOR_GET_DEFAULT_IP).toJson());
        assertEquals(7, (int) awaitNotification("RESPONSE_ACK", "callerID", "test").getInteger("requestID"));

        // a second start takes the known-adapter path, which restores the backup and raises the counter
        long counter = Long.parseLong(radioState(SGTIN_A).getProperty("securityCounter"));
        stopServer();
        startServer("Adapter.DutyCyclePeriod=1000");
        awaitNotification("ACCESS_POINT_CONNECTED", "accessPointID", SGTIN_A);
        assertTrue(Long.parseLong(radioState(SGTIN_A).getProperty("securityCounter")) > counter);
    }

    @Test
    public void exchangeOfTheOneKnownAdapter() throws Exception {
        // The first run makes SGTIN_A the known adapter, which SGTIN_B then replaces.
        startRadio(SGTIN_A);
        startServer();
        awaitNotification("ACCESS_POINT_CONNECTED", "accessPointID", SGTIN_A);
        stopServer();

        // without a network key the backup goes to the KeyServer, whose stand-in refuses
        startRadio(SGTIN_B);
        int port;
        // A free port is found by binding port 0 and closing the socket; that port is then handed
        // to the KeyServer process.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File keyServerLog = folder.newFile("keyserver.log");
        java(keyServerLog, "de.eq3.stubs.keyserver.KeyServerStub", Integer.toString(port));
        // The server starts only once the KeyServer accepts connections.
        await(() -> connects(port), "KeyServer stand-in");
        startServer("KeyServer.URL=http://127.0.0.1:" + port + "/");
        awaitNotification("ACCESS_POINT_ERROR", "error", "LOCAL_ADAPTER_EXCHANGE_FAILED");
        // The KeyServer's log shows that it was asked and refused.
        assertTrue("asked the KeyServer", read(keyServerLog).contains("refused"));
        stopServer();

        // with a configured network key the exchange completes
        startServer("Network.Key=00112233445566778899AABBCCDDEEFF");
        awaitNotification("ACCESS_POINT_CONNECTED", "accessPointID", SGTIN_B);
        // The exchange counts as complete when the new adapter's stored file exists and the old
        // one's is gone.
        await(() -> new File(folder.getRoot(), "persistence/accesspoints/" + SGTIN_B + ".kryo").isFile()
                && !new File(folder.getRoot(), "persistence/accesspoints/" + SGTIN_A + ".kryo").exists(), "access point exchanged");
    }

    @Test
    public void portAndAddressErrors() throws Exception {
        // A port path that does not exist is reported as a notification, while the deployment
        // itself succeeds.
        startServer("Adapter.1.Port=" + new File(folder.getRoot(), "no-such-port"));
        awaitNotification("ACCESS_POINT_ERROR", "error", "LOCAL_ADAPTER_NO_SUCH_PORT");
        stopServer();
        try {
            // Unlike the port error, a bad address makes startServer throw during deployment.
            startServer("Adapter.1.Address=100000");
            fail("an address below 0x200000 must fail the deployment");
        } catch (VertxDeploymentException expected) {
            // expected
        }
    }

    @Test
    public void deviceOnAnAlreadyOpenedPortIsSetUpByOpen() throws Exception {
        // startPty returns the module end of the pty. pty-a in the test folder is the end the port
        // is opened on, so what the device writes is read from module.
        File module = startPty();
        // The port is already open when SerialCommDevice.open is called below.
        SerialPort port = (SerialPort) CommPortIdentifier.getPortIdentifier(new File(folder.getRoot(), "pty-a").getPath()).open("test", 2000);
        SerialCommDevice device = new SerialCommDevice(port);
        try (DataInputStream in = new DataInputStream(new FileInputStream(module))) {
            device.open();
            device.write(SGTIN_A, ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
            // The expected bytes are the frame that SerialFrameEncoder builds for the same payload
            // 1, 2, 3.
            byte[] expected = new SerialFrameEncoder().Encode(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
            byte[] written = new byte[expected.length];
            // readFully blocks until exactly as many bytes as the expected frame have arrived.
            in.readFully(written);
            assertArrayEquals(expected, written);
        } finally {
            // Runs even when an assertion fails, so the port is closed in every case.
            device.close();
        }
    }

    /** Starts socat (once) and the radio-module stand-in, replacing a module started before. */
    private void startRadio(String sgtin) throws Exception {
        // socat is started only on the first call. Later calls stop the previous module and wait
        // up to five seconds for it to exit before the new one takes the pty.
        if (radio == null) {
            ptyModule = startPty();
        } else {
            radio.destroy();
            radio.waitFor(5, TimeUnit.SECONDS);
        }
        File log = folder.newFile("radio-" + sgtin + ".log");
        // The module gets the pty, its SGTIN and its own state file.
        radio = java(log, "de.eq3.stubs.radio.RadioModuleStub", ptyModule.getPath(), sgtin, stateFile(sgtin).getPath());
        // The module counts as ready once its log contains "Radio module".
        await(() -> read(log).contains("Radio module"), "radio module");
    }

    private void startServer(String... settings) throws Exception {
        startServer(Arrays.asList(settings));
    }

    /** Waits for a notification of this type whose key has this value. */
    private JsonObject awaitNotification(String type, String key, String value) throws InterruptedException {
        // Uses the same deadline scheme as OverTheAirTest's await: unmatched notifications are
        // dropped. value.equals compares against getValue, so only a String field can match.
        long deadline = System.currentTimeMillis() + 10000;
        for (JsonObject notification; (notification = notifications.poll(deadline - System.currentTimeMillis(),
                TimeUnit.MILLISECONDS)) != null;) {
            if (type.equals(notification.getString("notificationType"))
                    && value.equals(notification.getValue(key))) {
                return notification;
            }
        }
        throw new AssertionError("no " + type + " notification with " + key + " " + value);
    }

    private File stateFile(String sgtin) {
        // One state file per SGTIN, so the two modules of the exchange test keep separate state.
        return new File(folder.getRoot(), "radio-" + sgtin + ".properties");
    }

    private Properties radioState(String sgtin) throws IOException {
        return load(stateFile(sgtin));
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static String read(File file) throws IOException {
        // Decodes as US-ASCII; used on the log files that are searched for marker text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    private static boolean connects(int port) {
        // True when a TCP connection to the local port succeeds; the socket is closed again at
        // once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
