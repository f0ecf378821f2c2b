package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;

/**
 * Receives a local adapter's answers and identify events once its initialisation is done (it
 * replaces HMIPTRXInitialResponseListener). The backend asks the adapter with the transaction ids
 * below:
 * <ul>
 * <li>{@link #TRANSACTION_ID_GET_DUTY_CYCLE}: the duty cycle lands on the access point in the
 * LocalMap "devicemanagement.hmip.accesspoints";</li>
 * <li>{@link #TRANSACTION_ID_GET_DEFAULT_IP}: a radio address other than the access point's own
 * means the module lost its settings, so ACCESS_POINT_RESET is published on
 * "backend.notification.hmip".</li>
 * </ul>
 * An identify event means that the module restarted: ACCESS_POINT_RESET as well. Other answers
 * (of over-the-air commands) are only logged here.
 */
public class HMIPAdapterResponseListener implements IResponseListener, IIdentifyEventListener {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterResponseListener.class);

    /** Transaction id of the backend's duty-cycle request; it lies above the ids of the init sequence. */
    public static final int TRANSACTION_ID_GET_DUTY_CYCLE = 100;

    /** Transaction id of the backend's default-IP request. */
    public static final int TRANSACTION_ID_GET_DEFAULT_IP = 101;

    private static final String CALLER_ID = "HMIPAdapterResponseListener";

    private final Vertx vertx;

    public HMIPAdapterResponseListener(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void responseReceived(HMIPTRXCommAdapterResponse response) {
        int transactionId = response.getTransactionId();
        String accessPointId = response.getAccessPointId();
        // Only answers to the backend's duty-cycle and default-IP requests are read. Every other
        // transaction id, including those of the init sequence, is logged at debug and ignored.
        if (transactionId != TRANSACTION_ID_GET_DUTY_CYCLE && transactionId != TRANSACTION_ID_GET_DEFAULT_IP) {
            logger.debug("AP {}: adapter answer {} of transaction {}", accessPointId, response.getResponsetype(), transactionId);
            return;
        }
        // A failed request leaves the access point untouched and publishes no reset; its response
        // data is not read.
        if (!response.isCommandSuccess()) {
            logger.warn("AP {}: coprocessor request of transaction {} failed: {}", accessPointId, transactionId,
                    response.getResponsetype());
            return;
        }
        LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
        // The answer is dropped for an access point that is not in the shared map.
        if (accessPoint == null) {
            logger.warn("AP {}: unknown, adapter answer dropped", accessPointId);
        } else if (transactionId == TRANSACTION_ID_GET_DUTY_CYCLE) {
            // The duty-cycle answer must carry a Float. Any other type throws ClassCastException,
            // and null fails on unboxing.
            float dutyCycle = (Float) response.getResponsedata();
            logger.debug("AP {}: duty cycle {} %", accessPointId, dutyCycle);
            accessPoint.setDutyCycle(dutyCycle);
        } else {
            // Six zero-padded uppercase hex digits, for example 0x1A2B gives "001A2B". Because the
            // string comparison is exact, a stored address in another case or width counts as
            // different and triggers a reset.
            String address = String.format("%06X", (Integer) response.getResponsedata());
            if (!address.equals(accessPoint.getAddress())) {
                logger.warn("AP {}: radio module uses address {} instead of {}", accessPointId, address, accessPoint.getAddress());
                publishReset(accessPointId);
            }
        }
    }

    @Override
    public void IdentifyReceived(Object sender, String identifyString) {
        LocalMap<String, Object> adapters = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        // The match is by reference, so sender must be the very adapter object stored in the map.
        // Every key holding that object gets its own reset.
        for (Map.Entry<String, Object> entry : adapters.entrySet()) {
            if (entry.getValue() == sender) {
                logger.warn("AP {}: radio module restarted ({})", entry.getKey(), identifyString);
                publishReset(entry.getKey());
            }
        }
    }

    private void publishReset(String accessPointId) {
        vertx.eventBus().publish("backend.notification.hmip",
                new AccessPointNotificationDTO(accessPointId, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_RESET).toJson());
    }
}
