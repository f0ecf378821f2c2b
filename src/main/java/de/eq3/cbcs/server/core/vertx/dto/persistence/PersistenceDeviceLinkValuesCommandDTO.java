package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores link parameters of one link of a device channel (SAVE_DEVICE_PENDING_LINK,
 * SAVE_DEVICE_LINK). Adds the
 * JSON key "values" (object: parameter name to value).
 */
public class PersistenceDeviceLinkValuesCommandDTO extends PersistenceDeviceLinkCommandDTO {

    private final Map<String, Object> values;

    public PersistenceDeviceLinkValuesCommandDTO(PersistenceCommandType commandType, String deviceID, int channelIndex,
            String linkPartnerDeviceID, int linkPartnerChannelIndex, Map<String, Object> values) {
        super(commandType, deviceID, channelIndex, linkPartnerDeviceID, linkPartnerChannelIndex);
        this.values = new LinkedHashMap<>(values);
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("values", new JsonObject(new LinkedHashMap<>(values)));
    }
}
