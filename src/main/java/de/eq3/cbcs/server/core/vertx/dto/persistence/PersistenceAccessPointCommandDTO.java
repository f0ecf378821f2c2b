package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one access point, sent to "persistence.hmip". JSON keys:
 * "commandType" (constant name) and "accessPointID". The persistence reads the access point
 * itself from the shared map "devicemanagement.hmip.accesspoints".
 */
public class PersistenceAccessPointCommandDTO {

    private final PersistenceCommandType commandType;
    private final String accessPointID;

    public PersistenceAccessPointCommandDTO(PersistenceCommandType commandType, String accessPointID) {
        this.commandType = commandType;
        this.accessPointID = accessPointID;
    }

    public JsonObject toJson() {
        return new JsonObject().put("commandType", commandType.name()).put("accessPointID", accessPointID);
    }
}
