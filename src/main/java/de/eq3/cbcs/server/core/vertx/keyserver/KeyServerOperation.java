package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpClientResponse;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One inclusion request to the KeyServer. The request goes as an HTTP POST with a JSON body to
 * the URL in the setting "KeyServer.URL". The reply is handed to the observer as a
 * {@link KeyServerReplyAndInclusionDataContainer}, exactly once per execute.
 *
 * Request body (byte fields as hex strings): accessPointId, accessPointNonce, joiningDeviceSgtin,
 * joiningDeviceNonce, joiningDeviceMic, encryptedNetworkKey, networkKeyMic (hex) and
 * manufacturerFirmwareVersion (number). An accepting reply has the status 2xx and a JSON body with
 * the hex strings jdEncNWK, jdEncNWKMIC and nonceKS. On any other status, a body that is no JSON
 * object, a transport error, a timeout or a missing URL, the observer gets an empty reply, which
 * counts as a refusal.
 */
public class KeyServerOperation extends Observable {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerOperation.class);

    /** Time to wait for the KeyServer's reply; it is shorter than the default handshake timeout. */
    private static final long REQUEST_TIMEOUT_MILLIS = 10_000L;

    private final Vertx vertx;

    /**
     * @param vertx the Vert.x instance whose HTTP client makes the call
     * @param observer receives the reply in update(this, container)
     */
    public KeyServerOperation(Vertx vertx, Observer observer) {
        this.vertx = vertx;
        addObserver(observer);
    }

    /**
     * Sends the request and returns at once; the reply reaches the observer later.
     *
     * @param request the request DTO; it is passed back inside the container
     */
    public void execute(String accessPointId, byte[] accessPointNonce, byte[] joiningDeviceSgtin, byte[] joiningDeviceNonce,
            byte[] joiningDeviceMic, byte[] encryptedNetworkKey, byte[] networkKeyMic, int manufacturerFirmwareVersion,
            InclusionKeyServerRequestDTO request) {

        JsonObject body = new JsonObject();
        body.put("accessPointId", accessPointId);
        body.put("accessPointNonce", ByteArrayUtils.getHexString(accessPointNonce));
        body.put("joiningDeviceSgtin", ByteArrayUtils.getHexString(joiningDeviceSgtin));
        body.put("joiningDeviceNonce", ByteArrayUtils.getHexString(joiningDeviceNonce));
        body.put("joiningDeviceMic", ByteArrayUtils.getHexString(joiningDeviceMic));
        body.put("encryptedNetworkKey", ByteArrayUtils.getHexString(encryptedNetworkKey));
        body.put("networkKeyMic", ByteArrayUtils.getHexString(networkKeyMic));
        body.put("manufacturerFirmwareVersion", manufacturerFirmwareVersion);

        // Used only to tag the log lines of this request.
        final String joiningDeviceId = ByteArrayUtils.getHexString(joiningDeviceSgtin);
        // Guards the one-reply rule: a response error, the body, a request error and the timeout
        // can each report, and only the first is passed on.
        final AtomicBoolean done = new AtomicBoolean(false);

        String url = ServiceProperties.get("KeyServer.URL");
        if (url == null || url.trim().isEmpty()) {
            logger.warn("AP {}: no KeyServer.URL configured, KeyServer request refused", joiningDeviceId);
            // Posted to the context, not called directly, so the observer is never notified before
            // execute returns, just as on the HTTP path. No client exists yet, so deliver is used
            // instead of finish.
            vertx.runOnContext(v -> deliver(done, new JsonObject(), request));
            return;
        }

        // A new client for each request; finish closes it once the outcome is known.
        final HttpClient client = vertx.createHttpClient();
        try {
            HttpClientRequest httpRequest = client.requestAbs(HttpMethod.POST, url.trim());
            // When no data arrives in time, Vert.x reports a TimeoutException to the request's
            // exception handler, which ends in a refusal.
            httpRequest.setTimeout(REQUEST_TIMEOUT_MILLIS);
            httpRequest.handler((HttpClientResponse response) -> {
                response.exceptionHandler(t -> {
                    logger.warn("AP {}: KeyServer reply could not be read: {}", joiningDeviceId, t.toString());
                    finish(client, done, new JsonObject(), request);
                });
                response.bodyHandler((Buffer buffer) -> {
                    finish(client, done, parseReply(joiningDeviceId, response.statusCode(), buffer), request);
                });
            });
            httpRequest.exceptionHandler(t -> {
                logger.warn("AP {}: KeyServer request to {} failed: {}", joiningDeviceId, url, t.toString());
                finish(client, done, new JsonObject(), request);
            });
            httpRequest.putHeader("Content-Type", "application/json");
            httpRequest.end(body.encode());
            logger.debug("AP {}: KeyServer request sent to {}", joiningDeviceId, url);
        } catch (RuntimeException e) {
            // For example a URL that cannot be parsed.
            logger.warn("AP {}: KeyServer request to {} could not be sent: {}", joiningDeviceId, url, e.toString());
            // The client already exists here, so finish closes it. Posting to the context keeps
            // the notification after execute returns.
            vertx.runOnContext(v -> finish(client, done, new JsonObject(), request));
        }
    }

    /**
     * Returns the reply JSON of a 2xx answer, else an empty object.
     */
    private JsonObject parseReply(String joiningDeviceId, int statusCode, Buffer buffer) {
        // Any status outside 200..299 is a refusal, whatever the body holds; the body is logged to
        // show why.
        if (statusCode < 200 || statusCode > 299) {
            logger.info("AP {}: KeyServer answered with HTTP status {}: {}", joiningDeviceId, statusCode, buffer.toString());
            return new JsonObject();
        }
        try {
            // Throws a DecodeException, a RuntimeException, for a body that is not a JSON object,
            // for example "[]" or plain text.
            return new JsonObject(buffer.toString());
        } catch (RuntimeException e) {
            logger.warn("AP {}: KeyServer reply is not a JSON object: {}", joiningDeviceId, buffer.toString());
            return new JsonObject();
        }
    }

    private void finish(HttpClient client, AtomicBoolean done, JsonObject reply, InclusionKeyServerRequestDTO request) {
        // Only the first outcome gets through: later calls neither close the client a second time
        // nor notify the observer again.
        if (done.compareAndSet(false, true)) {
            client.close();
            notifyObserver(reply, request);
        }
    }

    private void deliver(AtomicBoolean done, JsonObject reply, InclusionKeyServerRequestDTO request) {
        if (done.compareAndSet(false, true)) {
            notifyObserver(reply, request);
        }
    }

    /**
     * Runs on whatever thread calls it; the observer's update runs on that same thread.
     */
    private void notifyObserver(JsonObject reply, InclusionKeyServerRequestDTO request) {
        // Observable delivers nothing unless it is marked as changed first.
        setChanged();
        notifyObservers(new KeyServerReplyAndInclusionDataContainer(reply, request));
    }
}
