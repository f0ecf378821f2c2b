package de.eq3.cbcs.vertx.eventbus.dto.objects;

import io.vertx.core.json.JsonObject;

/**
 * One link partner of a device channel, as listed in a RESPONSE_LINK_LIST notification. JSON
 * keys: "linkPartnerID" (device SGTIN, or "CENTRAL_DEVICE") and "channelIndex" (the partner's
 * channel).
 */
public class LinkPartnerDTO {

    private final String linkPartnerID;
    private final int channelIndex;

    public LinkPartnerDTO(String linkPartnerID, int channelIndex) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
    }

    /**
     * Rebuilds a link partner from the output of {@link #toJson()}.
     */
    public LinkPartnerDTO(JsonObject json) {
        // A missing "channelIndex" reads as -1 and a missing "linkPartnerID" as null; both are
        // stored as they are.
        this(json.getString("linkPartnerID"), json.getInteger("channelIndex", -1));
    }

    public JsonObject toJson() {
        // Writes exactly the two keys the JsonObject constructor reads, so toJson and that
        // constructor round-trip.
        return new JsonObject().put("linkPartnerID", linkPartnerID).put("channelIndex", channelIndex);
    }
}
