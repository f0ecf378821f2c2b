package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * The response type byte that follows the RESPONSE command byte (0x80) in every subsystem:
 * <pre>
 *   0x00 ACK   0x01 ERROR   0x02 BUSY   0x03 INVALID_INPUT   0x04 ABORT
 *   0x05 TRX_BUSY   0x06 CCA_FAILED   0x07 SUBSYSTEM_NOT_SUPPORTED
 * </pre>
 * SUBSYSTEM_NOT_SUPPORTED is answered by an adapter in its bootloader to commands that only its
 * application serves.
 */
public enum LowLevelMacResponseType {
    ACK((byte) 0x00),
    ERROR((byte) 0x01),
    BUSY((byte) 0x02),
    INVALID_INPUT((byte) 0x03),
    ABORT((byte) 0x04),
    TRX_BUSY((byte) 0x05),
    CCA_FAILED((byte) 0x06),
    SUBSYSTEM_NOT_SUPPORTED((byte) 0x07),
    /** Any byte not listed above; never sent. */
    UNKNOWN((byte) 0xFF);

    private final byte value;

    LowLevelMacResponseType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the type with this byte, UNKNOWN for any other byte (never null)
     */
    public static LowLevelMacResponseType fromValue(byte value) {
        for (LowLevelMacResponseType type : values()) {
            // UNKNOWN is skipped because it stands for any unlisted byte, not for 0xFF; a received
            // 0xFF still ends as UNKNOWN below.
            if (type != UNKNOWN && type.value == value) {
                return type;
            }
        }
        // Unlisted bytes are mapped here instead of throwing, so a caller must handle UNKNOWN.
        return UNKNOWN;
    }
}
