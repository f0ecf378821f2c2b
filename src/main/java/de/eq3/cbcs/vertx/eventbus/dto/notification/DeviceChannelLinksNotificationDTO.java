/*
 * Carries the link partners of one device channel. The constructor copies the given list, init
 * fills every field from a message body through super.init, and toJson writes the inherited keys
 * plus "deviceID", "channelIndex" and "links", so feeding toJson output to init gives the same
 * values.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The link partners of one device channel (RESPONSE_LINK_LIST). Adds the JSON keys "deviceID",
 * "channelIndex" and "links" (array of {@link LinkPartnerDTO} objects).
 */
public class DeviceChannelLinksNotificationDTO extends AccessPointNotificationDTO {

    private String deviceID;
    private int channelIndex;
    /**
     * Starts empty so toJson on a DTO that was never filled still writes an empty "links" array.
     */
    private List<LinkPartnerDTO> links = new ArrayList<>();

    public DeviceChannelLinksNotificationDTO() {
    }

    public DeviceChannelLinksNotificationDTO(String accessPointID, String deviceID, int channelIndex, String callerID,
            int requestID, BackendNotificationType type, List<LinkPartnerDTO> links) {
        super(accessPointID, callerID, requestID, type);
        this.deviceID = deviceID;
        this.channelIndex = channelIndex;
        // Copies the list so later changes to the caller's list leave this DTO unchanged; a null
        // list throws here.
        this.links = new ArrayList<>(links);
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        this.deviceID = json.getString("deviceID");
        // A body without "channelIndex" yields -1.
        this.channelIndex = json.getInteger("channelIndex", -1);
        // Replaced, not appended to, so calling init again drops the partners of an earlier body.
        this.links = new ArrayList<>();
        // A body without "links" gives an empty list.
        JsonArray array = json.getJsonArray("links", new JsonArray());
        for (int i = 0; i < array.size(); i++) {
            links.add(new LinkPartnerDTO(array.getJsonObject(i)));
        }
    }

    @Override
    public JsonObject toJson() {
        JsonArray array = new JsonArray();
        for (LinkPartnerDTO link : links) {
            array.add(link.toJson());
        }
        return super.toJson().put("deviceID", deviceID).put("channelIndex", channelIndex).put("links", array);
    }
}
