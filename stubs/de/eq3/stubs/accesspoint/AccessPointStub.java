/*
 * Stand-in for a HomeMatic IP Access Point: a device that connects to the server over WebSocket
 * and carries its radio module's messages there. The module is the radio-module stand-in
 * (de.eq3.stubs.radio.RadioModule), whose state file keeps it the same module across restarts.
 *
 * Usage: java -cp "target/classes:target/lib/*" de.eq3.stubs.accesspoint.AccessPointStub
 *            <host> <port> <SGTIN> <key> [<module state file>]
 * <key> is the Access Point's own key (32 hex digits), as in the server's SGTIN.LocalKey.MappingFile;
 * the module state file defaults to data/accesspoint-<SGTIN>.properties. Commands on stdin:
 *   key <code>   send a key press (KEY_VISUAL_PRESS) with that key code
 *   fwinfo       send a firmware info (FIRMWARE_INFO): a new version is available
 *   silent       stop answering (pings included), as a hung Access Point
 *   quit         close the connection and exit
 * Each event is printed as a line "AP <SGTIN>: <EVENT> ...", EVENT one of CONNECTED, REJECTED,
 * ACCEPTED, INVALID_ACCEPT, PING, UPDATE, BAD_FRAME, CLOSED.
 *
 * The frames (one binary WebSocket message each) are those of AccessPointFrameFactory: a 21-byte
 * header [type, SGTIN of the Access Point (12), counter (4, big-endian), MIC (4)] and the payload.
 * 1. The upgrade request carries the header "SGTIN: <SGTIN>".
 * 2. Connection request 0x02: counter and MIC FF FF FF FF, payload nonce_HAP (13, fresh) and
 *    MIC(key, SGTIN, nonce_HAP).
 * 3. Connection accept 0x04 from the server: X = E(key, [21,37), nonce_KS [41,54)) with
 *    MIC(key, X, nonce_KS) = [37,41); then WSK = E(OTK [58,74), X, nonce_HAP) with
 *    MIC(OTK, WSK, nonce_HAP) = [54,58); [74,86) is the server's SGTIN (RFD).
 * 4. From then on every frame is encrypted with WSK: MIC(WSK, plain, nonce) in the header,
 *    E(WSK, plain, nonce) as payload, nonce = type || AP[8..11] || RFD[8..11] || counter from the
 *    Access Point, type || RFD[8..11] || AP[8..11] || counter from the server. The counter of the
 *    Access Point starts at 0 after each accept and grows by one per frame.
 *    Sent: confirm 0x07 (19 bytes of versions and flags), KEY_VISUAL_PRESS 0x09 (key code),
 *    FIRMWARE_INFO 0x11 (16 bytes), PONG 0x0F (header only) and PROTOCOL 0xC7 (a message of the
 *    radio module). Received: PING 0x0D (answered with PONG), PERFORM_UPDATE 0x0B and PROTOCOL
 *    0xC7 (a message to the radio module, whose answers go back as PROTOCOL frames).
 * CbcMacAes (de.eq3.cbcs.util.core) computes E and MIC.
 */
