package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.json.JsonObject;

/**
 * The network-key backup of one adapter, as stored by the persistence. JSON key:
 * "encryptedNetworkKey" (upper-case hex of the key bytes; absent or null when there is none).
 */
public class AccessPointNetworkKeyExchangeDTO {

    private EncryptedNetworkKey encryptedNetworkKey;

    /**
     * An empty DTO, to be filled by {@link #init(JsonObject)}.
     */
    public AccessPointNetworkKeyExchangeDTO() {
    }

    public AccessPointNetworkKeyExchangeDTO(EncryptedNetworkKey encryptedNetworkKey) {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    /**
     * Fills this DTO from the output of {@link #toJson()} (the persistence's reply to
     * LOAD_NETWORK_KEY_EXCHANGE_DATA).
     */
    public void init(JsonObject json) {
        String key = json.getString("encryptedNetworkKey");
        this.encryptedNetworkKey = key == null ? null : new EncryptedNetworkKey(ByteArrayUtils.getBytes(key));
    }

    /**
     * @return the key, or <code>null</code> if none was stored
     */
    public EncryptedNetworkKey getEncryptedNetworkKey() {
        return encryptedNetworkKey;
    }

    public JsonObject toJson() {
        return new JsonObject().put("encryptedNetworkKey",
                encryptedNetworkKey == null ? null : ByteArrayUtils.getHexString(encryptedNetworkKey.getKey()));
    }
}
