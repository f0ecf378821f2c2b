package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.HmIPFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;

/**
 * A transaction of one request frame and one answer; what the answer changes is given as a
 * function. Without an own failure function, a failure is answered with RESPONSE_NAK to the caller
 * (none for caller "event").
 */
public class RadioTransaction extends Transaction {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RadioTransaction.class);

    /** What an answer changes. */
    public interface AnswerHandler {
        void answered(Vertx vertx, HmIPFrame answer) throws Exception;
    }

    /** What a failure changes. */
    public interface FailureHandler {
        void failed(Vertx vertx, String reason);
    }

    private final String accessPointID;
    private final String deviceAddress;
    private final String sender;
    private final byte type;
    private final byte[] payload;
    private final String callerID;
    private final int requestID;
    private final AnswerHandler answerHandler;
    /**
     * Not final: onFailure sets it after construction, and null keeps the RESPONSE_NAK default.
     */
    private FailureHandler failureHandler;

    /**
     * @param deviceAddress
     *            the receiver, null for the access point's own radio module
     * @param sender
     *            a deviant sender address, null for the access point's address
     */
    public RadioTransaction(String accessPointID, String deviceAddress, String sender, byte type, byte[] payload,
            String callerID, int requestID, AnswerHandler answerHandler) {
        this.accessPointID = accessPointID;
        this.deviceAddress = deviceAddress;
        this.sender = sender;
        this.type = type;
        this.payload = payload;
        this.callerID = callerID;
        this.requestID = requestID;
        this.answerHandler = answerHandler;
    }

    /** Replaces the default failure answer (RESPONSE_NAK). */
    public RadioTransaction onFailure(FailureHandler handler) {
        // Replaces any earlier handler; returns this so the call chains onto the constructor.
        this.failureHandler = handler;
        return this;
    }

    public String getAccessPointID() {
        return accessPointID;
    }

    public String getCallerID() {
        return callerID;
    }

    public int getRequestID() {
        return requestID;
    }

    @Override
    public String getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public HmIPFrame createRequest(String accessPointAddress, byte counter) {
        // A null sender or receiver falls back to the access point's address, which addresses its
        // own radio module.
        return new HmIPFrame(sender != null ? sender : accessPointAddress,
                deviceAddress != null ? deviceAddress : accessPointAddress, counter, type, payload);
    }

    @Override
    public void answered(Vertx vertx, HmIPFrame answer) {
        try {
            // An exception here, a wrong answer type included, becomes a failure, so the caller
            // still gets an answer.
            answerHandler.answered(vertx, answer);
        } catch (Exception e) {
            logger.warn("AP {}: answer of {} cannot be used", accessPointID, deviceAddress, e);
            failed(vertx, e.toString());
        }
    }

    @Override
    public void failed(Vertx vertx, String reason) {
        // %02X prints a byte unsigned: type -16 appears as F0.
        logger.warn("AP {}: transaction 0x{} to {} failed: {}", accessPointID, String.format("%02X", type),
                deviceAddress, reason);
        if (failureHandler != null) {
            failureHandler.failed(vertx, reason);
        } else {
            answer(vertx, BackendNotificationType.RESPONSE_NAK);
        }
    }

    /**
     * Publishes a plain notification of the given type to the caller; nothing for caller "event".
     */
    public void answer(Vertx vertx, BackendNotificationType type) {
        // Caller "event" marks transactions nobody waits for.
        if (!"event".equals(callerID)) {
            vertx.eventBus().publish("backend.notification.hmip",
                    new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson());
        }
    }
}
