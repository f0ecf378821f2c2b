package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedListener;

import io.vertx.core.eventbus.EventBus;

/**
 * Receives the over-the-air frames a local adapter received from devices.
 */
public class HMIPTRXListener implements IProtocolFrameReceivedListener {

    private final EventBus eventBus;

    public HMIPTRXListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void protocolFrameReceived(String accessPointId, byte[] frame) {
        throw new UnsupportedOperationException("waits for the local-radio-adapter issue");
    }
}
