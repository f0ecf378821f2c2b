package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IOtauResponseListener;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

/**
 * Receives the answers of devices during an over-the-air firmware update through a local adapter
 * and publishes each on "rf.in.hmip.otau", as JSON: "accessPointID" and "data" (hex).
 */
public class HMIPTRXOtauResponseListener implements IOtauResponseListener {

    private final EventBus eventBus;

    public HMIPTRXOtauResponseListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void otauResponseReceived(String accessPointId, byte[] data) {
        // Published, not sent, so every consumer of "rf.in.hmip.otau" receives each answer. The
        // bytes travel as a hex string in the JSON body.
        eventBus.publish("rf.in.hmip.otau",
                new JsonObject().put("accessPointID", accessPointId).put("data", ByteArrayUtils.getHexString(data)));
    }
}
