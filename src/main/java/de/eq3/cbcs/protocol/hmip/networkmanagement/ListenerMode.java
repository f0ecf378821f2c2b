package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * How a device's receiver listens, which decides whether the server can send to it at any time.
 * The code is persisted as one byte.
 */
public enum ListenerMode {

    /** The receiver is off except right after the device sent something (battery senders). */
    NONE((byte) 0),
    /** The receiver is always on (mains powered devices). */
    ALWAYS((byte) 1),
    /** The receiver wakes in a fixed cycle; the device can be reached with some delay. */
    CYCLIC((byte) 2);

    private final byte value;

    /**
     * The codes are persisted, so changing one would make stored devices read back with another
     * mode.
     */
    ListenerMode(byte value) {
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
    public static ListenerMode getByValue(byte value) throws InvalidEnumValueException {
        // Unlike InclusionKeyMode, 0 is a valid code here (NONE). Negative bytes and codes above 2
        // throw.
        for (ListenerMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        throw new InvalidEnumValueException("Unknown listener mode " + value);
    }
}
