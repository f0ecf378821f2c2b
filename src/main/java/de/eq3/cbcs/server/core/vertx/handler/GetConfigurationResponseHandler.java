/*
 * Turns the persistence's reply to a load of one channel's stored parameter map into a
 * notification for the waiting caller. An instance carries the ids of access point, device,
 * channel, caller and request, and handle publishes either a NAK or the loaded values to every
 * listener on the backend notification address.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply handler for a stored parameter map of one device channel (for example the reply to
 * LOAD_DEVICE_LINK): answers the caller with the stored values as RESPONSE_CONFIGURATION on
 * "backend.notification.hmip". A failed load is answered with RESPONSE_NAK.
 */
public class GetConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(GetConfigurationResponseHandler.class);

    /**
     * These ids come from the original request and are not in the persistence reply, so the
     * handler must keep them to address its answer.
     */
    private final Vertx vertx;
    private final String accessPointID;
    private final String deviceID;
    private final int channelIndex;
    private final String callerID;
    private final int requestID;

    public GetConfigurationResponseHandler(final Vertx vertx, final String accessPointID, final String deviceID,
            final int channelIndex, final String callerID, final int requestID) {
        this.vertx = vertx;
        this.accessPointID = accessPointID;
        this.deviceID = deviceID;
        this.channelIndex = channelIndex;
        this.callerID = callerID;
        this.requestID = requestID;
    }

    @Override
    public void handle(final AsyncResult<Message<JsonObject>> reply) {
        if (reply.failed()) {
            logger.warn("AP {}: device {} channel {}: could not load configuration", accessPointID, deviceID,
                    channelIndex, reply.cause());
            // The NAK names only the access point, caller and request, so the caller can match it
            // by callerID and requestID but not by device or channel.
            final AccessPointNotificationDTO nak = new AccessPointNotificationDTO(accessPointID, callerID, requestID,
                    BackendNotificationType.RESPONSE_NAK);
            vertx.eventBus().publish("backend.notification.hmip", nak.toJson());
            return;
        }
        // Nothing stored gives an empty answer, not an error.
        final JsonObject body = reply.result().body();
        // A missing body is replaced by an empty HashMap so the notification DTO always receives a
        // map, never null.
        final Map<String, Object> values = body != null ? body.getMap() : new HashMap<String, Object>();
        final DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(accessPointID,
                deviceID, channelIndex, callerID, requestID, BackendNotificationType.RESPONSE_CONFIGURATION, values);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }
}
