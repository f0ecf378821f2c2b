/*
 * Checks how StatusDataType.getByValue maps a type value to a constant: only the low eight bits of
 * the int are used, and a value matching no constant throws InvalidEnumValueException.
 */
package de.eq3.cbcs.protocol.hmip.application;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

public class StatusDataTypeTest {

    @Test
    public void typeByteIsMaskedToEightBits() throws Exception {
        assertEquals(StatusDataType.LEVEL, StatusDataType.getByValue(2));
        assertEquals(StatusDataType.EXTENSION, StatusDataType.getByValue(0xFF));
        // The byte (byte) 0xFF widens to -1; its low eight bits are 0xFF, so it maps to EXTENSION
        // like the int 0xFF.
        assertEquals(StatusDataType.EXTENSION, StatusDataType.getByValue((byte) 0xFF));
        // 0x109 (265) keeps only its low byte 0x09, which selects ENERGY_METER, whose data length
        // is 10.
        assertEquals(StatusDataType.ENERGY_METER, StatusDataType.getByValue(0x109));
        assertEquals(10, StatusDataType.ENERGY_METER.getDataLength());
    }

    @Test(expected = InvalidEnumValueException.class)
    public void unknownTypeByteIsRejected() throws Exception {
        // 28 fits in eight bits but matches no constant, so the lookup throws instead of returning
        // null.
        StatusDataType.getByValue(28);
    }
}
