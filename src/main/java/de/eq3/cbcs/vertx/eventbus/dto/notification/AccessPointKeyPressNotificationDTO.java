package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A key press on an access point (ACCESS_POINT_KEYPRESS). Adds the JSON key "keyCode": the key
 * code byte as an unsigned number 0..255.
 */
public class AccessPointKeyPressNotificationDTO extends AccessPointNotificationDTO {

    private byte keyCode;

    public AccessPointKeyPressNotificationDTO() {
    }

    public AccessPointKeyPressNotificationDTO(String accessPointID, String callerID, int requestID, BackendNotificationType type,
            byte keyCode) {
        super(accessPointID, callerID, requestID, type);
        this.keyCode = keyCode;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // Turns 0..255 back into a signed byte: 200 becomes -56, and toJson turns it into 200
        // again. A missing key reads as 0.
        this.keyCode = (byte) json.getInteger("keyCode", 0).intValue();
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("keyCode", keyCode & 0xFF);
    }
}