package de.eq3.stubs.accesspoint;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.stubs.radio.RadioModule;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Access Point stand-in (see the top of this file). Tests drive it through its methods and
 * wait for its events with {@link #awaitEvent(String, long)}.
 */
public class AccessPointStub {

    private static final byte REQUEST = 0x02, ACCEPT = 0x04, CONFIRM = 0x07, KEY_PRESS = 0x09, FIRMWARE_INFO = 0x11,
            UPDATE = 0x0B, PING = 0x0D, PONG = 0x0F, PROTOCOL = (byte) 0xC7;
    private static final byte[] NOMIC = { -1, -1, -1, -1 };
    /** Hardware 1.2, bootloaders 1.0.0, application 1.2.3, coprocessor 2.8.6 / 1.4.2, no reset. */
    private static final byte[] CONFIRM_PAYLOAD = { 1, 2, 1, 0, 0, 1, 0, 0, 1, 2, 3, 2, 8, 6, 1, 4, 2, 0, 0 };
    /** New version: bootloaders 1.0.1, application 1.3.0, coprocessor 2.8.6, pack 1.3.0. */
    private static final byte[] FIRMWARE_INFO_PAYLOAD = { 1, 1, 0, 1, 1, 0, 1, 1, 3, 0, 2, 8, 6, 1, 3, 0 };

    private final SecureRandom random = new SecureRandom();
    private final Vertx vertx;
    private final String sgtinHex;
    private final byte[] sgtin;
    private final byte[] key;
    private final RadioModule module;
    private final List<String> events = new ArrayList<>();

    private WebSocket webSocket;
    private byte[] nonceHap;
    private byte[] rfd;
    private byte[] webSocketKey;
    private int counter;
    private volatile boolean silent;

    /**
     * @param sgtin the Access Point SGTIN (24 hex digits), also its radio module's
     * @param key the Access Point's key (32 hex digits)
     * @param moduleState the radio module's state file
     */
    public AccessPointStub(Vertx vertx, String sgtin, String key, File moduleState) throws IOException {
        this.vertx = vertx;
        this.sgtinHex = sgtin.toUpperCase();
        this.sgtin = ByteArrayUtils.getBytes(sgtinHex);
        this.key = ByteArrayUtils.getBytes(key);
        this.module = new RadioModule(this.sgtin, moduleState, this::sendToServer);
    }

    /**
     * Opens the WebSocket to ws://host:port/ and sends the connection request once it is open.
     */
    public void connect(String host, int port) {
        WebSocketConnectOptions options = new WebSocketConnectOptions().setHost(host).setPort(port).setURI("/")
                .addHeader("SGTIN", sgtinHex);
        vertx.createHttpClient().webSocket(options, result -> {
            if (result.failed()) {
                event("REJECTED " + result.cause().getMessage());
                return;
            }
            synchronized (this) {
                webSocket = result.result();
            }
            webSocket.binaryMessageHandler(buffer -> received(buffer.getBytes()));
            webSocket.closeHandler(v -> {
                module.stop();
                event("CLOSED");
            });
            event("CONNECTED");
            sendRequest();
        });
    }

    private synchronized void sendRequest() {
        nonceHap = randomBytes(13);
        write(concat(header(REQUEST, NOMIC, NOMIC), concat(nonceHap, mic(key, sgtin, nonceHap))));
    }

    private synchronized void received(byte[] frame) {
        if (silent || frame.length < 21) {
            return;
        }
        if (frame[0] == ACCEPT) {
            accepted(frame);
            return;
        }
        if (webSocketKey == null) {
            event("BAD_FRAME before accept");
            return;
        }
        byte[] nonce = concat(new byte[] { frame[0] }, concat(Arrays.copyOfRange(rfd, 8, 12),
                concat(Arrays.copyOfRange(sgtin, 8, 12), Arrays.copyOfRange(frame, 13, 17))));
        byte[] plain = crypt(webSocketKey, Arrays.copyOfRange(frame, 21, frame.length), nonce);
        if (!Arrays.equals(mic(webSocketKey, plain, nonce), Arrays.copyOfRange(frame, 17, 21))) {
            event("BAD_FRAME MIC mismatch");
        } else if (frame[0] == PING) {
            event("PING");
            write(header(PONG, ByteArrayUtils.getBytes(counter++, 4), NOMIC));
        } else if (frame[0] == UPDATE) {
            event("UPDATE");
        } else if (frame[0] == PROTOCOL) {
            module.handle(plain);
        } else {
            event("BAD_FRAME type " + frame[0]);
        }
    }

    private void accepted(byte[] frame) {
        byte[] nonceKs = Arrays.copyOfRange(frame, 41, 54);
        byte[] x = crypt(key, Arrays.copyOfRange(frame, 21, 37), nonceKs);
        byte[] oneTimeKey = Arrays.copyOfRange(frame, 58, 74);
        byte[] wsk = crypt(oneTimeKey, x, nonceHap);
        if (!Arrays.equals(mic(key, x, nonceKs), Arrays.copyOfRange(frame, 37, 41))
                || !Arrays.equals(mic(oneTimeKey, wsk, nonceHap), Arrays.copyOfRange(frame, 54, 58))) {
            event("INVALID_ACCEPT");
            return;
        }
        webSocketKey = wsk;
        rfd = Arrays.copyOfRange(frame, 74, 86);
        counter = 0;
        send(CONFIRM, CONFIRM_PAYLOAD);
        event("ACCEPTED");
    }

    /** Sends a key press with the key code. */
    public void sendKeyPress(int code) {
        send(KEY_PRESS, new byte[] { (byte) code });
    }

    /** Sends a key press damaged on its way: its MIC does not match and its counter is 1000 ahead. */
    public synchronized void sendDamagedKeyPress(int code) {
        write(concat(header(KEY_PRESS, ByteArrayUtils.getBytes(counter + 1000, 4), NOMIC), new byte[] { (byte) code }));
    }

    /** Sends a firmware info telling of a new version. */
    public void sendFirmwareInfo() {
        send(FIRMWARE_INFO, FIRMWARE_INFO_PAYLOAD);
    }

    /** Stops answering anything, pings included. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    private void sendToServer(byte[] message) {
        send(PROTOCOL, message);
    }

    private synchronized void send(byte type, byte[] plain) {
        if (silent) {
            return;
        }
        if (webSocketKey == null) {
            System.out.println("AP " + sgtinHex + ": not accepted, frame 0x" + String.format("%02X", type) + " not sent");
            return;
        }
        byte[] count = ByteArrayUtils.getBytes(counter++, 4);
        byte[] nonce = concat(new byte[] { type }, concat(Arrays.copyOfRange(sgtin, 8, 12), concat(Arrays.copyOfRange(rfd, 8, 12), count)));
        write(concat(header(type, count, mic(webSocketKey, plain, nonce)), crypt(webSocketKey, plain, nonce)));
        if (type != PROTOCOL) {
            System.out.println("AP " + sgtinHex + ": sent frame 0x" + String.format("%02X", type) + ", counter " + (counter - 1));
        }
    }

    private void write(byte[] frame) {
        webSocket.writeBinaryMessage(Buffer.buffer(frame));
    }

    private byte[] header(byte type, byte[] count, byte[] mic) {
        return ByteBuffer.allocate(21).put(type).put(sgtin).put(count).put(mic).array();
    }

    /** Closes the connection. */
    public synchronized void close() {
        if (webSocket != null) {
            webSocket.close();
        }
    }

    private void event(String event) {
        System.out.println("AP " + sgtinHex + ": " + event);
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * Waits for an event starting with the text (it may have come already).
     *
     * @return whether it came within the time
     */
    public boolean awaitEvent(String prefix, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        synchronized (events) {
            while (events.stream().noneMatch(e -> e.startsWith(prefix))) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                events.wait(left);
            }
            return true;
        }
    }

    private static byte[] crypt(byte[] key, byte[] data, byte[] nonce) {
        try {
            return CbcMacAes.encryptOrDecrypt(key, data, nonce);
        } catch (InvalidParameterLengthException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] mic(byte[] key, byte[] data, byte[] nonce) {
        try {
            return CbcMacAes.calculateMIC(key, data, nonce);
        } catch (InvalidParameterLengthException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4 || args.length > 5) {
            System.err.println("Usage: AccessPointStub <host> <port> <SGTIN> <key> [<module state file>]");
            System.exit(1);
        }
        File state = new File(args.length == 5 ? args[4] : "data/accesspoint-" + args[2].toUpperCase() + ".properties");
        Vertx vertx = Vertx.vertx();
        AccessPointStub accessPoint = new AccessPointStub(vertx, args[2], args[3], state);
        accessPoint.connect(args[0], Integer.parseInt(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                accessPoint.close();
                vertx.close(v -> System.exit(0));
                return;
            } else if (words[0].equals("key") && words.length == 2) {
                accessPoint.sendKeyPress(Integer.parseInt(words[1]));
            } else if (words[0].equals("fwinfo")) {
                accessPoint.sendFirmwareInfo();
            } else if (words[0].equals("silent")) {
                accessPoint.setSilent(true);
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: key <code>, fwinfo, silent, quit");
            }
        }
        // Without input (end of stdin) it runs on until killed.
    }
}
