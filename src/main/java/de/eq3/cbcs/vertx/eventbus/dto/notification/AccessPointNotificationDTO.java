package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification about one access point (the ID may be <code>null</code> when the access point is
 * not known yet, e.g. a local adapter that failed to start). Adds the JSON key "accessPointID".
 * It is also the DTO of every {@link BackendNotificationType} that carries no further data.
 */
public class AccessPointNotificationDTO extends BaseNotificationDTO {

    private String accessPointID;

    /**
     * Leaves the ID unset until init(JsonObject) fills it.
     */
    public AccessPointNotificationDTO() {
    }

    public AccessPointNotificationDTO(String accessPointID, String callerID, int requestID, BackendNotificationType type) {
        super(callerID, requestID, type);
        this.accessPointID = accessPointID;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing key reads as null; toJson then writes the key with a JSON null.
        this.accessPointID = json.getString("accessPointID");
    }

    @Override
    public JsonObject toJson() {
        // Subclasses put their keys onto this object, after the base keys.
        return super.toJson().put("accessPointID", accessPointID);
    }
}
