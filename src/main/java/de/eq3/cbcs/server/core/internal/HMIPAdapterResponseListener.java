package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;

import io.vertx.core.Vertx;

/**
 * Receives a local adapter's answers and identify events once its initialisation is done (it
 * replaces HMIPTRXInitialResponseListener).
 */
public class HMIPAdapterResponseListener implements IResponseListener, IIdentifyEventListener {

    private final Vertx vertx;

    public HMIPAdapterResponseListener(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public void responseReceived(HMIPTRXCommAdapterResponse response) {
        throw new UnsupportedOperationException("waits for the local-radio-adapter issue");
    }

    @Override
    public void IdentifyReceived(Object sender, String identifyString) {
        throw new UnsupportedOperationException("waits for the local-radio-adapter issue");
    }
}
