package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * Stores the network-key backup of an access point (SAVE_NETWORK_KEY_EXCHANGE_DATA). Adds the
 * JSON key "data": the {@link AccessPointNetworkKeyExchangeDTO} JSON, which a later
 * LOAD_NETWORK_KEY_EXCHANGE_DATA replies unchanged.
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

    private final AccessPointNetworkKeyExchangeDTO data;

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType commandType, String accessPointID,
            AccessPointNetworkKeyExchangeDTO data) {
        super(commandType, accessPointID);
        this.data = data;
    }

    @Override
    public JsonObject toJson() {
        return super.toJson().put("data", data.toJson());
    }
}
