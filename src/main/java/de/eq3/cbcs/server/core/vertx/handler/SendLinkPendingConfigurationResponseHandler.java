/*
 * Acts on the persistence's reply with the pending parameter map of one link. After a successful
 * load it queues up to two transactions on the access point's transaction manager: a link creation
 * when the partner is still TO_BE_ADDED_AND_CONFIGURED, and always the configuration write. It
 * then sends one StartWorkerDTO to the radio-out worker. Every failure path, whether the load
 * failed or building or queuing a transaction threw, publishes RESPONSE_NAK to the caller and
 * returns without starting the worker.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * Reply handler for the stored pending configuration of one link (the reply to
 * LOAD_DEVICE_PENDING_LINK): queues its transmission to the reachable device (a link still to be
 * added is added first) and starts the radio-out worker. A failed load is answered with
 * RESPONSE_NAK on "backend.notification.hmip".
 */
public class SendLinkPendingConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SendLinkPendingConfigurationResponseHandler.class);

    private final Vertx vertx;
    private final IDevice device;
    private final LinkPartner linkPartner;
    private final int channelIndex;
    private final ShareableHMIPAccessPoint accessPoint;
    private final String callerID;
    private final int requestID;

    public SendLinkPendingConfigurationResponseHandler(final Vertx vertx, final IDevice device,
            final LinkPartner linkPartner, final int channelIndex, final ShareableHMIPAccessPoint accessPoint,
            final String callerID, final int requestID) {
        this.vertx = vertx;
        this.device = device;
        this.linkPartner = linkPartner;
        this.channelIndex = channelIndex;
        this.accessPoint = accessPoint;
        this.callerID = callerID;
        this.requestID = requestID;
    }

    @Override
    public void handle(final AsyncResult<Message<JsonObject>> reply) {
        if (reply.failed()) {
            logger.warn("AP {}: device {} channel {}: could not load pending link configuration for {}:{}",
                    accessPoint.getID(), device.getID(), channelIndex, linkPartner.getLinkPartnerID(),
                    linkPartner.getChannelIndex(), reply.cause());
            final AccessPointNotificationDTO nak = new AccessPointNotificationDTO(accessPoint.getID(), callerID,
                    requestID, BackendNotificationType.RESPONSE_NAK);
            vertx.eventBus().publish("backend.notification.hmip", nak.toJson());
            return;
        }
        // A link still to be added is added first; the configuration write then establishes it.
        final TransactionManager transactionManager = accessPoint.getTransactionManager();
        // Any exception from the factory calls or from addTransaction ends here as a NAK; for
        // example a reply with a null body makes getMap throw a NullPointerException, which is
        // caught and answered like a failed load.
        try {
            if (linkPartner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                // Partner id "CENTRAL_DEVICE" selects a link to the central device; any other id
                // is looked up in the shared "devicemanagement.hmip.devices" map, and an unknown
                // id passes null to the factory. The create step is queued under caller "event"
                // with request -1, so only the configuration write carries the original callerID
                // and requestID.
                transactionManager.addTransaction("CENTRAL_DEVICE".equals(linkPartner.getLinkPartnerID())
                        ? TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(vertx, accessPoint, device,
                                channelIndex, linkPartner.getChannelIndex(), "event", -1, linkPartner.getState())
                        : TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, device, channelIndex,
                                vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices")
                                        .get(linkPartner.getLinkPartnerID()),
                                linkPartner.getChannelIndex(), "event", -1, linkPartner.getState()));
            }
            // Queued in every successful case, after the create step when there is one, with the
            // stored pending values as its parameter map.
            transactionManager.addTransaction(TransactionTaskFactory.createLinkConfigWriteTransaction(accessPoint, device,
                    channelIndex, linkPartner, reply.result().body().getMap(), callerID, requestID));
        } catch (Exception e) {
            logger.warn("AP {}: link configuration of {} not sent: {}", accessPoint.getID(), device.getID(), e.toString());
            vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
                    callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
            return;
        }
        // Sent point to point, not published, so one handler on "rf.out.hmip" receives the start
        // request for this access point.
        vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
    }
}
