package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

/**
 * Asks the radio-out worker ("rf.out.hmip") to work off the queued transactions of one access
 * point. JSON key: "accessPointID".
 */
public class StartWorkerDTO {

    private final String accessPointID;

    public StartWorkerDTO(String accessPointID) {
        this.accessPointID = accessPointID;
    }

    public JsonObject toJson() {
        return new JsonObject().put("accessPointID", accessPointID);
    }
}
