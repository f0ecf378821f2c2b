package de.eq3.cbcs.lib.remotecommadapter.device;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Handles data received from an AccessPoint.
 */
public class WebSocketDataHandler implements Handler<Buffer> {

	private EventBus eventBus;
	private String binaryHandlerId;
	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());
	private final LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;
	private final byte[] sgtinCrrfdBytes;

	/**
	 * Constructor for WebSocketDataHandler
	 *
	 * @param vertxInstance Instance of the vertx server on which the eventbus is to be used
	 * @param binaryHandlerId ID of the eventbus handler
	 * @param sgtinCrrfd SGTIN of the server part of the RfD
	 */
	public WebSocketDataHandler(Vertx vertxInstance, String binaryHandlerId, String sgtinCrrfd) {
		this.eventBus = vertxInstance.eventBus();
		this.binaryHandlerId = binaryHandlerId;
		this.sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
		this.accessPointExchangeMetadatas = vertxInstance.sharedData()
				.getLocalMap("server.hmip.core.access.point.exchange.metadata");
	}

	@Override
	public void handle(Buffer data) {
		// The whole frame is copied out of the buffer here because the callbacks below run later
		// and read these bytes after this call returns.
		final byte[] hapFrame = data.getBytes();
		// The time is taken once, on arrival. The watchdog and the incoming message get the same
		// value even though they are sent only after the lookup replies.
		final long timestamp = System.currentTimeMillis();
		// Only a connection request starts the key exchange. Every other frame type takes the
		// lookup path below. An empty buffer throws when its first byte is read.
		if (isAccessPointConnectionRequest(hapFrame)) {

			JsonObject jsonMsg = new JsonObject();
			jsonMsg.put("WebSocketHandlerId", binaryHandlerId);
			// Keys are fetched first and the SGTIN lookup happens afterwards, in the reply. Both
			// use the same message, keyed only by this handler's id.
			eventBus.send("access.point.keys.get", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {
				@Override
				public void handle(AsyncResult<Message<JsonObject>> response) {
					handleEncryptionGetKeysResponse(hapFrame, timestamp, jsonMsg, response);
				}
			});
		} else {
			JsonObject jsonMsg = new JsonObject();
			jsonMsg.put("WebSocketHandlerId", binaryHandlerId);
			eventBus.send("access.point.lookup.get.by.wsid", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {
				@Override
				public void handle(AsyncResult<Message<JsonObject>> response) {
					// The AP is known only by its WebSocket handler id, so the SGTIN has to be
					// looked up before the frame can be routed; without an answer it cannot be.
					if (response.failed()) {
						return;
					}
					final String sgtin = response.result().body().getString("SGTIN");

					JsonObject jsonMsg = new JsonObject();
					jsonMsg.put("FrameData", hapFrame);
					jsonMsg.put("AccessPointId", sgtin);
					jsonMsg.put("WebSocketHandlerId", binaryHandlerId);
					jsonMsg.put("Timestamp", timestamp);
					// The frame is forwarded as raw bytes. Decoding it is left to whoever consumes
					// this address.
					eventBus.send("access.point.incoming.enc", jsonMsg);

					JsonObject updateTimestampMsg = new JsonObject();
					updateTimestampMsg.put("AccessPointId", sgtin);
					updateTimestampMsg.put("Timestamp", timestamp);
					// Every frame from the AP refreshes the watchdog, whatever its type.
					eventBus.send("access.point.watchdog.event", updateTimestampMsg);
				}
			});
		}
	}

	/**
	 * Check if the received data frame is an Access Point Connection Request
	 *
	 * @param hapFrame received HAP frame
	 */
	private boolean isAccessPointConnectionRequest(byte[] hapFrame) {
		return AccessPointFrameFactory.isAccessPointConnectionRequest(hapFrame);
	}

	/**
	 * Handles HAP data received from an AP and sends necessary keys and data for key exchange to the KeyServer instance.
	 */
	private void handleEncryptionGetKeysResponse(byte[] hapFrame, long timestamp, JsonObject jsonMsg,
			AsyncResult<Message<JsonObject>> response) {
		// Without keys there is no exchange; the handshake timeout closes the connection.
		if (response.failed()) {
			return;
		}
		// These three values come from the key reply and are captured before the second request,
		// so the nested callback can use them.
		final byte[] webSocketKey = response.result().body().getBinary("AccessPointWebSocketKey");
		final byte[] oneTimeKey = response.result().body().getBinary("AccessPointOneTimeKey");
		final byte[] nonce = response.result().body().getBinary("AccessPointNonce");

		eventBus.send("access.point.lookup.get.by.wsid", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {

			@Override
			public void handle(AsyncResult<Message<JsonObject>> response) {
				if (response.failed()) {
					return;
				}
				final String sgtin = response.result().body().getString("SGTIN");

				if (logger.isDebugEnabled()) {
					logger.debug("AP {}: handling incoming AccessPointConnectionRequest", sgtin);
				}

				final JsonObject keyServerObject = new JsonObject();
				// Nonce and MIC are cut from fixed offsets of the request frame: nonce bytes 21 to
				// 33, MIC bytes 34 to 37.
				keyServerObject.put("inclusion.joining.device.id", ByteArrayUtils.getBytes(sgtin));
				keyServerObject.put("inclusion.nonce.jd", AccessPointFrameFactory.getDataFromFrame(hapFrame,
						AccessPointFrameFactory.FRAME_DATA_NONCE_HAP));
				keyServerObject.put("inclusion.mic.jd", AccessPointFrameFactory.getDataFromFrame(hapFrame,
						AccessPointFrameFactory.FRAME_DATA_HAP_MIC));
				keyServerObject.put("ENC_WSK", webSocketKey);
				keyServerObject.put("inclusion.otk", oneTimeKey);
				keyServerObject.put("inclusion.nonce.ap", nonce);
				// This is the server side SGTIN from the constructor, not the AP's own SGTIN.
				keyServerObject.put("SGTIN", sgtinCrrfdBytes);

				final AccessPointExchangeMetaData exchangeMetaData = new AccessPointExchangeMetaData();
				exchangeMetaData
						.setMic(AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_HAP_MIC));
				exchangeMetaData.setNonce(
						AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_NONCE_HAP));
				// Stored under the AP SGTIN in a node-local shared map, so a later request from
				// the same AP overwrites the earlier entry.
				accessPointExchangeMetadatas.put(sgtin, exchangeMetaData);

				if (logger.isDebugEnabled()) {
					logger.debug("AP {}: transfering data to KeyServer instance for key exchange", sgtin);
				}

				// The metadata is stored before this send, so it is already present when the key
				// server's reply is handled.
				eventBus.send("access.point.connection.request", keyServerObject);

				JsonObject updateTimestampMsg = new JsonObject();
				updateTimestampMsg.put("AccessPointId", sgtin);
				updateTimestampMsg.put("Timestamp", timestamp);
				eventBus.send("access.point.watchdog.event", updateTimestampMsg);
			}

		});
	}

}
