package de.eq3.cbcs.vertx.eventbus.dto.notification;

import java.util.Map;

/**
 * Status values of a device channel reported as part of a transaction
 * (RECEIVED_STATUS_DATA_TRANSACTION), sent when "Notify.Channel.Status.Transaction" is on. Same
 * fields and JSON keys as {@link DeviceChannelValuesNotificationDTO}.
 */
public class DeviceChannelsValuesNotificationDTO extends DeviceChannelValuesNotificationDTO {

    public DeviceChannelsValuesNotificationDTO() {
    }

    /**
     * The type is passed on unchecked; getNotificationDTO maps only
     * RECEIVED_STATUS_DATA_TRANSACTION to this class. init and toJson are inherited, so the body
     * has no key of its own.
     */
    public DeviceChannelsValuesNotificationDTO(String accessPointID, String deviceID, int channelIndex, String callerID,
            int requestID, BackendNotificationType type, Map<String, Object> values) {
        super(accessPointID, deviceID, channelIndex, callerID, requestID, type, values);
    }
}
