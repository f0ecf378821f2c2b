/*
 * Turns a backend coprocessor command into one request on the access point's radio adapter, then
 * publishes a single notification that reports only whether that request went out. The adapter's
 * actual result arrives later and separately, so the caller and request ids are echoed back for
 * matching.
 */
package de.eq3.cbcs.server.core.backend;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.local.base.internal.ShareableHomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * The backend's coprocessor commands COPROCESSOR_GET_DUTY_CYCLE and COPROCESSOR_GET_DEFAULT_IP:
 * asks the access point's adapter (LocalMap "localserver.hmip.trx.comm.adapter") and answers
 * RESPONSE_ACK once the request is sent, RESPONSE_NAK when the access point has no local adapter
 * or sending failed. The adapter's answer reaches HMIPAdapterResponseListener, which puts it on
 * the access point.
 */
public class CoprocessorCommandHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CoprocessorCommandHandler.class);

    private final Vertx vertx;

    public CoprocessorCommandHandler(Vertx vertx) {
        this.vertx = vertx;
    }

    public void handle(BackendCommandType type, String accessPointID, String callerID, int requestID) {
        LocalMap<String, ICommunicationAdapter> adapters = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        ICommunicationAdapter adapter = adapters.get(accessPointID);
        // NAK is the default and is replaced only after a successful send, so every failure path
        // needs no extra assignment.
        BackendNotificationType answer = BackendNotificationType.RESPONSE_NAK;
        // A missing entry is null and fails instanceof, so an unknown access point or another
        // adapter kind ends up as NAK.
        if (adapter instanceof ShareableHomeMaticIPTRXCommAdapter) {
            ShareableHomeMaticIPTRXCommAdapter localAdapter = (ShareableHomeMaticIPTRXCommAdapter) adapter;
            try {
                // Every type other than duty cycle is sent as a default IP request, so callers
                // must pass only these two command types.
                if (type == BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE) {
                    localAdapter.getDutyCycle(accessPointID, HMIPAdapterResponseListener.TRANSACTION_ID_GET_DUTY_CYCLE);
                } else {
                    localAdapter.getDefaultIP(accessPointID, HMIPAdapterResponseListener.TRANSACTION_ID_GET_DEFAULT_IP);
                }
                // This is reached only if the send did not throw, so ACK means sent, not answered.
                answer = BackendNotificationType.RESPONSE_ACK;
            } catch (Exception e) {
                logger.warn("AP {}: {} could not be sent to the adapter", accessPointID, type, e);
            }
        } else {
            logger.warn("AP {}: no local adapter for {}", accessPointID, type);
        }
        // This is published rather than sent, so every consumer of backend.notification.hmip
        // receives it.
        vertx.eventBus().publish("backend.notification.hmip",
                new AccessPointNotificationDTO(accessPointID, callerID, requestID, answer).toJson());
    }
}
