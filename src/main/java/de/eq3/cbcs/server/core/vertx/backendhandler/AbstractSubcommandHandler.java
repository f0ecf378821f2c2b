package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Base of the backend subcommand handlers: answers and notifications go to the backend on
 * "backend.notification.hmip", persistence commands to "persistence.hmip", and queued
 * transactions of an access point are started through "rf.out.hmip".
 */
public abstract class AbstractSubcommandHandler {

    /**
     * The Vert.x instance of the verticle that uses this handler.
     */
    protected final Vertx vertx;

    protected AbstractSubcommandHandler(final Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * Publishes an answer or notification to every backend listener.
     */
    protected void sendBackendResponseObject(final JsonObject message) {
        // Publish reaches every backend listener, so each one sees the answer, not just one of
        // them.
        vertx.eventBus().publish("backend.notification.hmip", message);
    }

    /**
     * Builds a plain notification for an access point, the same as
     * {@code new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson()}.
     */
    protected JsonObject createBackendNotificationMessage(final String accessPointID, final String callerID,
            final int requestID, final BackendNotificationType type) {
        return new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson();
    }

    /**
     * Answers the caller with a plain notification of this type.
     */
    protected void answer(final String accessPointID, final String callerID, final int requestID,
            final BackendNotificationType type) {
        sendBackendResponseObject(createBackendNotificationMessage(accessPointID, callerID, requestID, type));
    }

    /**
     * Sends a persistence command without waiting for an answer.
     */
    protected void sendPersistenceCommandObject(final JsonObject command) {
        // Send goes to a single consumer of "persistence.hmip", and nothing waits for a reply.
        vertx.eventBus().send("persistence.hmip", command);
    }

    /**
     * Sends a persistence command; the reply (for LOAD commands the stored data) goes to the
     * handler.
     */
    protected void sendPersistenceCommandObject(final JsonObject command,
            final Handler<AsyncResult<Message<JsonObject>>> replyHandler) {
        // With a reply handler the caller can act once the persistence has answered or failed.
        vertx.eventBus().send("persistence.hmip", command, replyHandler);
    }

    /**
     * @return the access point of the object model ("devicemanagement.hmip.accesspoints")
     * @throws WrongAccessPointException
     *             when the server does not know it
     */
    public ShareableHMIPAccessPoint accessPoint(final String accessPointID) throws WrongAccessPointException {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        // A null ID is reported as an unknown access point rather than being looked up.
        final ShareableHMIPAccessPoint accessPoint = accessPointID == null ? null : accessPoints.get(accessPointID);
        if (accessPoint == null) {
            throw new WrongAccessPointException("Unknown access point " + accessPointID);
        }
        return accessPoint;
    }

    /**
     * @return the device with that ID ("devicemanagement.hmip.devices")
     * @throws DeviceNotFoundException
     *             when the server does not know it
     * @throws WrongAccessPointException
     *             when it belongs to another access point
     */
    public HMIPDevice device(final String accessPointID, final String deviceID)
            throws DeviceNotFoundException, WrongAccessPointException {
        final LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // A null ID is reported as an unknown device rather than being looked up.
        final HMIPDevice device = deviceID == null ? null : devices.get(deviceID);
        if (device == null) {
            throw new DeviceNotFoundException("Unknown device " + deviceID);
        }
        // A device without an access point also counts as the wrong one. A null accessPointID
        // never matches, so it ends in WrongAccessPointException rather than a
        // NullPointerException.
        if (device.getAccessPoint() == null || !device.getAccessPoint().getID().equals(accessPointID)) {
            throw new WrongAccessPointException("Device " + deviceID + " does not belong to access point " + accessPointID);
        }
        return device;
    }

    /**
     * Asks the radio side to work off the transaction queue of the access point.
     */
    protected void startTransaction(final ShareableHMIPAccessPoint accessPoint) {
        // Send, not publish, so only one consumer of "rf.out.hmip" starts working off the queue.
        vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
    }
}
