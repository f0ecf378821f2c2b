package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;

import io.vertx.core.Vertx;

import java.util.Map;

/**
 * Transmits a configuration parameter map to one channel of a reachable device. The transmission
 * answers the caller (callerID, requestID) itself when it ends; callerID "pending" with requestID
 * -2 marks a transmission that no caller asked for.
 */
public class SendConfigurationResponseHandler {

    private final Vertx vertx;
    private final ShareableHMIPAccessPoint accessPoint;
    private final IDevice device;
    private final String callerID;
    private final int requestID;
    private final int channelIndex;
    private final Map<String, Object> parameters;

    public SendConfigurationResponseHandler(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final String callerID, final int requestID, final int channelIndex,
            final Map<String, Object> parameters) {
        this.vertx = vertx;
        this.accessPoint = accessPoint;
        this.device = device;
        this.callerID = callerID;
        this.requestID = requestID;
        this.channelIndex = channelIndex;
        this.parameters = parameters;
    }

    /**
     * Queues the transmission of the parameters to the device and starts the radio-out worker.
     */
    public void sendConfiguration() {
        if (accessPoint.getTransactionManager().addTransaction(TransactionTaskFactory.createConfigWriteTransaction(
                accessPoint, device, channelIndex, parameters, callerID, requestID))) {
            vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
        }
    }
}
