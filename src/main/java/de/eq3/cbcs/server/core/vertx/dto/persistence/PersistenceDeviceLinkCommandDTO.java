package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A persistence command about one link of a device channel (ADD_DEVICE_LINK, LOAD_DEVICE_LINK,
 * LOAD_DEVICE_PENDING_LINK). Adds the JSON keys "channelIndex", "linkPartnerID" (device SGTIN or
 * "CENTRAL_DEVICE") and "linkPartnerChannelIndex".
 */
public class PersistenceDeviceLinkCommandDTO extends PersistenceDeviceCommandDTO {

    private final int channelIndex;
    private final String linkPartnerID;
    private final int linkPartnerChannelIndex;

    public PersistenceDeviceLinkCommandDTO(PersistenceCommandType commandType, String deviceID, int channelIndex,
            String linkPartnerID, int linkPartnerChannelIndex) {
        super(commandType, deviceID);
        this.channelIndex = channelIndex;
        this.linkPartnerID = linkPartnerID;
        this.linkPartnerChannelIndex = linkPartnerChannelIndex;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson()
                .put("channelIndex", channelIndex)
                .put("linkPartnerID", linkPartnerID)
                .put("linkPartnerChannelIndex", linkPartnerChannelIndex);
    }
}
