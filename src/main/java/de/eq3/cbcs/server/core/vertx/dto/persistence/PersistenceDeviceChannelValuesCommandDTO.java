package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores or loads parameter values of one device channel (SAVE_DEVICE_CONFIGURATION,
 * SAVE_DEVICE_PENDING_CONFIGURATION[_WITHOUT_OPTIMIZATION], LOAD_DEVICE[_PENDING]_CONFIGURATION
 * with empty values). Adds the JSON keys "channelIndex" and "values" (object: parameter name to
 * value; values may be null).
 */
public class PersistenceDeviceChannelValuesCommandDTO extends PersistenceDeviceCommandDTO {

    private final int channelIndex;
    private final Map<String, Object> values;

    public PersistenceDeviceChannelValuesCommandDTO(PersistenceCommandType commandType, String deviceID, int channelIndex,
            Map<String, Object> values) {
        super(commandType, deviceID);
        this.channelIndex = channelIndex;
        this.values = new LinkedHashMap<>(values);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("channelIndex", channelIndex).put("values", new JsonObject(new LinkedHashMap<>(values)));
    }
}
