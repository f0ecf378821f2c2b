package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The fields every notification has: its type, and the caller ID and request ID of the command it
 * answers ("event" and -1 for notifications that answer no command). JSON keys:
 * "notificationType" (constant name), "callerID", "requestID".
 */
public class BaseNotificationDTO implements INotificationDTO {

    private BackendNotificationType notificationType;
    private String callerID;
    private int requestID;

    /**
     * An empty DTO, to be filled by {@link #init(JsonObject)}.
     */
    public BaseNotificationDTO() {
    }

    /**
     * For subclasses that build a notification to send; the type is stored as given and is not
     * checked against the DTO class.
     */
    protected BaseNotificationDTO(String callerID, int requestID, BackendNotificationType notificationType) {
        this.notificationType = notificationType;
        this.callerID = callerID;
        this.requestID = requestID;
    }

    @Override
    public void init(JsonObject json) {
        // The type is checked before any other field is read, so a body without it fails with
        // nothing assigned.
        String type = json.getString("notificationType");
        if (type == null) {
            throw new IllegalArgumentException("Notification without notificationType: " + json.encode());
        }
        // valueOf throws IllegalArgumentException for a name that is no constant, the failure that
        // INotificationDTO.init declares.
        this.notificationType = BackendNotificationType.valueOf(type);
        this.callerID = json.getString("callerID");
        // A missing key reads as -1, the request ID of notifications that answer no command.
        this.requestID = json.getInteger("requestID", -1);
    }

    @Override
    public BackendNotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public JsonObject toJson() {
        return new JsonObject()
                .put("notificationType", notificationType.name())
                .put("callerID", callerID)
                .put("requestID", requestID);
    }
}
