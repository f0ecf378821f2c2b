package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Inclusion state of a device. The code is persisted as an int (HMIPDeviceSerializer).
 */
public enum InclusionState {

    /** The device is part of the network. */
    INCLUDED(0),
    /** The device is to be removed from the network; it gets no more link changes. */
    TO_BE_EXCLUDED(1);

    /**
     * The persisted code. A new state needs an unused code, and existing codes must not change.
     */
    private final int value;

    InclusionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the constant with the given code
     * @throws InvalidEnumValueException
     *             if no constant has that code
     */
    public static InclusionState getByValue(int value) throws InvalidEnumValueException {
        for (InclusionState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // A stored code with no matching constant is an error, not a fallback to INCLUDED.
        throw new InvalidEnumValueException("Unknown inclusion state " + value);
    }
}
