package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IOtauResponseListener;

import io.vertx.core.eventbus.EventBus;

/**
 * Receives the answers of devices during an over-the-air firmware update through a local adapter.
 */
public class HMIPTRXOtauResponseListener implements IOtauResponseListener {

    private final EventBus eventBus;

    public HMIPTRXOtauResponseListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void otauResponseReceived(String accessPointId, byte[] data) {
        throw new UnsupportedOperationException("waits for the local-radio-adapter issue");
    }
}
