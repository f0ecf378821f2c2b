package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The key a device was included with. The code is persisted as one byte; 0 is reserved for "no
 * inclusion metadata" by HMIPDeviceSerializer, so no constant may use it.
 */
public enum InclusionKeyMode {

    /** The device's own local key (from its QR code or typed in). */
    LOCAL_KEY((byte) 1),
    /** The master key of the installation. */
    MASTER_KEY((byte) 2);

    private final byte value;

    /**
     * Each constant needs its own code. getByValue returns the first match, so a duplicate would
     * hide the later constant.
     */
    InclusionKeyMode(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the constant with the given code
     * @throws InvalidEnumValueException
     *             if no constant has that code
     */
    public static InclusionKeyMode getByValue(byte value) throws InvalidEnumValueException {
        // Code 0, negative bytes and any code above 2 always throw.
        for (InclusionKeyMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new InvalidEnumValueException("Unknown inclusion key mode " + value);
    }
}
