package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * The notifications published on "backend.notification.hmip". The constant name travels as the
 * JSON value of "notificationType"; {@link #getNotificationDTO()} gives the DTO class that reads
 * the rest of the body. Constants without their own DTO use {@link AccessPointNotificationDTO}.
 */
public enum BackendNotificationType {

    /** A local adapter or remote access point finished its initialisation. */
    ACCESS_POINT_CONNECTED,
    /** An access point or local adapter failed ({@link AccessPointErrorNotificationDTO}). */
    ACCESS_POINT_ERROR,
    /** An access point connected for the first time after a factory reset. */
    ACCESS_POINT_RESET,
    /** The key of an access point was pressed ({@link AccessPointKeyPressNotificationDTO}). */
    ACCESS_POINT_KEYPRESS,
    /** An access point reported its firmware information ({@link AccessPointFirmwareInformationNotificationDTO}). */
    ACCESS_POINT_FIRMWARE_INFORMATION,
    /** The network key exchange to a replacement access point succeeded. */
    RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL,
    /** The network key exchange to a replacement access point was rejected. */
    RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED,
    /** The list of all access points, answer to "lap" ({@link AccessPointListNotificationDTO}). */
    RESPONSE_ACCESS_POINT_LIST,
    /** The list of the devices of one access point, answer to "ldev" ({@link DeviceListNotificationDTO}). */
    RESPONSE_DEVICE_LIST,
    /** A device joined the network in inclusion mode ({@link DeviceListNotificationDTO} with that device). */
    DEVICE_INCLUDED,
    /** The link partners of a device channel, answer to "llink" ({@link DeviceChannelLinksNotificationDTO}). */
    RESPONSE_LINK_LIST,
    /**
     * Parameter values of a device channel, answer to "valget", "serviceask" and "routingask"
     * ({@link DeviceChannelValuesNotificationDTO}).
     */
    RESPONSE_VALUES,
    /**
     * Configuration parameters of a device channel or link, answer to "confget", "confask",
     * "linkconfget" and "linkconfask" ({@link DeviceChannelValuesNotificationDTO}).
     */
    RESPONSE_CONFIGURATION,
    /** The command was carried out. */
    RESPONSE_ACK,
    /** The command was refused or failed. */
    RESPONSE_NAK,
    /** The data was stored but the device is not reachable now; it is sent later. */
    TRANSMISSION_PENDING,
    /** A channel does not fit the command (e.g. two link channels with the same role). */
    INVALID_CHANNEL,
    /** The command named a device the server does not know (DeviceNotFoundException). */
    DEVICE_NOT_FOUND,
    /** The device does not belong to the access point of the command (WrongAccessPointException). */
    WRONG_ACCESS_POINT,
    /** The command named a parameter the device does not have (ParameterNotFoundException). */
    PARAMETER_NOT_FOUND,
    /** A parameter value could not be converted to the device's type (ConversionException). */
    CONVERSION_ERROR,
    /** A device's configuration-pending state changed ({@link DeviceConfigurationPendingNotificationDTO}). */
    DEVICE_CONFIGURATION_PENDING_CHANGED,
    /** Status values of a device channel ({@link DeviceChannelValuesNotificationDTO}). */
    RECEIVED_STATUS_DATA,
    /** Status values of a device channel as part of a transaction ({@link DeviceChannelsValuesNotificationDTO}). */
    RECEIVED_STATUS_DATA_TRANSACTION;

    /**
     * @return a new, empty DTO of the class that carries this type, to be filled with
     *         {@link INotificationDTO#init(io.vertx.core.json.JsonObject)}
     */
    public INotificationDTO getNotificationDTO() {
        // Each call returns a new instance, so one received body never shares state with another.
        // Several types share a DTO class because their bodies have the same keys. The type itself
        // is read back from "notificationType", not taken from the class.
        switch (this) {
            case ACCESS_POINT_ERROR:
                return new AccessPointErrorNotificationDTO();
            case ACCESS_POINT_KEYPRESS:
                return new AccessPointKeyPressNotificationDTO();
            case ACCESS_POINT_FIRMWARE_INFORMATION:
                return new AccessPointFirmwareInformationNotificationDTO();
            case RESPONSE_ACCESS_POINT_LIST:
                return new AccessPointListNotificationDTO();
            case RESPONSE_DEVICE_LIST:
            case DEVICE_INCLUDED:
                return new DeviceListNotificationDTO();
            case RESPONSE_LINK_LIST:
                return new DeviceChannelLinksNotificationDTO();
            case RESPONSE_VALUES:
            case RESPONSE_CONFIGURATION:
            case RECEIVED_STATUS_DATA:
                return new DeviceChannelValuesNotificationDTO();
            // A separate class with the same keys as DeviceChannelValuesNotificationDTO. Since it
            // extends that class, an instanceof check on DeviceChannelValuesNotificationDTO
            // matches both.
            case RECEIVED_STATUS_DATA_TRANSACTION:
                return new DeviceChannelsValuesNotificationDTO();
            case DEVICE_CONFIGURATION_PENDING_CHANGED:
                return new DeviceConfigurationPendingNotificationDTO();
            // Every constant without a case above gets the plain access point DTO. That covers
            // ACCESS_POINT_CONNECTED, ACCESS_POINT_RESET, the exchange answers, ACK, NAK,
            // TRANSMISSION_PENDING and the error types. A new constant whose body has keys of its
            // own needs a case here, or init reads only the common keys.
            default:
                return new AccessPointNotificationDTO();
        }
    }
}
