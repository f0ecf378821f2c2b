/*
 * Runs a Vert.x WebSocket server that admits Access Points identified by an SGTIN header and keeps
 * at most one managed socket per SGTIN. start only registers the remote comm device and a consumer
 * on "access.point.connector.open". The server, the per-connection maps and the termination
 * consumer exist only after that message triggers postDeployment. An upgrade is rejected during
 * shutdown, without the header, when the SGTIN is blacklisted or already confirmed. Otherwise the
 * handshake waits on a persistence check and then an auth check, and only then does
 * handleConnectionRequest wire up the socket. Per-connection teardown goes through
 * cleanUpReferencesAndCloseWebSocket, which treats presence in sgtinToServerWebSocket as "still
 * open", so repeated calls only log.
 */
package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.lib.commdevice.ICommDeviceConnection;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommDevice;
import de.eq3.cbcs.lib.remotecommadapter.device.WebSocketDataHandler;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.JMXManaged;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebSocket server verticle for the Access Point connections.
 *
 * Configuration values (Service Properties):
 *
 * (a) Log.Connection.Management.Minute.Interval (default 120 ~ 2 hours)
 * (b) AccessPoint.WebSocket.Port (default 9292)
 * (c) AccessPoint.Handshake.Timeout.Seconds (default 20)
 *
 */
@JMXManaged
@WaitForCondition("backend.ready")
public class AccessPointCommDevice extends AbstractVerticle implements ICommDeviceConnection {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(this.getClass());

    /**
     * Assigned in postDeployment, so it stays null until the open message has been handled.
     */
    private HttpServer server;
    /**
     * Set only from the asynchronous listen result, so it can still be false right after
     * postDeployment returns.
     */
    private boolean serverStarted = false;
    /**
     * While true, handleWebsocket rejects every upgrade before reading any header.
     */
    private boolean shutdownInProgress = false;

    /**
     * Counts upgrades whose SGTIN header was absent; only handleWebsocket increments it.
     */
    private long rejectedBecauseOfMissingSGTIN = 0L;
    /**
     * Counts upgrades refused by the auth check after persistence had accepted the inclusion.
     */
    private long rejectedBecauseOfUnknownSGTIN = 0L;

    /**
     * Keyed by the upper-cased SGTIN and filled only after a handshake completes with 101. An
     * entry means the connection is still managed, and cleanup removes it before closing the
     * socket.
     */
    private Map<String, ServerWebSocket> sgtinToServerWebSocket;
    /**
     * Holds the Vert.x timer id of a pending handshake timeout. The entry is dropped when the
     * timer fires or when cleanup cancels it.
     */
    private Map<String, Long> sgtinToHandshakeTimer;

    /**
     * Any non-null entry for an SGTIN makes handleWebsocket reject the upgrade and log the item's
     * reason.
     */
    private LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
    /**
     * Read here only for presence. A non-null value blocks a second connection for that SGTIN and
     * stops the handshake timer from closing the socket; cleanup removes the entry.
     */
    private LocalMap<String, Long> confirmedAccessPoints;

    // Timestamp of the last inbound communication per Access Point
    private LocalMap<String, Long> accessPointIdToTimestamp;

    /**
     * Minutes between the status log lines scheduled in postDeployment.
     */
    private int logConnectionManagementMinuteInterval;

    /**
     * The string goes to each WebSocketDataHandler, and its bytes are used when building PING
     * payloads for duplicate connection attempts.
     */
    private String sgtinCrrfd;
    private byte[] sgtinCrrfdBytes;

    public long getRejectedBecauseOfMissingSGTIN() {
        return rejectedBecauseOfMissingSGTIN;
    }

    public long getRejectedBecauseOfUnknownSGTIN() {
        return rejectedBecauseOfUnknownSGTIN;
    }

    @Override
    @EnsuresCondition("connector.ready")
    public void start() {

        // Read first because both the data handler and the PING frame builder rely on these values
        // later.
        sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN");
        sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);

        EventBus eventBus = vertx.eventBus();

