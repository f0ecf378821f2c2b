package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;

/**
 * Receives the carrier-sense events of one local adapter, for the access point with the given id,
 * and logs them: nothing in the server keeps the value.
 */
public class HMIPAdapterCarrierSenseEventListener implements ICarrierSenseEventListener {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAdapterCarrierSenseEventListener.class);

    private final String accessPointId;

    public HMIPAdapterCarrierSenseEventListener(Vertx vertx, String accessPointId) {
        this.accessPointId = accessPointId;
    }

    @Override
    public void carrierSenseEvent(String accessPointId, float carrierSense) {
        // Carrier sense is only logged, never stored, so each event adds one log line and changes
        // no server state.
        logger.info("AP {}: carrier sense {} %", this.accessPointId, carrierSense);
    }
}
