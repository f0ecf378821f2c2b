package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * An access point or local adapter error (ACCESS_POINT_ERROR). Adds the JSON key "error": the
 * name of the error, e.g. an AccessPointErrorType constant.
 */
public class AccessPointErrorNotificationDTO extends AccessPointNotificationDTO {

    private String error;

    /**
     * Leaves all fields unset until init(JsonObject) fills them.
     */
    public AccessPointErrorNotificationDTO() {
    }

    public AccessPointErrorNotificationDTO(String accessPointID, String error, String callerID, int requestID,
            BackendNotificationType type) {
        super(accessPointID, callerID, requestID, type);
        this.error = error;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing "error" key reads as null.
        this.error = json.getString("error");
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("error", error);
    }
}
