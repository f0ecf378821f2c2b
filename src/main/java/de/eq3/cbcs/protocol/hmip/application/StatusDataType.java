package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public enum StatusDataType {

    /**
     * The first number is the type byte stored by the constructor, the second the length returned
     * by getDataLength().
     */
    TEMPERATURE(0, 2), TEMPERATURE_HUMIDITY(1, 3), LEVEL(2, 1), OPERATING_VOLTAGE(3, 1), HEATING_CONTROLLER_STATE(4, 3),
    VALVE_STATE(5, 1), ERROR_CODE(6, 1), LEVEL_WITH_PROFILE(7, 2), BINARY_WITH_PROFILE(8, 1), ENERGY_METER(9, 10),
    BINARY_GROUP(10, 4), SMOKE_DETECTOR_STATE(11, 1), TIME_OF_OPERATION(12, 2), BINARY(13, 1), PERIOD(14, 7),
    ILLUMINATION(15, 2), ILLUMINATION_WITH_MORE_DATA(16, 4), RAINFALL(17, 2), WIND(18, 3), COUNTER_VALUE(19, 1),
    SPEED(20, 2), TWO_LEVEL_WITH_PROFILE(21, 3), FLAG_REGISTER_24(22, 3), INPUT_STATUS_BINARY_GROUP(23, 1),
    ILLUMINATION_WITH_FILTER(24, 8), LEVEL_GROUP(25, 8), ENUMERATION_VALUE_8BIT(26, 1), ENUMERATION_GROUP_8BIT(27, 4),
    /**
     * 0xFF does not fit a signed byte, so it is stored as -1 and any comparison with it must mask.
     */
    EXTENSION((byte) 0xFF, 0);

    private static final int DATA_TYPE_MASK = 0xFF;

    /**
     * Returns the enum for the specified byte.
     * 
     * @param typeValue
     *            byte for data type
     * @return enum associated with specified value
     * @throws InvalidEnumValueException
     *             If the specified type value can't be found
     */
    public static StatusDataType getByValue(int typeValue) throws InvalidEnumValueException {

        // Masking makes a signed byte and its unsigned value match: -1 and 255 both become 0xFF.
        // Only the low 8 bits count, so 0x1FF also finds EXTENSION.
        typeValue = typeValue & DATA_TYPE_MASK;
        for (StatusDataType contentType : StatusDataType.values()) {
            // Without the mask, EXTENSION's getValue() of -1 would never equal the masked input.
            if ((contentType.getValue() & DATA_TYPE_MASK) == typeValue) {
                return contentType;
            }
        }
        // Any byte not listed, such as 28 to 254, ends here.
        throw new InvalidEnumValueException("Unknown Status Data Type");
    }

    private final byte value;
    private final int length;

    private StatusDataType(int statusTypeByte, int dataLength) {

        this.value = (byte) statusTypeByte;
        this.length = dataLength;
    }

    /**
     * Get Status Type byte value
     * 
     * @return type byte
     */
    public byte getValue() {

        return value;
    }

    /**
     * Get the associated length
     * 
     * @return int value with length
     */
    public int getDataLength() {

        return length;
    }
}
