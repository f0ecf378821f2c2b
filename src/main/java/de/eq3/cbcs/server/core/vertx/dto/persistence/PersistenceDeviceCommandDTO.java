package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one device, sent to "persistence.hmip". JSON keys: "commandType"
 * (constant name) and "deviceID". The persistence reads the device itself from the shared map
 * "devicemanagement.hmip.devices".
 */
public class PersistenceDeviceCommandDTO {

    private final PersistenceCommandType commandType;
    private final String deviceID;

    public PersistenceDeviceCommandDTO(PersistenceCommandType commandType, String deviceID) {
        this.commandType = commandType;
        this.deviceID = deviceID;
    }

    public JsonObject toJson() {
        return new JsonObject().put("commandType", commandType.name()).put("deviceID", deviceID);
    }
}
