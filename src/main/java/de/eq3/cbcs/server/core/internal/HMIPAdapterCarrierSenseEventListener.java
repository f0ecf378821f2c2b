package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;

import io.vertx.core.Vertx;

/**
 * Receives the carrier-sense events of one local adapter, for the access point with the given id.
 */
public class HMIPAdapterCarrierSenseEventListener implements ICarrierSenseEventListener {

    private final Vertx vertx;

    private final String accessPointId;

    public HMIPAdapterCarrierSenseEventListener(Vertx vertx, String accessPointId) {
        this.vertx = vertx;
        this.accessPointId = accessPointId;
    }

    @Override
    public void carrierSenseEvent(String accessPointId, float carrierSense) {
        throw new UnsupportedOperationException("waits for the local-radio-adapter issue");
    }
}
