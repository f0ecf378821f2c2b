package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IVersionInformation;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFirmwareParser;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointFirmwareInformationNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * The {@code AccessPointMessageDispatcher} is responsible for handling the
 * incoming frames from and the outgoing frames to the Access Point. This
 * especially includes the encryption (enciphering) and decryption
 * (deciphering) with AES CBC-MAC using the WebSocket key generated per
 * WebSocket handler.
 */
@WaitForCondition(value = "persistent.data.loaded")
public class AccessPointMessageDispatcher extends AbstractVerticle {
	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());
	/**
	 * One static generator serves keys, nonces and the random update payload for all instances.
	 */
	private static SecureRandom random = new SecureRandom();
	private String sgtinCrrfd;
	private byte[] sgtinCrrfdBytes;
	private final static String CALLER_ID = "remoteAdapter";

	@Override
	public void start() {
		// The Crrfd SGTIN is read once at start. Its bytes feed every nonce, both inbound and
		// outbound.
		sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN");
		sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);

		final EventBus eventBus = vertx.eventBus();
		final AccessPointFirmwareParser versionParser = new AccessPointFirmwareParser();

		// Shared local maps
		final LocalMap<String, byte[]> handlerIdToWSKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.wskey");
		final LocalMap<String, byte[]> handlerIdToOTKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.otkey");
		final LocalMap<String, Integer> handlerIdToSecCounterInb = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sec.count.inbound");
		final LocalMap<String, Integer> handlerIdToSecCounterOut = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sec.count.outbound");
		final LocalMap<String, Long> confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
		final LocalMap<String, String> accessPointLookup = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
		final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		final LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialRemoteCommAdapterMap = vertx.sharedData().getLocalMap("access.points.connected.sgtin.initial.com.adapter");
		final LocalMap<String, ICommunicationAdapter> commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");

		/**
		 * Event Bus Message Handler to generate the WebSocket key, the one-time
		 * key and the nonce arrays on each call for each handler
		 */
		final Handler<Message<JsonObject>> generateKeyPair = new Handler<Message<JsonObject>>() {

			/**
			 * Event Bus Message handling
			 */
			@Override
			public void handle(final Message<JsonObject> jsonMsg) {

				// Get the WebSocket handlerId for which keys have to be
				// generated
				final String handlerId = jsonMsg.body().getString("WebSocketHandlerId");

				// Generate bytes for arrays
				final byte[] webSocketKey = generateRandomBytes(16);
				final byte[] oneTimeKey = generateRandomBytes(16);
				final byte[] nonce = generateRandomBytes(13);

				// The nonce is only returned in the reply and not kept here. Only the keys and
				// counters are stored per handler.
				handlerIdToWSKey.put(handlerId, webSocketKey);
				handlerIdToOTKey.put(handlerId, oneTimeKey);
				// Inbound starts at -1 so that the first frame may carry counter 0. Outbound
				// starts at 1. Calling this again for the same handlerId replaces the keys and
				// resets both counters.
				handlerIdToSecCounterInb.put(handlerId, -1);
				handlerIdToSecCounterOut.put(handlerId, 1);

				if (logger.isTraceEnabled()) {
					logger.trace("SYSTEM: generated keys for communication encryption of Access Point (WebSocket handlerId {})", handlerId);
				}

				final JsonObject response = new JsonObject();
				response.put("AccessPointWebSocketKey", webSocketKey);
				response.put("AccessPointOneTimeKey", oneTimeKey);
				response.put("AccessPointNonce", nonce);

				jsonMsg.reply(response);
			}
		};

		/**
		 * Event Bus Message Handler to handle and decrypt incoming messages
		 * received on the WebSocket connection that has been initiated by the
		 * Access Point.
		 * 
		 * This method also handles the Access Point connection confirm.
		 */
		final Handler<Message<JsonObject>> decryptIncomingMessages = new Handler<Message<JsonObject>>() {

			/**
			 * Event Bus Message handling
			 */
			@Override
			public void handle(final Message<JsonObject> jsonMsg) {

				// Get data from the received Message
				final byte[] hapFrame = jsonMsg.body().getBinary("FrameData");
				// Timestamp is unboxed to a primitive long, so a message without it throws before
				// any check runs.
				final long timestamp = jsonMsg.body().getLong("Timestamp");
				final String sgtin = jsonMsg.body().getString("AccessPointId");
				final String handlerId = jsonMsg.body().getString("WebSocketHandlerId");

				// Create JSON message for the Protocol Frames
				final JsonObject unencryptedPayloadForwardMessage = new JsonObject();

				// Flag for incoming message forwarding to the Access Point
				// Controller
				boolean forwardMessage = true;

				// Frames for a handler whose keys were never generated have no counter entry and
				// are discarded.
				final Integer secCntInbIntegerObj = handlerIdToSecCounterInb.get(handlerId);

				if (secCntInbIntegerObj == null) {
					logger.debug("AP {}: security counter not set, frame has been discarded", sgtin);
					return;
				}

				// reading the inbound communication (security) counter from
				// the received frame. This will be used later on in the
				// security nonce
				int realCounter = -1;
				try {
					// The inbound security counter is the 4 bytes starting at offset 13 of the raw
					// frame. A frame too short to hold them is dropped here without any reply.
					realCounter = ByteArrayUtils.readInt(hapFrame, 13, 4);
				} catch (final InvalidParameterLengthException iple) {
					logger.trace("Could not decipher data from Access Point with SGTIN " + sgtin, iple);
					return;
				}

				// check for replay attack, if new counter is not higher than
				// the last one
				if (realCounter <= secCntInbIntegerObj.intValue()) {
					logger.debug("AP {}: invalid security counter, frame has been discarded", sgtin);
					return;
				}

				// The single | evaluates all four frame predicates before combining them. Any one
				// match admits the frame to the decrypt path, and everything else falls through to
				// the pong and unknown-frame branch below.
				if (isAccessPointConnectionConfirm(hapFrame) | isAccessPointProtocolFrame(hapFrame) | isAccessPointKeyVisualPress(hapFrame)
						| isAccessPointFirmwareInfoFrame(hapFrame)) {
					// Frame is a valid frame
					byte[] payload; // Depends on which type of message has been
									// received

					// Frame header, its first byte is the frame type used in
					// the nonce
					final byte[] frameType = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.HEADER_DATA_FRAME_TYPE);

					byte[] unencryptedData;

					// Check which type of Message has been received / and Get
					// type specific data
					if (isAccessPointConnectionConfirm(hapFrame)) {
						// Process the received AccessPoint Connection Confirm
						payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_CONFIRM);
						try {
							final byte[] encryptedPayload = payload.clone();
							unencryptedData = encryptedPayload;

							byte[] nonce = new byte[0]; // will be created for
														// encryption/decryption
														// and MIC

							final byte[] webSocketKey = handlerIdToWSKey.get(handlerId);

							// Inbound nonce order is frame type, last 4 bytes of SGTINap, last 4
							// bytes of SGTINrfd, then the 4-byte counter. That is 1 + 4 + 4 + 4 =
							// 13 bytes.
							nonce = getEncryptionNonce(frameType, ByteArrayUtils.getBytes(sgtin), sgtinCrrfdBytes, realCounter, false);

							if (logger.isTraceEnabled()) {
								logger.trace("--> Decipher with NONCE " + ByteArrayUtils.getHexString(nonce));
							}

							final byte[] mic = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.HEADER_DATA_MIC);

							// Decipher payload
							unencryptedData = CbcMacAes.encryptOrDecrypt(webSocketKey, encryptedPayload, nonce);

							final byte[] calculatedMIC = CbcMacAes.calculateMIC(webSocketKey, unencryptedData, nonce);

							// Compare the MIC received with calculated MIC
							if (!Arrays.equals(mic, calculatedMIC)) {

								if (logger.isDebugEnabled()) {
									logger.debug("Mismatch between received MIC (" + ByteArrayUtils.getHexString(mic) + ") and calculated MIC ("
											+ ByteArrayUtils.getHexString(calculatedMIC) + ")");
								}
								throw new Exception("Calculated MAC integrity code does not match with received MIC.");
							}
						} catch (final InvalidParameterLengthException iple) {
							// ignored, the payload is kept unchanged
						} catch (final Exception e) {
							// Workaround to prevent handling of HAPs with older
							// firmware with enc length mistake
							logger.warn("HAP connection confirm with to short encrption length -> workaround remove it if all HAPs up to date");

							final byte[] tempPayload = payload.clone();
							payload = new byte[payload.length - 1];
							for (int i = 0; i < tempPayload.length - 1; i++) {
								payload[i] = tempPayload[i];
							}
						}

						if (logger.isTraceEnabled()) {
							logger.trace("--> Handling 'AccessPointConnectionConfirm' ");
						}
					} else if (isAccessPointProtocolFrame(hapFrame)) {
						// Process the received AccessPoint Protocol Frame
						payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_PROTOCOL);

						if (logger.isTraceEnabled()) {
							logger.trace("--> Handling 'AccessPointProtocolFrame' ");
						}
					} else if (isAccessPointKeyVisualPress(hapFrame)) {
						// Process the received AccessPoint Key Visual Press
						payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_KEYPRESS);

						if (logger.isTraceEnabled()) {
							logger.trace("--> Handling 'AccessPointKeyVisualPress' ");
						}
					} else {
						// Process the received AccessPoint Firmware Information
						payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.FRAME_DATA_FWINFO);

						if (logger.isTraceEnabled()) {
							logger.trace("--> Handling 'AccessPointFirmwareInfoFrame' ");
						}
					}

					// Type independent handling of MIC
					final byte[] mic = AccessPointFrameFactory.getDataFromFrame(hapFrame, AccessPointFrameFactory.HEADER_DATA_MIC);

					if (logger.isTraceEnabled()) {
						logger.trace("--> MIC for frame was delivered as " + ByteArrayUtils.getHexString(mic));
					}

					// calculate the decrypted data and proceed to comparison of
					// MIC codes
					byte[] nonce = new byte[0]; // will be created for
												// encryption/decryption and MIC

					try {
						unencryptedData = payload;

						// Connection request frames are neither deciphered nor MIC-checked. Their
						// payload is forwarded as received, but the inbound counter is still
						// advanced to the frame's counter.
						if (!AccessPointFrameFactory.isAccessPointConnectionRequest(hapFrame)) {
							final byte[] webSocketKey = handlerIdToWSKey.get(handlerId);
							nonce = getEncryptionNonce(frameType, ByteArrayUtils.getBytes(sgtin), sgtinCrrfdBytes, realCounter, false);

							if (logger.isTraceEnabled()) {
								logger.trace("--> Decipher with NONCE " + ByteArrayUtils.getHexString(nonce));
							}

							// Decipher payload
							unencryptedData = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, nonce);

							final byte[] calculatedMIC = CbcMacAes.calculateMIC(webSocketKey, unencryptedData, nonce);

							// Compare the MIC received with calculated MIC
							if (!Arrays.equals(mic, calculatedMIC)) {
								if (logger.isDebugEnabled()) {
									logger.debug("Mismatch between received MIC (" + ByteArrayUtils.getHexString(mic) + ") and calculated MIC ("
											+ ByteArrayUtils.getHexString(calculatedMIC) + ")");
								}
								// A MIC mismatch discards the frame and leaves the inbound counter
								// unchanged.
								return;
							}
						}
						// the counter is taken only from an authenticated frame
						handlerIdToSecCounterInb.put(handlerId, realCounter);

						// FrameData holds the deciphered bytes, and the type-specific handling
						// below reads them back from this message.
						unencryptedPayloadForwardMessage.put("FrameData", unencryptedData);
					} catch (final Exception e) {
						logger.trace("Could not decipher data from Access Point with SGTIN " + sgtin, e);
						return;
					}

					if (isAccessPointConnectionConfirm(hapFrame)) {
						final byte[] confirmPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");

						// Register and confirm the Access Point in the shared
						// map
						confirmedAccessPoints.put(sgtin, System.currentTimeMillis());

						ShareableHMIPAccessPoint accessPoint;
						// A first-time SGTIN gets a new shared Access Point object with its first
						// connect time. Later confirms reuse the stored object.
						if (accessPointMap.get(sgtin) == null) {
							accessPoint = new ShareableHMIPAccessPoint(vertx, sgtin);
							accessPoint.setFirstConnectTimestamp(System.currentTimeMillis());
							accessPointMap.put(sgtin, accessPoint);

							if (logger.isTraceEnabled()) {
								logger.trace("AP {}: Access Point was put to device management", sgtin);
							}
						} else {
							accessPoint = accessPointMap.get(sgtin);
						}

						// get the addres of the accessPoint from SGTIN
						if (accessPoint.getAddress() == null) {
							/*
							 * build address string ("B" + last five characters
							 * of sgtin)
							 */
							final String addressString = "B" + sgtin.substring(sgtin.length() - 5);
							accessPoint.setAddress(addressString);
						}

						// set versions
						final IVersionInformation versionInformation = accessPoint.getVersionInformation();
						versionInformation.setHardwareVersion(versionParser.getHWVersionConfirm(confirmPayload));
						versionInformation.setLocalBootloaderVersion(versionParser.getLBVersionConfirm(confirmPayload));
						versionInformation.setWebBootloaderVersion(versionParser.getWBVersionConfirm(confirmPayload));
						versionInformation.setApplicationVersionAsMajorMinorPatch(versionParser.getAppVersionConfirm(confirmPayload));
						versionInformation.setCoprocessorBootloaderVersionAsMajorMinorPatch(versionParser.getCoProBLVersionConfirm(confirmPayload));
						versionInformation.setCoprocessorApplicationVersionAsMajorMinorPatch(versionParser.getCoProAppVersionConfirm(confirmPayload));

						logger.debug("AP {}: Access Point has application firmware version {}", accessPoint.getID(),
								versionInformation.getApplicationVersionAsMajorMinorPatch());

						// check first connection after access point reset and
						// the coprocessor reset flag
						accessPoint.setFirstConnectionAfterReset(confirmPayload[17]);
						final byte coprocessorReset = confirmPayload[18];

						// change that hints at a backup/restore-process or that
						// the coprocessor has been reset
						if (coprocessorReset != 0 || accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE) {
							accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
						}

						// After a reset, the Access Point and its devices are removed instead of
						// being persisted, and no initial comm adapter is registered.
						if (accessPoint.wasFirstConnectAfterReset()) {
							logger.info("AP {}: Access Point first connect after a reset", accessPoint.getID());

							// publish event
							eventBus.publish("backend.notification.hmip",
									new AccessPointNotificationDTO(sgtin, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_RESET).toJson());

							performReset(accessPoint, handlerId);
						} else {
							// Upon AccessPoint connect, add Access Point to
							// persistency
							final PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
									PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPoint.getID());

							eventBus.send("persistence.hmip", commandDTO.toJson());

							// Create and register the InitialCommAdapter for the
							// Access Point
							try {
								logger.debug("AP {}: Generating InitialCommAdapter for Access Point", sgtin);
								// Put the Adapter to the data object map
								if (commAdapterMap.get(sgtin) != null) {
									commAdapterMap.remove(sgtin);
								}
								initialRemoteCommAdapterMap.put(sgtin, new HomeMaticIPTRXRemoteInitialCommAdapter(vertx, sgtin));
							} catch (final Exception e) {
							}
						}

						// Confirm, key press and firmware info frames are consumed here and never
						// forwarded to the Access Point Controller.
						forwardMessage = false;
					} else if (isAccessPointKeyVisualPress(hapFrame)) {
						// Process for Access Point Key Visual Press Events
						final AccessPointKeyPressNotificationDTO notification = new AccessPointKeyPressNotificationDTO(sgtin, CALLER_ID, -1,
								BackendNotificationType.ACCESS_POINT_KEYPRESS, unencryptedPayloadForwardMessage.getBinary("FrameData")[0]);

						eventBus.publish("backend.notification.hmip", notification.toJson());

						forwardMessage = false;
					} else if (isAccessPointFirmwareInfoFrame(hapFrame)) {
						// Process for Access Point Firmware Information Frames
						// (AccessPointFirmwareInfoFrame)
						final ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sgtin);

						final IVersionInformation versionInformation = accessPoint.getVersionInformation();

						final byte[] firmwareInfoPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");

						// These setters update the shared Access Point object in place. The
						// notification below reads its values back from it.
						versionInformation.setNewVersionAvailable(versionParser.isNewVersionInfo(firmwareInfoPayload));
						versionInformation.setAvailableApplicationVersion(versionParser.getAppVersionInfo(firmwareInfoPayload));
						versionInformation.setPackVersion(versionParser.getPackVersioninfo(firmwareInfoPayload));
						versionInformation.setAvailableLocalBootloaderVersion(versionParser.getLBVersionInfo(firmwareInfoPayload));
						versionInformation.setAvailableWebBootloaderVersion(versionParser.getWBVersionInfo(firmwareInfoPayload));
						versionInformation.setCoprocessorApplicationVersionAsMajorMinorPatch(versionParser.getCoProAppVersionInfo(firmwareInfoPayload));

						final AccessPointFirmwareInformationNotificationDTO notification = new AccessPointFirmwareInformationNotificationDTO(sgtin,
								CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION, versionInformation.isNewVersionAvailable(),
								versionInformation.getPackVersion());

						eventBus.publish("backend.notification.hmip", notification.toJson());

						logger.debug("AP {}: received firmware information (update available: {} / pack version: {})", sgtin,
								versionInformation.isNewVersionAvailable(), versionInformation.getPackVersion());

						forwardMessage = false;
					} else {
						/*
						 * nothing happens here, other Protocol Frames will be
						 * sent forward to the Access Point Controller
						 */
						forwardMessage = true;
					}
				} else {
					if (isAccessPointPongFrame(hapFrame)) {
						logger.trace("AP {}: got PONG response from Access Point", sgtin);
					} else {
						logger.warn("SYSTEM: discarded unknown Access Point frame from AP {}", sgtin);
					}
					forwardMessage = false;
				}

				if (forwardMessage) {
					// Only forwarded frames get Timestamp and AccessPointId. FrameData already
					// holds the deciphered payload.
					unencryptedPayloadForwardMessage.put("Timestamp", timestamp);
					unencryptedPayloadForwardMessage.put("AccessPointId", sgtin);
					eventBus.publish("access.point.incoming", unencryptedPayloadForwardMessage);
				}

				// Send message for Metric Counting
				final JsonObject inboundMsgMetrics = new JsonObject();
				// Every frame that gets this far is counted, including pongs and unknown frames.
				// Frames discarded by an early return are not counted.
				inboundMsgMetrics.put("action", "mark");
				inboundMsgMetrics.put("name", "inbound messages <--");
				eventBus.send("cbcs.cloud.metrics", inboundMsgMetrics);
			}
		};

		/**
		 * Event Bus Message Handler to handle and encrypt outgoing messages
		 * sent from the Access Point Controller over the WebSocket connection
		 * that has been initiated by the Access Point back to the Access Point.
		 */
		final Handler<Message<JsonObject>> encryptOutgoingMessages = new Handler<Message<JsonObject>>() {

			/**
			 * Event Bus Message handling
			 */
			@Override
			public void handle(final Message<JsonObject> jsonMsg) {

				// Get data from the received Message
				final String accessPointId = jsonMsg.body().getString("AccessPointId");
				final byte[] payload = jsonMsg.body().getBinary("FrameData");
				boolean performUpdate = false;
				boolean pingAccessPoint = false;

				// PerformFirmwareUpdate wins when both flags are present. PingAccessPoint is only
				// read when the update key is absent.
				if (jsonMsg.body().containsKey("PerformFirmwareUpdate")) {
					performUpdate = jsonMsg.body().getBoolean("PerformFirmwareUpdate");
				} else if (jsonMsg.body().containsKey("PingAccessPoint")) {
					pingAccessPoint = jsonMsg.body().getBoolean("PingAccessPoint");
				}

				// Get handlerId for accessPoint
				final String handlerId = accessPointLookup.get(accessPointId);

				// Without a lookup entry for the Access Point the outgoing message is dropped
				// silently, and no metric is sent.
				if (handlerId != null) {
					// Get real keys for handlerId
					final byte[] webSocketKey = handlerIdToWSKey.get(handlerId);
					final AccessPointFrameFactory frameFactory = new AccessPointFrameFactory();

					try {
						final byte[] sgtinAP = ByteArrayUtils.getBytes(accessPointId);
						byte[] nonce;
						byte[] byteCounter;
						byte[] protocolFrame;

						// Unboxing a missing outbound counter throws here. The catch below then
						// logs at trace level and nothing is sent.
						int counter = handlerIdToSecCounterOut.get(handlerId);

						byte[] header;
						if (pingAccessPoint) {
							header = frameFactory.createFrameHeader(AccessPointFrameFactory.HAP_FRAME_PING, sgtinCrrfdBytes, AccessPointFrameFactory.NOMIC,
									AccessPointFrameFactory.NOMIC);
						} else if (performUpdate) {
							header = frameFactory.createFrameHeader(AccessPointFrameFactory.HAP_FRAME_PERFORM_UPDATE, sgtinCrrfdBytes,
									AccessPointFrameFactory.NOMIC, AccessPointFrameFactory.NOMIC);
						} else {
							header = frameFactory.createFrameHeader(AccessPointFrameFactory.HAP_FRAME_PROTOCOL, sgtinCrrfdBytes, AccessPointFrameFactory.NOMIC,
									AccessPointFrameFactory.NOMIC);
						}

						// Outbound uses the reverse SGTIN order (SGTINrfd before SGTINap). Both
						// sides must agree on this order or every MIC check fails. Only the first
						// byte of the header, the frame type, enters the nonce.
						nonce = getEncryptionNonce(header, sgtinAP, sgtinCrrfdBytes, counter, true);
						// The frame carries the counter value used in the nonce, before the
						// increment below. The next outgoing frame on this handler therefore gets
						// that value plus one.
						byteCounter = ByteArrayUtils.getBytes(counter, 4);
						// The MIC is computed over the plaintext with the same nonce used for
						// ciphering. This mirrors the inbound side, which recalculates the MIC
						// over the deciphered data.
						final byte[] MIC = CbcMacAes.calculateMIC(webSocketKey, payload, nonce);
						final byte[] encPayload = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, nonce);

						if (logger.isTraceEnabled()) {
							logger.trace("--> Cipher with NONCE " + ByteArrayUtils.getHexString(nonce));
							logger.trace("--> Calculated MAC integrity code " + ByteArrayUtils.getHexString(MIC));
							logger.trace("--> Outbound security counter [" + counter + "] (SGTINap " + accessPointId + " / handlerId " + handlerId + ")");
						}

						// Increase the counter (freshness) after usage
						counter++;
						// replace only updates an existing entry, so a handler whose counter was
						// removed is not brought back here.
						handlerIdToSecCounterOut.replace(handlerId, counter);

						if (pingAccessPoint) {
							protocolFrame = frameFactory.createAccessPointPingFrame(sgtinAP, encPayload, byteCounter, MIC);
						} else if (performUpdate) {
							protocolFrame = frameFactory.createAccessPointUpdateFirmwareFrame(sgtinAP, encPayload, byteCounter, MIC);
						} else {
							protocolFrame = frameFactory.createAccessPointProtocolFrame(sgtinAP, encPayload, byteCounter, MIC);
						}

						// Send encrypted Buffer frame to WebSocket
						eventBus.send(handlerId, Buffer.buffer(protocolFrame));

						if (logger.isTraceEnabled()) {
							logger.trace("--> Dispatched Protocol Frame to HAP " + ByteArrayUtils.getHexString(protocolFrame));
						}

						// Send message for Metric Counting
						final JsonObject outboundMsgMetrics = new JsonObject();
						outboundMsgMetrics.put("action", "mark");
						outboundMsgMetrics.put("name", "outbound messages -->");
						eventBus.send("cbcs.cloud.metrics", outboundMsgMetrics);
					} catch (final Exception e) {
						logger.trace("--> Could not cipher and send Protocol Frame to HAP", e);
					}
				}
			}
		};

		/**
		 * Event Bus Message Handler to preprocess direct calls from outside
		 * that will have to be sent to an Access Point. It forwards a firmware
		 * update request with random frame data to the outgoing handler.
		 */
		final Handler<Message<JsonObject>> preprocessDirectCalls = new Handler<Message<JsonObject>>() {

			/**
			 * Event Bus Message handling
			 */
			@Override
			public void handle(final Message<JsonObject> jsonMsg) {
				// Get data from the received Message
				final String accessPointId = jsonMsg.body().getString("accesspoint.id");

				final JsonObject forwardMsg = new JsonObject();
				forwardMsg.put("AccessPointId", accessPointId);
				// An update frame still needs a payload to cipher and MIC, so 16 random bytes are
				// sent as frame data.
				forwardMsg.put("FrameData", generateRandomBytes(16));
				forwardMsg.put("PerformFirmwareUpdate", Boolean.TRUE);

				// The request goes through the normal outgoing handler, so it shares its counter
				// and ciphering.
				vertx.eventBus().send("access.point.outgoing", forwardMsg);
			}
		};

		eventBus.consumer("access.point.keys.get", generateKeyPair);
		eventBus.consumer("access.point.incoming.enc", decryptIncomingMessages);
		eventBus.consumer("access.point.outgoing", encryptOutgoingMessages);
		eventBus.consumer("access.point.outgoing.direct.calls", preprocessDirectCalls);
	}

	/**
	 * Removes the Access Point, with all its devices, from persistence and from the shared maps,
	 * then drops the lookup entry and closes the connection. Device deletes are sent before the
	 * Access Point delete.
	 */
	protected void performReset(final ShareableHMIPAccessPoint accessPoint, final String handlerId) {
		// remove accesspoint and its devices from persistence
		accessPoint.setConnected(false);
		final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		final LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

		// Each device is removed from both persistence and the shared device map by its ID.
		for (final HMIPDevice device : accessPoint.getDeviceMap().values()) {
			final PersistenceDeviceCommandDTO deviceCommandDTO = new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE,
					device.getID());
			vertx.eventBus().send("persistence.hmip", deviceCommandDTO.toJson());
			devices.remove(device.getID());
		}

		final PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT,
				accessPoint.getID());
		vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		accessPoints.remove(accessPoint.getID());

		// delete from Access Point Lookup map
		final JsonObject lookupDeleteMsg = new JsonObject();
		lookupDeleteMsg.put("AccessPointId", accessPoint.getID());

		vertx.eventBus().send("access.point.lookup.delete", lookupDeleteMsg);

		// terminate the connection of the Access Point
		final JsonObject terminateConnectionMsg = new JsonObject();
		terminateConnectionMsg.put("AccessPointId", accessPoint.getID());
		terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonAccessPointReset");
		// Publishing (not send) lets every consumer on this address see the termination, tagged
		// with the reset as its origin.
		vertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg);
	}

	/**
	 * Generate an encryption nonce which is a concatenation of frameType (1),
	 * the last 4 bytes of SGTINap and SGTINrfd, and the
	 * incoming/outgoing(direction) security counter.
	 * 
	 * @param header
	 *            HAP frame header byte array
	 * @param sgtinAP
	 *            Access Point SGTIN byte array
	 * @param sgtinRFD
	 *            Crrfd SGTIN byte array
	 * @param secCounter
	 *            HAP security counter for the Access Point
	 * @param switchSGTINposition
	 *            true to put SGTINrfd before SGTINap (outgoing), false for
	 *            the reverse order (incoming)
	 * @return Generated nonce data
	 */
	private byte[] getEncryptionNonce(final byte[] header, final byte[] sgtinAP, final byte[] sgtinRFD, final int secCounter, final boolean switchSGTINposition) {
		// Only the first header byte, the frame type, is used.
		final byte[] frameType = { header[0] };
		// Arrays.copyOfRange takes bytes 8 to 11 of each SGTIN array. An array shorter than 8
		// bytes throws, and one shorter than 12 bytes is padded with zeros.
		final byte[] lastOfSGTINap = Arrays.copyOfRange(sgtinAP, 8, 12); // last
																			// 4
																			// bytes
																			// of
																			// SGTINap
		final byte[] lastOfSGTINrfd = Arrays.copyOfRange(sgtinRFD, 8, 12); // last
																			// 4
																			// bytes
																			// of
																			// SGTINrfd
		final byte[] securityCounter = ByteArrayUtils.getBytes(secCounter, 4);

		// encoding and decoding need diffent SGTIN positions
		if (switchSGTINposition) {
			// Outgoing order: frame type, SGTINrfd part, SGTINap part, counter. That is 13 bytes
			// in total.
			return ArrayUtils.addAll(ArrayUtils.addAll(frameType, lastOfSGTINrfd), ArrayUtils.addAll(lastOfSGTINap, securityCounter));
		} else {
			return ArrayUtils.addAll(ArrayUtils.addAll(frameType, lastOfSGTINap), ArrayUtils.addAll(lastOfSGTINrfd, securityCounter));
		}
	}

	private boolean isAccessPointConnectionConfirm(final byte[] hapFrame) {
		return AccessPointFrameFactory.isAccessPointConnectionConfirm(hapFrame);
	}

	private boolean isAccessPointProtocolFrame(final byte[] hapFrame) {
		return AccessPointFrameFactory.isAccessPointProtocolFrame(hapFrame);
	}

	private boolean isAccessPointKeyVisualPress(final byte[] hapFrame) {
		return AccessPointFrameFactory.isAccessPointKeyVisualPress(hapFrame);
	}

	private boolean isAccessPointFirmwareInfoFrame(final byte[] hapFrame) {
		return AccessPointFrameFactory.isAccessPointFirmwareInfoFrame(hapFrame);
	}

	private boolean isAccessPointPongFrame(final byte[] hapFrame) {
		return AccessPointFrameFactory.isAccessPointPongFrame(hapFrame);
	}

	/**
	 * Returns the requested number of bytes from the shared secure random generator.
	 */
	private byte[] generateRandomBytes(final int length) {
		final byte[] ivBytes = new byte[length];
		random.nextBytes(ivBytes);
		return ivBytes;
	}
}
