package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Command bytes of the low level MAC subsystems, radio (0x03) and wired (0x07). They are the third
 * byte of a message, after subsystem and sequence number (see {@link SubSystem}).
 * <pre>
 * host to adapter                                  data after the command byte
 *   0x01 TX_WITH_RX_MODE_SET                       timestamp (2, big-endian), options, frame (radio)
 *   0x02 WAIT_FOR_HMIP_LIVE_OTAU_INFO_FRAME        timeout (2, big-endian), SGTIN (radio)
 *   0x03 RX_MODE_DEFAULT                           none (radio)
 *   0x04 TX                                        options, frame (wired)
 *   0x05 SET_DATARATE                              options, data rate (wired)
 * adapter to host
 *   0x80 RESPONSE                                  response type ({@link LowLevelMacResponseType})
 *   0x81 RX_EVENT                                  radio: timestamp (2), options, rssi, frame;
 *                                                  wired: options, frame
 * </pre>
 * RESPONSE is 0x80 in every subsystem, the coprocessor subsystem included.
 */
public enum LowLevelMacCommand {
    /**
     * Answers from the adapter have the top bit set; commands from the host stay below 0x80.
     */
    RESPONSE((byte) 0x80),
    RX_EVENT((byte) 0x81),
    TX_WITH_RX_MODE_SET((byte) 0x01),
    WAIT_FOR_HMIP_LIVE_OTAU_INFO_FRAME((byte) 0x02),
    RX_MODE_DEFAULT((byte) 0x03),
    TX((byte) 0x04),
    SET_DATARATE((byte) 0x05),
    /** Any byte not listed above; never sent. */
    UNKNOWN((byte) 0xFF);

    private final byte value;

    LowLevelMacCommand(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the command with this byte, UNKNOWN for any other byte (never null)
     */
    public static LowLevelMacCommand fromValue(byte value) {
        for (LowLevelMacCommand command : values()) {
            // UNKNOWN is skipped because it stands for any unlisted byte, not for 0xFF; a received
            // 0xFF still ends as UNKNOWN through the fallback below.
            if (command != UNKNOWN && command.value == value) {
                return command;
            }
        }
        // Unlisted bytes are mapped here instead of throwing, so a caller must handle UNKNOWN.
        return UNKNOWN;
    }
}
