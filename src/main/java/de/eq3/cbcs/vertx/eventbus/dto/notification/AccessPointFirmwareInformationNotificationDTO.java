/*
 * Carries an access point's firmware report between an object and its JSON form: the full
 * constructor or init(JsonObject) fills the two fields on top of the inherited ones, and toJson()
 * writes them back after the keys the superclass puts.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * Firmware information reported by an access point (ACCESS_POINT_FIRMWARE_INFORMATION). Adds the
 * JSON keys "newVersionAvailable" (boolean) and "packVersion" (string).
 */
public class AccessPointFirmwareInformationNotificationDTO extends AccessPointNotificationDTO {

    private boolean newVersionAvailable;
    private String packVersion;

    public AccessPointFirmwareInformationNotificationDTO() {
    }

    public AccessPointFirmwareInformationNotificationDTO(String accessPointID, String callerID, int requestID,
            BackendNotificationType type, boolean newVersionAvailable, String packVersion) {
        super(accessPointID, callerID, requestID, type);
        this.newVersionAvailable = newVersionAvailable;
        this.packVersion = packVersion;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing "newVersionAvailable" key reads as false instead of failing on unboxing a
        // null.
        this.newVersionAvailable = json.getBoolean("newVersionAvailable", false);
        this.packVersion = json.getString("packVersion");
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("newVersionAvailable", newVersionAvailable).put("packVersion", packVersion);
    }
}
