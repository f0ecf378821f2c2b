package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * A command to the backend on "backend.command.hmip". JSON keys: "commandType" (constant name),
 * "accessPointID" (null for commands that concern no single access point), "callerID" and
 * "requestID" (copied into the notifications that answer the command). Commands with further data
 * add their own keys to this object (see {@link BackendCommandType}).
 */
public class AccessPointCommandDTO {

    /**
     * All fields are final, so a command cannot change after construction.
     */
    private final String accessPointID;
    private final String callerID;
    private final int requestID;
    private final BackendCommandType commandType;

    public AccessPointCommandDTO(String accessPointID, String callerID, int requestID, BackendCommandType commandType) {
        this.accessPointID = accessPointID;
        this.callerID = callerID;
        this.requestID = requestID;
        this.commandType = commandType;
    }

    /**
     * Builds a new object on each call, so a caller can add the keys of its command without
     * changing this DTO. Null IDs are written as JSON null.
     */
    public JsonObject toJson() {
        return new JsonObject()
                .put("commandType", commandType.name())
                .put("accessPointID", accessPointID)
                .put("callerID", callerID)
                .put("requestID", requestID);
    }
}
