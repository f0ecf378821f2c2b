package de.eq3.cbcs.server.core.vertx.dto.persistence;

/**
 * The commands the persistence accepts on "persistence.hmip" (JSON key "commandType"). "ACESS" is
 * spelled that way at every use. LOAD_* and CHECK_* commands are sent with a reply handler.
 */
public enum PersistenceCommandType {

    /** Replies {"inclusion.accepted": boolean}. */
    PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST,
    PERSISTENCE_COMMAND_ADD_ACESS_POINT,
    PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
    PERSISTENCE_COMMAND_DELETE_ACESS_POINT,
    /** Stores the "data" of a {@link PersistenceAccessPointNetworkKeyExchangeCommandDTO}. */
    PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA,
    /** Replies the stored {@link AccessPointNetworkKeyExchangeDTO} JSON. */
    PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
    PERSISTENCE_COMMAND_SAVE_DEVICE,
    PERSISTENCE_COMMAND_DELETE_DEVICE,
    PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION,
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,
    PERSISTENCE_COMMAND_ADD_DEVICE_LINK,
    /** Replies the stored link parameter map. */
    PERSISTENCE_COMMAND_LOAD_DEVICE_LINK,
    PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK,
    /** Replies the stored pending link parameter map. */
    PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK
}
