package de.eq3.cbcs.vertx.eventbus.dto.command;

/**
 * The commands the backend accepts on "backend.command.hmip". Every command carries the keys of
 * {@link AccessPointCommandDTO}; the further keys of each command are listed at the method of
 * de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI that sends it. The keys used are
 * "deviceID", "channelIndex", "linkPartnerID", "linkPartnerChannelIndex", "values", "key",
 * "keyType", "deleteMode", "deviantAddress", "targetDeviceID", "newAccessPointID",
 * "deviceTypeID" and "manufacturerCode".
 */
public enum BackendCommandType {

    /**
     * Sent as name() under "commandType", so renaming a constant changes what the backend
     * receives. Every constant carries the base keys; the further keys depend on the command.
     */
    ACCESS_POINT_GET_ALL,
    ACCESS_POINT_UPDATE,
    ACCESS_POINT_EXCHANGE_INIT,
    ACCESS_POINT_LOAD,
    ACCESS_POINT_ADD_TO_BLACKLIST,
    ACCESS_POINT_REMOVE_FROM_BLACKLIST,
    INCLUSION_MODE_ENABLE,
    INCLUSION_MODE_ENABLE_ALL_DEVICES,
    INCLUSION_MODE_STOP,
    DEVICE_GET_ALL,
    DEVICE_DELETE,
    DEVICE_GET_VALUE,
    DEVICE_ASK_VALUE,
    DEVICE_SET_VALUE,
    DEVICE_ASK_SERVICE_PARAMETER,
    DEVICE_ASK_ROUTING_TABLE,
    DEVICE_GET_CONFIG,
    DEVICE_SET_CONFIG,
    DEVICE_ASK_CONFIG,
    DEVICE_RESTORE_CONFIG,
    DEVICE_CLONE_CONFIG,
    DEVICE_UPDATE,
    DEVICE_UPDATE_CANCEL,
    LINK_CREATE,
    LINK_REMOVE,
    LINK_CREATE_CENTRAL_DEVICE,
    LINK_REMOVE_CENTRAL_DEVICE,
    LINK_GET_ALL,
    LINK_ASK_ALL,
    LINK_SET_CONFIG,
    LINK_GET_CONFIG,
    LINK_ASK_CONFIG,
    /** Factory reset of the access point's coprocessor. */
    COPROCESSOR_RESET,
    /** Asks the coprocessor for its default IP; also sent periodically by the local adapter. */
    COPROCESSOR_GET_DEFAULT_IP,
    COPROCESSOR_READD_LINK_PARTNER,
    /** Asks the coprocessor for its duty cycle; sent periodically by the duty-cycle listeners. */
    COPROCESSOR_GET_DUTY_CYCLE,
    /** Loads a device firmware; no access point. */
    FIRMWARE_LOAD
}
