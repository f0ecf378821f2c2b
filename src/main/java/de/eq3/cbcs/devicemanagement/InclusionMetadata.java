package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * How a device was included: the key mode and, for a local key, the key itself.
 */
public class InclusionMetadata {

    private final String deviceID;
    private final InclusionKeyMode keyMode;
    private final byte[] inclusionKey;

    /**
     * @param inclusionKey
     *            the key, or null when the key mode needs none
     */
    public InclusionMetadata(String deviceID, InclusionKeyMode keyMode, byte[] inclusionKey) {
        this.deviceID = deviceID;
        this.keyMode = keyMode;
        // Kept by reference: the caller's array and the one getInclusionKey returns are the same
        // instance.
        this.inclusionKey = inclusionKey;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public InclusionKeyMode getKeyMode() {
        return keyMode;
    }

    public byte[] getInclusionKey() {
        return inclusionKey;
    }
}
