package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * The commands the persistence accepts on "persistence.hmip" (JSON key "commandType"). "ACESS" is
 * spelled that way at every use. LOAD_* and CHECK_* commands are sent with a reply handler. Every
 * command is answered; a command that replies nothing named here replies an empty object.
 * Access points and devices are read from the shared maps "devicemanagement.hmip.accesspoints"
 * and "devicemanagement.hmip.devices". Parameter maps are kept per device channel and per link
 * (channel, partner, partner channel).
 */
public enum PersistenceCommandType {

    /** Replies {"inclusion.accepted": false} when the access point is stored but not loaded, else
     *  true; whether its SGTIN is known is for "access.point.auth" to tell. */
    PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST,
    /** Stores the access point; repeats just store it again. */
    PERSISTENCE_COMMAND_ADD_ACESS_POINT,
    /** Stores the access point. */
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
    /** Puts the stored access point into the shared map when it is not there (nothing when not stored). */
    PERSISTENCE_COMMAND_LOAD_ACESS_POINT,
    /** Removes the stored access point, its network-key data and its map entry; not its devices. */
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT,
    /** Stores the "data" of a {@link PersistenceAccessPointNetworkKeyExchangeCommandDTO}. */
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
    /** Replies the stored {@link AccessPointNetworkKeyExchangeDTO} JSON (empty object when none). */
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
    /** Stores the device (with its link partners). */
    PERSISTENCE_COMMAND_SAVE_DEVICE,
    /** Removes the stored device with all its parameter maps, and its map entries. */
    PERSISTENCE_COMMAND_DELETE_DEVICE,
    /** Merges the "values" into the channel's stored configuration. */
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
    /** Replaces the channel's pending configuration by the "values". */
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,
    /** Merges the "values" into the channel's pending configuration, then drops the pending values
     *  equal to the stored configuration. */
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION,
    /** Replies the channel's stored configuration (empty object when none). */
    PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
    /** Replies the channel's pending configuration (empty object when none). */
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION,
    /** Stores the device (the new link partner) and starts the link with empty parameter maps. */
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
    /** Replies the stored link parameter map (empty object when none). */
    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK,
    /** Merges the "values" (delivered to the device) into the link's stored parameter map, then
     *  drops the pending values of the link equal to the stored ones. */
    PERSISTENCE_COMMAND_SAVE_DEVICE_LINK,
    /** Merges the "values" into the link's pending parameter map. */
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK,
    /** Replies the stored pending link parameter map (empty object when none). */
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK
}
