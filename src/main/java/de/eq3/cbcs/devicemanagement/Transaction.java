package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.HmIPFrame;

import io.vertx.core.Vertx;

/**
 * A unit of over-the-air work for one access point, queued in its {@link TransactionManager}: one
 * request frame to one radio address and its answer. The radio-out worker ("rf.out.hmip") runs the
 * queue one transaction at a time: it sends {@link #createRequest}, gives the answer (a frame from
 * {@link #getDeviceAddress()} with the request's counter) to {@link #answered}, and a NACK, a
 * missing answer or a failed send to {@link #failed}.
 */
public abstract class Transaction {

    /** @return the radio address (6 hex digits) the request goes to and the answer comes from */
    public abstract String getDeviceAddress();

    /**
     * @param accessPointAddress
     *            the sending access point's radio address
     * @param counter
     *            the counter the answer must carry
     * @return the request frame
     * @throws Exception
     *             when the request cannot be built; the transaction then fails
     */
    public abstract HmIPFrame createRequest(String accessPointAddress, byte counter) throws Exception;

    /**
     * The device answered (any type but NACK): update the object model, persist, notify.
     */
    public abstract void answered(Vertx vertx, HmIPFrame answer);

    /**
     * The transaction ended without an answer (reason for the log); the caller gets its error
     * notification.
     */
    public abstract void failed(Vertx vertx, String reason);
}
