package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameter values of one device channel: status values (RECEIVED_STATUS_DATA) or the answer to a
 * value or configuration request (RESPONSE_VALUES, RESPONSE_CONFIGURATION). Adds the JSON keys
 * "deviceID", "channelIndex" and "values" (object: parameter name to value; values may be null).
 */
public class DeviceChannelValuesNotificationDTO extends AccessPointNotificationDTO {

    private String deviceID;
    private int channelIndex;
    private Map<String, Object> values;

    public DeviceChannelValuesNotificationDTO() {
    }

    public DeviceChannelValuesNotificationDTO(String accessPointID, String deviceID, int channelIndex, String callerID,
            int requestID, BackendNotificationType type, Map<String, Object> values) {
        super(accessPointID, callerID, requestID, type);
        this.deviceID = deviceID;
        this.channelIndex = channelIndex;
        // Null stays null rather than becoming an empty map, so toJson writes "values": null for
        // it.
        this.values = values == null ? null : new LinkedHashMap<>(values);
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.deviceID = json.getString("deviceID");
        this.channelIndex = json.getInteger("channelIndex", -1);
        JsonObject valuesJson = json.getJsonObject("values");
        // Copied into a LinkedHashMap so this DTO does not share the map of the received body; a
        // missing or null "values" stays null.
        this.values = valuesJson == null ? null : new LinkedHashMap<>(valuesJson.getMap());
    }

    @Override
    public JsonObject toJson() {
        return super.toJson()
                .put("deviceID", deviceID)
                .put("channelIndex", channelIndex)
                .put("values", values == null ? null : new JsonObject(new LinkedHashMap<>(values)));
    }
}