        // The device receives this verticle and is published through the holder singleton for code
        // that looks it up there.
        HomeMaticIPTRXRemoteCommDevice hmIp_Trx = new HomeMaticIPTRXRemoteCommDevice(this, vertx);
        CommDeviceHolder.getInstance().setObject(hmIp_Trx);

        Handler<Message<JsonObject>> openConnectorPostDeployment = new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {
                postDeployment();
            }
        };
        // postDeployment runs only when this message arrives; until then no server listens and the
        // connection maps are null.
        eventBus.consumer("access.point.connector.open", openConnectorPostDeployment);

        // the blacklist is kept in shared data
        blackListAccessPoints = vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");

        Condition.fulfilled(this);
    }

    /**
     * Creates fresh connection maps and clears the shutdown flag, so any sockets tracked before
     * are no longer referenced by this instance.
     */
    public void postDeployment() {

        sgtinToServerWebSocket = new ConcurrentHashMap<>();
        sgtinToHandshakeTimer = new ConcurrentHashMap<>();

        shutdownInProgress = false;

        confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
        accessPointIdToTimestamp = vertx.sharedData().getLocalMap("access.points.connected.handlerid.lastin");

        // Consume configuration value
        logConnectionManagementMinuteInterval = ServiceProperties.getInt("Log.Connection.Management.Minute.Interval", 120);
        // The interval is converted from minutes to milliseconds: the default of 120 gives 1000 *
        // 60 * 120 = 7,200,000 ms.
        vertx.setPeriodic(1000 * 60 * logConnectionManagementMinuteInterval, new Handler<Long>() {
            @Override
            public void handle(Long aLong) {
                logger.info("SYSTEM: currently managing {} Access Point connections with {} WebSocket objects", confirmedAccessPoints.size(), sgtinToServerWebSocket.size());
            }
        });

        try {

            final int port = ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292);
            HttpServerOptions httpServerOptions = new HttpServerOptions();
            // Allows up to 10,000 pending TCP connections to queue before they are accepted.
            httpServerOptions.setAcceptBacklog(10_000);

            server = vertx.createHttpServer(httpServerOptions);
            server.websocketHandler(new Handler<ServerWebSocket>() {
                @Override
                public void handle(final ServerWebSocket ws) {
                    handleWebsocket(ws);
                }
            })
            .requestHandler(new Handler<HttpServerRequest>() {
                @Override
                public void handle(HttpServerRequest req) {
                    // Plain HTTP requests get an empty response and a closed connection; only
                    // WebSocket upgrades are served.
                    req.response().end();
                    req.response().close();
                }
            })
            .listen(port, listening -> {
                // isOpened reports this value, so a failed bind leaves the connector reported as
                // not opened.
                serverStarted = listening.succeeded();
                if (serverStarted) {
                    logger.info("SYSTEM: Started Access Point WebSocket server with port {}", port);
                } else {
                    logger.error("SYSTEM: Access Point WebSocket server could not listen on port {}", port);
                }
            });

        } catch(Exception e) {
            // Logs and rethrows, so the failure reaches the event bus consumer that called
            // postDeployment.
            logger.error("SYSTEM: AccessPointCommDevice crashed - fatal");
            throw e;
        }

        Handler<Message<JsonObject>> terminateHandler = new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {
                // The id must match the upper-cased key used in sgtinToServerWebSocket; otherwise
                // cleanup only logs that the state was already reset.
                String sgtin = message.body().getString("AccessPointId");
                String origin = message.body().getString("connectionTerminateEventOrigin");

                // A missing origin becomes the unknown reason's name, which matches no case and
                // falls through to the default branch.
                if (origin == null) {
                    origin = AccessPointDisconnectReason.SERVER_DISCONNECT_UNKNOWN_REASON.toString();
                }

                switch (origin) {
                    case "connectionTerminateReasonInitializedDataTransfer":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_INITIALIZED_DATA_TRANSFER);
                        break;
                    case "connectionTerminateReasonAccessPointReset":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_ACCESS_POINT_RESET);
                        break;
                    case "connectionTerminateReasonAdapterInitFailed":
                        // The detail must be exactly the name of a reason constant, because
                        // valueOf throws for any other value and cleanup is then not reached.
                        AccessPointDisconnectReason detailedReason = AccessPointDisconnectReason.valueOf(message.body().getString("connectionTerminateDetail"));
                        cleanUpReferencesAndCloseWebSocket(sgtin, detailedReason);
                        break;
                    case "connectionTerminateReasonHandshakeTimeout":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_HANDSHAKE_TIMEOUT);
                        break;
                    case "connectionTerminateReasonServerShutdown":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_SHUTDOWN);
                        break;
                    case "connectionTerminateReasonWatchdogIdle":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_WATCHDOG_IDLE);
                        break;
                    case "connectionTerminateReasonAdapterBackendCommand":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_BACKEND_COMMAND);
                        break;
                    default:
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_UNKNOWN_REASON);
                        break;
                }
            }
        };
        vertx.eventBus().consumer("access.point.connection.terminate", terminateHandler);

        logger.info("SYSTEM: connector open");
    }

    /**
     * Called only after the handshake future has been completed with 101, so the upgrade is
     * already accepted here.
     */
    private void handleConnectionRequest(final ServerWebSocket webSocket, String sgtin) {
        EventBus eventBus = vertx.eventBus();
        ServerWebSocket ws = webSocket;

        final String headerSGTIN = sgtin;
        // Same shared map as the field, looked up again so the timer callback below captures it.
        final LocalMap<String, Long> confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");

        JsonObject watchdogPutMsg = new JsonObject();
        watchdogPutMsg.put("AccessPointId", headerSGTIN);
        watchdogPutMsg.put("Timestamp", System.currentTimeMillis());

        // Gives the watchdog an initial timestamp so idle tracking starts at connect time rather
        // than at the first frame.
        eventBus.send("access.point.watchdog.put", watchdogPutMsg);

        // Put into Lookup
        JsonObject lookupPutMsg = new JsonObject();
        lookupPutMsg.put("SGTIN", headerSGTIN);
        // The binary handler id is the event bus address that writes binary frames to this socket;
        // the lookup maps the SGTIN to it.
        lookupPutMsg.put("WebSocketHandlerId", ws.binaryHandlerID());

        eventBus.send("access.point.lookup.put", lookupPutMsg);

        // Registered before the timer and socket handlers are set, so cleanup triggered by any of
        // them finds the socket.
        sgtinToServerWebSocket.put(sgtin, webSocket);

        // Output
        logger.info("AP {}: Access Point connected - handlerId: {}", headerSGTIN, ws.binaryHandlerID());
        ws.handler(new WebSocketDataHandler(vertx, ws.binaryHandlerID(), sgtinCrrfd));

        // The property is in seconds: the default of 20 gives a 20,000 ms window to confirm the
        // Access Point.
        final int handshakeTimeoutMillis = ServiceProperties.getInt("AccessPoint.Handshake.Timeout.Seconds", 20)*1000;
        long timerId = vertx.setTimer(handshakeTimeoutMillis, new Handler<Long>() {
            @Override
            public void handle(Long timerID) {
                // Only an Access Point never confirmed within the window is closed. The timer
                // entry is removed in both cases so cleanup does not cancel a spent timer.
                if (confirmedAccessPoints.get(headerSGTIN) == null) {
                    cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.SERVER_DISCONNECT_HANDSHAKE_TIMEOUT);
                }
                sgtinToHandshakeTimer.remove(headerSGTIN);
            }
        });
        // Stored so cleanup can cancel this timer if the connection ends before the timeout.
        sgtinToHandshakeTimer.put(headerSGTIN, timerId);

        ws.exceptionHandler(new Handler<Throwable>() {
            @Override
            public void handle(Throwable t) {
                cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.CLIENT_CONNECTION_INTERRUPTED);
            }
        });

        ws.endHandler(new Handler<Void>() {
            @Override
            public void handle(Void aVoid) {
                // End of stream only clears the ping flag; the close handler below does the
                // teardown.
                LocalMap<String, Boolean> accessPointPinged = vertx.sharedData().getLocalMap("access.points.connected.pinged");
                accessPointPinged.remove(headerSGTIN);
            }
        });

        ws.closeHandler(new Handler<Void>() {
            @Override
            public void handle(Void aVoid) {
                // After a server-side close the entry is already gone, so this call only logs.
                cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.CLIENT_DISCONNECT);
            }
        });

    }

    /**
     * The order matters. The timer is cancelled so it cannot fire later, the watchdog is told to
     * drop the SGTIN, and the confirmation is removed. The map entry is removed before ws.close(),
     * so the closeHandler that fires returns early instead of repeating the teardown.
     */
    private void cleanUpReferencesAndCloseWebSocket(final String sgtin, final AccessPointDisconnectReason reason) {
        if (!sgtinToServerWebSocket.containsKey(sgtin)) {
            logger.info("AP {} / {}: connection state was already reset or is being in the state of closing - ok", sgtin, reason.name());
        } else {
            ServerWebSocket ws = sgtinToServerWebSocket.get(sgtin);
            String binaryHandlerId = ws.binaryHandlerID();

            logger.info("AP {} / handlerId {} / {}: disconnect commencing...", sgtin, binaryHandlerId, reason.name());

            if (sgtinToHandshakeTimer.containsKey(sgtin)) {
                Long timerId = sgtinToHandshakeTimer.get(sgtin);
                vertx.cancelTimer(timerId);
                sgtinToHandshakeTimer.remove(sgtin);
                logger.info("AP {} / handlerId {} / {}: removed connection handshake information", sgtin, binaryHandlerId, reason.name());
            }

            JsonObject jsonMsg = new JsonObject();
            jsonMsg.put("AccessPointId", sgtin);

            // Fire-and-forget send; no reply is awaited before the socket is closed.
            vertx.eventBus().send("access.point.watchdog.delete", jsonMsg);
            logger.info("AP {} / handlerId {} / {}: informed Watchdog and WebSocket management to delete supporting references", sgtin, binaryHandlerId, reason.name());

            LocalMap<String, Long> confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
            if (confirmedAccessPoints.get(sgtin) != null) {
                logger.info("AP {} / handlerId {} / {}: removed SGTIN from list of connected Access Points", sgtin, binaryHandlerId, reason.name());
                confirmedAccessPoints.remove(sgtin);
            }

            sgtinToServerWebSocket.remove(sgtin);

            // Close the WebSocket connection
            logger.info("AP {} / handlerId {} / {}: calling close on WebSocket after removing object reference", sgtin, binaryHandlerId, reason.name());

            // An IllegalStateException here means the socket was already closed and is only
            // logged; the references are already gone either way.
            try {
                ws.close();
            } catch (IllegalStateException e) {
                logger.debug("AP {} / handlerId {} / {}: WebSocket seems to have been already closed by client side - ok", sgtin, binaryHandlerId, reason.name());
            }

        }

    }

    @Override
    public void stop() {
        // Set first so upgrades arriving while the watchdog is cleared are rejected.
        shutdownInProgress = true;

        JsonObject jsonMsg = new JsonObject();
        // The reply result is not inspected, so the server closes whether the watchdog replied,
        // failed or timed out.
        vertx.eventBus().send("access.point.watchdog.delete.all", jsonMsg, (AsyncResult<Message<JsonObject>> jsonObjectMessage) -> {
            try {
                close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void handleWebsocket(final ServerWebSocket ws) {
        if (shutdownInProgress) {
            ws.reject();
            return;
        }

        final MultiMap httpHeaders = ws.headers();

        final String headerSGTIN;
        try {
            // A missing header yields null and the call throws, which is counted as a missing
            // SGTIN. The value is upper-cased so, for example, "3014abc" and "3014ABC" share one
            // key.
            headerSGTIN = httpHeaders.get("SGTIN").toUpperCase();
        } catch(Exception e) {
            ws.reject();
            rejectedBecauseOfMissingSGTIN++;
            return;
        }

        // The concept here is that the Access Point SGTIN is checked against the
        // persistence store and will be rejected if it hasn't been added to the server on forehand
        if (blackListAccessPoints.get(headerSGTIN) != null) {
            ws.reject();
            ShareableAccessPointBlackListItem blackListItem = blackListAccessPoints.get(headerSGTIN);
            logger.info("AP {}: Access Point was rejected because it is blacklisted {}", headerSGTIN, blackListItem.getReason().toString());
        } else {

            // A confirmed SGTIN means a connection is already managed, so this new request is
            // either a stale reconnect or a duplicate.
            if (confirmedAccessPoints.get(headerSGTIN) != null) {
                logger.info("AP {}: already known as connected, checking connection state", headerSGTIN);

                long current = System.currentTimeMillis();
                // Timestamp of the last inbound communication recorded for this Access Point.
                long lastCom = accessPointIdToTimestamp.get(headerSGTIN);

                // Ok... seems we don't have a clean connection termination - allowing the reconnect only with a synced state
                if (current - lastCom > 60_000L) {
                    ws.close();
                    cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.SERVER_DISCONNECT_DEAD_REFERENCE);

                    logger.info("AP {}: last communication is {} seconds ago; enabling reconnect with next connection request", headerSGTIN, Math.floor((current-lastCom)/1000L));

                } else {

                    // Allowing only one active connection for a single Access Point
                    ws.reject();

                    // Try to send a PING to the connection to be safe
                    JsonObject pingRequest = new JsonObject();
                    pingRequest.put("AccessPointId", headerSGTIN);
                    pingRequest.put("FrameData", AccessPointFrameFactory.createPINGPayload(headerSGTIN, sgtinCrrfdBytes));
                    pingRequest.put("PingAccessPoint", Boolean.TRUE);
                    vertx.eventBus().send("access.point.outgoing", pingRequest);

                    logger.info("AP {}: prior connection is still receiving frames, rejected reconnection request; send ping to managed connection", headerSGTIN);
                }

            } else {

                // The upgrade waits for the checks below: rejected unless they pass
                final Promise<Integer> handshake = Promise.promise();
                // Vert.x holds the upgrade until this future completes: 101 accepts it, and any
                // other status rejects it with that code.
                ws.setHandshake(handshake.future());
                PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, headerSGTIN);
                vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {
                    @Override
                    public void handle(AsyncResult<Message<JsonObject>> event) {
                        // A failed reply, a missing body, or a value for "inclusion.accepted" that
                        // is not Boolean true all end the handshake with 502.
                        if (!event.succeeded() || event.result() == null || event.result().body() == null || !Boolean.TRUE.equals(event.result().body().getValue("inclusion.accepted"))) {
                            logger.info("AP {}: Access Point was rejected because it is not loaded but in DB", headerSGTIN);
                            handshake.complete(502);
                        } else {

                            // Inclusion accepted - checking the SGTIN authentication
                            vertx.eventBus().send("access.point.auth", headerSGTIN, new Handler<AsyncResult<Message<Boolean>>>() {
                                @Override
                                public void handle(AsyncResult<Message<Boolean>> response) {

                                    // A failed auth reply or a false answer rejects with 502 and
                                    // increments the unknown-SGTIN counter.
                                    if (response.failed() || response.result().body() == Boolean.FALSE) {
                                        handshake.complete(502);
                                        rejectedBecauseOfUnknownSGTIN++;
                                        logger.debug("AP {}: Access Point was rejected because it is unknown to this server", headerSGTIN);
                                    } else {

                                        // The handshake is completed before the connection is
                                        // wired, so the data, timer and close handlers attach to
                                        // an accepted socket.
                                        handshake.complete(101);
                                        handleConnectionRequest(ws, headerSGTIN);

                                    } // END :: OK  - correct SGTIN
                                } // END :: HANDLE AUTH SGTIN - confirmation

                            });

                        }
                    }
                }); // END :: PERSISTENCE COMMAND

            }

        }

    }

    @Override
    public boolean isOpened() {
        return serverStarted;
    }

    @Override
    public void close() throws Exception {
        // server is assigned only in postDeployment, so this needs the open message to have been
        // handled first.
        server.close();
        serverStarted = false;
    }

    @Override
    public void open() throws Exception {
        // start only registers the device and the open consumer again; a listening server still
        // needs postDeployment to run after the next open message.
        if (!serverStarted) {
            start();
            shutdownInProgress = false;
        }
    }
}
