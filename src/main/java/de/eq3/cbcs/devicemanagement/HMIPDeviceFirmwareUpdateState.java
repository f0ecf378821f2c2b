package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Over-the-air firmware update state of a device. The code is persisted as an int
 * (HMIPDeviceSerializer).
 */
public enum HMIPDeviceFirmwareUpdateState {

    /** No newer firmware is known. */
    UP_TO_DATE(0),
    /** A newer firmware is available for the device. */
    NEW_FIRMWARE_AVAILABLE(1),
    /** The firmware image is being delivered to the device. */
    DELIVERING_FIRMWARE(2),
    /** The image is on the device; the update waits to be started. */
    READY_FOR_UPDATE(3),
    /** The device is installing the firmware. */
    PERFORMING_UPDATE(4);

    /**
     * The persisted code, independent of the ordinal, so constants may be reordered but the codes
     * must stay stable.
     */
    private final int value;

    HMIPDeviceFirmwareUpdateState(int value) {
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
    public static HMIPDeviceFirmwareUpdateState getByValue(int value) throws InvalidEnumValueException {
        for (HMIPDeviceFirmwareUpdateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        // An unknown stored code raises a checked exception instead of falling back to a default
        // state.
        throw new InvalidEnumValueException("Unknown firmware update state " + value);
    }
}
