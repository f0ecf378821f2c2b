package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.json.JsonObject;

/**
 * The data of a KeyServer request for an access point that wants to join. In KeyServer terms the
 * "access point" is this server's crRFD and the "joining device" is the connecting access point.
 * Every MIC comes before the value it protects, in the constructor as in the caller.
 */
public class InclusionKeyServerRequestDTO {

    /**
     * The arrays are kept as passed and returned by the getters as the same instances, so a caller
     * that changes one changes this request.
     */
    private final String accessPointId;
    private final byte[] joiningDeviceSgtin;
    private final byte[] joiningDeviceNonce;
    private final byte[] joiningDeviceMic;
    private final byte[] networkKeyMic;
    private final byte[] encryptedNetworkKey;
    private final byte[] oneTimeKeyMic;
    private final byte[] oneTimeKey;
    private final byte[] accessPointNonce;
    /**
     * reserved1, reserved2, flags and version have no getters and appear only in toJson.
     */
    private final byte[] reserved1;
    private final byte[] reserved2;
    private final byte flags;
    private final int manufacturerFirmwareVersion;
    private final int version;

    /**
     * @param accessPointId
     *            hex SGTIN of the crRFD
     * @param joiningDeviceSgtin
     *            SGTIN of the joining access point (12 bytes)
     * @param joiningDeviceNonce
     *            its nonce (13 bytes)
     * @param joiningDeviceMic
     *            the MIC of its request (4 bytes)
     * @param networkKeyMic
     *            MIC of the encrypted network key (4 bytes)
     * @param encryptedNetworkKey
     *            the encrypted network key (16 bytes)
     * @param oneTimeKeyMic
     *            MIC of the one-time key (4 bytes)
     * @param oneTimeKey
     *            the one-time key (16 bytes)
     * @param accessPointNonce
     *            the crRFD nonce (13 bytes)
     * @param reserved1
     *            3 bytes whose meaning is not known, sent as zeros
     * @param reserved2
     *            3 bytes whose meaning is not known, sent as zeros
     * @param flags
     *            a flag byte whose meaning is not known, sent as 0
     * @param manufacturerFirmwareVersion
     *            the manufacturer firmware version
     * @param version
     *            a number whose meaning is not known, sent as 1
     */
    public InclusionKeyServerRequestDTO(String accessPointId, byte[] joiningDeviceSgtin, byte[] joiningDeviceNonce,
            byte[] joiningDeviceMic, byte[] networkKeyMic, byte[] encryptedNetworkKey, byte[] oneTimeKeyMic, byte[] oneTimeKey,
            byte[] accessPointNonce, byte[] reserved1, byte[] reserved2, byte flags, int manufacturerFirmwareVersion, int version) {
        // The sizes given in the parameter list are not checked here.
        this.accessPointId = accessPointId;
        this.joiningDeviceSgtin = joiningDeviceSgtin;
        this.joiningDeviceNonce = joiningDeviceNonce;
        this.joiningDeviceMic = joiningDeviceMic;
        this.networkKeyMic = networkKeyMic;
        this.encryptedNetworkKey = encryptedNetworkKey;
        this.oneTimeKeyMic = oneTimeKeyMic;
        this.oneTimeKey = oneTimeKey;
        this.accessPointNonce = accessPointNonce;
        this.reserved1 = reserved1;
        this.reserved2 = reserved2;
        this.flags = flags;
        this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
        this.version = version;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public byte[] getJoiningDeviceSgtin() {
        return joiningDeviceSgtin;
    }

    public byte[] getJoiningDeviceNonce() {
        return joiningDeviceNonce;
    }

    public byte[] getJoiningDeviceMic() {
        return joiningDeviceMic;
    }

    public byte[] getNetworkKeyMic() {
        return networkKeyMic;
    }

    public byte[] getEncryptedNetworkKey() {
        return encryptedNetworkKey;
    }

    public byte[] getOneTimeKeyMic() {
        return oneTimeKeyMic;
    }

    public byte[] getOneTimeKey() {
        return oneTimeKey;
    }

    public byte[] getAccessPointNonce() {
        return accessPointNonce;
    }

    public int getManufacturerFirmwareVersion() {
        return manufacturerFirmwareVersion;
    }

    /**
     * @return all fields, byte arrays as upper-case hex, under the names of the constructor
     *         parameters ("accessPointID" for the first)
     */
    public JsonObject toJson() {
        // The keys are put in constructor order, which keeps each MIC before the value it
        // protects.
        return new JsonObject()
                .put("accessPointID", accessPointId)
                .put("joiningDeviceSgtin", ByteArrayUtils.getHexString(joiningDeviceSgtin))
                .put("joiningDeviceNonce", ByteArrayUtils.getHexString(joiningDeviceNonce))
                .put("joiningDeviceMic", ByteArrayUtils.getHexString(joiningDeviceMic))
                .put("networkKeyMic", ByteArrayUtils.getHexString(networkKeyMic))
                .put("encryptedNetworkKey", ByteArrayUtils.getHexString(encryptedNetworkKey))
                .put("oneTimeKeyMic", ByteArrayUtils.getHexString(oneTimeKeyMic))
                .put("oneTimeKey", ByteArrayUtils.getHexString(oneTimeKey))
                .put("accessPointNonce", ByteArrayUtils.getHexString(accessPointNonce))
                .put("reserved1", ByteArrayUtils.getHexString(reserved1))
                .put("reserved2", ByteArrayUtils.getHexString(reserved2))
                .put("flags", flags & 0xFF)
                .put("manufacturerFirmwareVersion", manufacturerFirmwareVersion)
                .put("version", version);
    }
}
