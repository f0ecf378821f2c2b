/*
 * Carries whether a device still has configuration waiting to be sent. init reads the inherited
 * keys, then "deviceID" and "configPending", and toJson writes the same keys back.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A device's configuration-pending state changed (DEVICE_CONFIGURATION_PENDING_CHANGED). Adds the
 * JSON keys "deviceID" and "configPending" (boolean: some configuration still waits to be sent).
 */
public class DeviceConfigurationPendingNotificationDTO extends AccessPointNotificationDTO {

    private String deviceID;
    private boolean configPending;

    public DeviceConfigurationPendingNotificationDTO() {
    }

    public DeviceConfigurationPendingNotificationDTO(String accessPointID, String deviceID, String callerID, int requestID,
            BackendNotificationType type, boolean configPending) {
        super(accessPointID, callerID, requestID, type);
        this.deviceID = deviceID;
        this.configPending = configPending;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.deviceID = json.getString("deviceID");
        // A body without "configPending" reads as false, meaning nothing is pending.
        this.configPending = json.getBoolean("configPending", false);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("deviceID", deviceID).put("configPending", configPending);
    }
}
