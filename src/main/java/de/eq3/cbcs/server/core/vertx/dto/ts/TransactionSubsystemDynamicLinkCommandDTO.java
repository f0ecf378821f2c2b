/*
 * Holds one link-level request for the transaction subsystem in final fields set once by the
 * constructor, and turns them into a single flat JSON message in toJson, with the command sent as
 * its enum constant name.
 */
package de.eq3.cbcs.server.core.vertx.dto.ts;

import io.vertx.core.json.JsonObject;

/**
 * A transaction-subsystem command about one link, sent to "transaction.subsystem". JSON keys:
 * "commandType" (constant name), "accessPointID", "deviceID", "callerID", "requestID",
 * "channelIndex", "linkPartnerID" and "linkPartnerChannelIndex".
 */
public class TransactionSubsystemDynamicLinkCommandDTO {

    private final String accessPointID;
    private final String deviceID;
    private final TransactionSubsystemCommandType commandType;
    private final String callerID;
    private final int requestID;
    private final int channelIndex;
    private final String linkPartnerID;
    private final int linkPartnerChannelIndex;

    /**
     * Nothing is checked here; a null commandType only shows up later, as a NullPointerException
     * from name() in toJson.
     */
    public TransactionSubsystemDynamicLinkCommandDTO(String accessPointID, String deviceID,
            TransactionSubsystemCommandType commandType, String callerID, int requestID, int channelIndex, String linkPartnerID,
            int linkPartnerChannelIndex) {
        this.accessPointID = accessPointID;
        this.deviceID = deviceID;
        this.commandType = commandType;
        this.callerID = callerID;
        this.requestID = requestID;
        this.channelIndex = channelIndex;
        this.linkPartnerID = linkPartnerID;
        this.linkPartnerChannelIndex = linkPartnerChannelIndex;
    }

    public JsonObject toJson() {
        // Each call builds a new object, so a sender may add to or change the result without
        // touching this DTO or earlier results.
        return new JsonObject()
                .put("commandType", commandType.name())
                .put("accessPointID", accessPointID)
                .put("deviceID", deviceID)
                .put("callerID", callerID)
                .put("requestID", requestID)
                .put("channelIndex", channelIndex)
                .put("linkPartnerID", linkPartnerID)
                .put("linkPartnerChannelIndex", linkPartnerChannelIndex);
    }
}
