/*
 * Checks the key server worker end to end on a real Vert.x instance in LOCAL key mode. Class setup
 * writes a config file and a key mapping file, then deploys the worker. It also registers the
 * Access Point's handler address in the shared map the worker uses to route its reply. Each test
 * builds a request frame whose MIC is computed with some key and posts the connection request on
 * the event bus. It then waits on a temporary consumer for the frame sent back to that address.
 * The first test unwraps the accept frame the way the Access Point would; the second expects
 * silence.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs AccessPointKeyServerWorker in LOCAL key mode on a Vert.x instance: a connection request
 * is sent the way WebSocketDataHandler sends it, and the accept frame is checked from the Access
 * Point's side.
 */
public class AccessPointKeyServerWorkerTest {

    /**
     * Each 24-character hex SGTIN becomes 12 bytes through ByteArrayUtils.getBytes, and each
     * 32-character key becomes 16 bytes.
     */
    private static final String SGTIN_RFD = "3014F711A0000ABCDE000001";
    private static final String SGTIN_AP = "3014F711A061A7D5699AE1B2";
    private static final String CRRFD_KEY = "00112233445566778899AABBCCDDEEF0";
    private static final String AP_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    private static final String HANDLER_ADDRESS = "test.access.point.websocket.handler";

    /**
     * Nonces and keys are random in every run, so a passing test cannot depend on any fixed value.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private static File configFile;
    private static File mappingFile;
    private static Vertx vertx;

    @BeforeClass
    public static void deployWorker() throws Exception {
        // The mapping file holds one SGTIN=key line for the Access Point, so the worker can find
        // the key that checks the request MIC.
        mappingFile = File.createTempFile("sgtin-local-key", ".map");
        write(mappingFile, SGTIN_AP + "=" + AP_KEY + "\n");
        configFile = File.createTempFile("crRFD-test", ".conf");
        write(configFile, "Crrfd.SGTIN=" + SGTIN_RFD + "\nCrrfd.Key=" + CRRFD_KEY + "\nKeyServer.Mode=LOCAL\n");
        // The config is loaded before deployment, and the mapping-file path is added afterwards,
        // so both are in place when the worker starts.
        ServiceProperties.init(configFile.getPath());
        // Set here rather than in the file, so the path needs no escaping.
        ServiceProperties.addOrReplaceConfig("SGTIN.LocalKey.MappingFile", mappingFile.getPath());

        vertx = Vertx.vertx();
        CompletableFuture<String> deployed = new CompletableFuture<>();
        vertx.deployVerticle(new AccessPointKeyServerWorker(), result -> {
            if (result.succeeded()) {
                deployed.complete(result.result());
            } else {
                deployed.completeExceptionally(result.cause());
            }
        });
        // get throws if deployment failed or took longer than 10 seconds, and that fails the whole
        // class before any test runs.
        deployed.get(10, TimeUnit.SECONDS);
        // The lookup service would put this entry when the WebSocket connects.
        vertx.sharedData().<String, String>getLocalMap("access.points.connected.sgtin.handlerid").put(SGTIN_AP, HANDLER_ADDRESS);
    }

    @AfterClass
    public static void closeVertx() throws Exception {
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // The close callback completes the future even on failure, so cleanup always goes on to
        // delete the temporary files.
        vertx.close(result -> closed.complete(null));
        closed.get(10, TimeUnit.SECONDS);
        configFile.delete();
        mappingFile.delete();
    }

    @Test
    public void acceptFrameLetsTheAccessPointDeriveTheWebSocketKey() throws Exception {
        byte[] apKey = ByteArrayUtils.getBytes(AP_KEY);
        byte[] sgtinAp = ByteArrayUtils.getBytes(SGTIN_AP);
        byte[] nonceHap = randomBytes(13);
        // The MIC is computed over the Access Point SGTIN and nonce with the Access Point key from
        // the mapping file, so the worker should accept this request.
        byte[] requestFrame = new AccessPointFrameFactory().createAccessPointRequestFrame(sgtinAp, nonceHap,
                CbcMacAes.calculateMIC(apKey, sgtinAp, nonceHap));
        // The keys the dispatcher would have generated for this connection.
        byte[] webSocketKey = randomBytes(16);
        byte[] oneTimeKey = randomBytes(16);
        byte[] nonceRfd = randomBytes(13);

        // Ten seconds gives the worker time to check the MIC, wrap the key and send the frame
        // back.
        byte[] accept = sendRequestAndAwaitFrame(requestFrame, webSocketKey, oneTimeKey, nonceRfd, 10);
        assertNotNull("no accept frame arrived", accept);

        // Accept layout as read here: the type byte is 0x04 and is followed by the 12-byte Access
        // Point SGTIN. From offset 21 come a 16-byte key, a 4-byte MIC, a 13-byte nonce, another
        // 4-byte MIC, the 16-byte one-time key and the 12-byte SGTIN of the sender (offsets 74 to
        // 86).
        assertEquals(0x04, accept[0]);
        assertArrayEquals(sgtinAp, Arrays.copyOfRange(accept, 1, 13));
        byte[] ksEncWsk = Arrays.copyOfRange(accept, 21, 37);
        byte[] ksEncWskMic = Arrays.copyOfRange(accept, 37, 41);
        byte[] nonceKs = Arrays.copyOfRange(accept, 41, 54);
        byte[] otkEncWskMic = Arrays.copyOfRange(accept, 54, 58);
        byte[] otk = Arrays.copyOfRange(accept, 58, 74);
        assertArrayEquals(oneTimeKey, otk);
        assertArrayEquals(ByteArrayUtils.getBytes(SGTIN_RFD), Arrays.copyOfRange(accept, 74, 86));

        // The Access Point unwraps its own key layer, then the one-time key layer.
        byte[] otkEncWsk = CbcMacAes.encryptOrDecrypt(apKey, ksEncWsk, nonceKs);
        assertArrayEquals(ksEncWskMic, CbcMacAes.calculateMIC(apKey, otkEncWsk, nonceKs));
        // The inner layer uses the one-time key with the Access Point's own request nonce. This is
        // why the request nonce has to reach the worker unchanged.
        byte[] derivedWebSocketKey = CbcMacAes.encryptOrDecrypt(otk, otkEncWsk, nonceHap);
        assertArrayEquals(otkEncWskMic, CbcMacAes.calculateMIC(otk, derivedWebSocketKey, nonceHap));
        // Only when both layers unwrap and both MICs match does the Access Point end up with the
        // same WebSocket key the dispatcher generated.
        assertArrayEquals(webSocketKey, derivedWebSocketKey);
    }

    @Test
    public void requestWithMicOfAnotherKeyGetsNoAccept() throws Exception {
        // The key of the sending side serves as the wrong key here. It differs from the Access
        // Point key in the mapping file, so the MIC cannot verify.
        byte[] wrongKey = ByteArrayUtils.getBytes(CRRFD_KEY);
        byte[] sgtinAp = ByteArrayUtils.getBytes(SGTIN_AP);
        byte[] nonceHap = randomBytes(13);
        byte[] requestFrame = new AccessPointFrameFactory().createAccessPointRequestFrame(sgtinAp, nonceHap,
                CbcMacAes.calculateMIC(wrongKey, sgtinAp, nonceHap));

        // The shorter 2-second wait is enough to see that no frame arrives. A null result means
        // nothing reached the handler address in that window.
        byte[] frame = sendRequestAndAwaitFrame(requestFrame, randomBytes(16), randomBytes(16), randomBytes(13), 2);
        assertNull("a request with a wrong MIC was accepted", frame);
    }

    /**
     * Sends the connection request with the fields WebSocketDataHandler cuts from the frame, and
     * returns the first frame sent to the Access Point's handler address, or null after the wait.
     */
    private byte[] sendRequestAndAwaitFrame(byte[] requestFrame, byte[] webSocketKey, byte[] oneTimeKey, byte[] nonceRfd,
            int waitSeconds) throws InterruptedException {
        // A blocking queue carries frames from the event-loop consumer to the test thread, which
        // blocks in poll.
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        // The consumer is registered before the request is sent, so a fast reply cannot be missed.
        MessageConsumer<Buffer> consumer = vertx.eventBus().<Buffer>consumer(HANDLER_ADDRESS, message -> frames.add(message.body().getBytes()));
        try {
            JsonObject keyServerObject = new JsonObject();
            keyServerObject.put("inclusion.joining.device.id", ByteArrayUtils.getBytes(SGTIN_AP));
            keyServerObject.put("inclusion.nonce.jd", AccessPointFrameFactory.getDataFromFrame(requestFrame, AccessPointFrameFactory.FRAME_DATA_NONCE_HAP));
            keyServerObject.put("inclusion.mic.jd", AccessPointFrameFactory.getDataFromFrame(requestFrame, AccessPointFrameFactory.FRAME_DATA_HAP_MIC));
            keyServerObject.put("ENC_WSK", webSocketKey);
            keyServerObject.put("inclusion.otk", oneTimeKey);
            keyServerObject.put("inclusion.nonce.ap", nonceRfd);
            keyServerObject.put("SGTIN", ByteArrayUtils.getBytes(SGTIN_RFD));
            // send delivers the request to one consumer of the connection-request address, namely
            // the deployed worker.
            vertx.eventBus().send("access.point.connection.request", keyServerObject);
            // Only the first frame is returned; poll gives null when the wait runs out.
            return frames.poll(waitSeconds, TimeUnit.SECONDS);
        } finally {
            // Unregistering in finally stops a late frame from one test landing in the next test's
            // queue.
            consumer.unregister();
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // ISO_8859_1 writes each character of these ASCII key=value lines as one byte.
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
