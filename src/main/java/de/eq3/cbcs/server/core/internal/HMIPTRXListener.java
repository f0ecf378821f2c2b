package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedListener;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

/**
 * Receives the over-the-air frames a local adapter received from devices and publishes each on
 * "rf.in.hmip" for the over-the-air worker, as JSON: "accessPointID" (the SGTIN hex) and "frame"
 * (the frame as hex).
 */
public class HMIPTRXListener implements IProtocolFrameReceivedListener {

    private final EventBus eventBus;

    public HMIPTRXListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void protocolFrameReceived(String accessPointId, byte[] frame) {
        // Published, not sent, so every consumer registered on "rf.in.hmip" gets each frame. The
        // receiving worker parses the hex back with HmIPFrame.parse.
        eventBus.publish("rf.in.hmip",
                new JsonObject().put("accessPointID", accessPointId).put("frame", ByteArrayUtils.getHexString(frame)));
    }
}
