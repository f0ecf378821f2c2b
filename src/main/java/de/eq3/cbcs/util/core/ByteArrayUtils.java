package de.eq3.cbcs.util.core;

/**
 * Conversions between byte arrays, hex strings, keys and big-endian numbers.
 */
public final class ByteArrayUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The Base32 alphabet of RFC 4648, in which device keys are written.
     */
    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private ByteArrayUtils() {
    }

    /**
     * @param hex
     *            two hex digits per byte, upper or lower case, no separators
     * @return the bytes, or <code>null</code> for <code>null</code>
     * @throws IllegalArgumentException
     *             for an odd length or a character that is no hex digit
     */
    public static byte[] getBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string of odd length: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit takes upper and lower case, and also other Unicode digits and
            // fullwidth letters; it returns -1 for anything else.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            // Example: "A0" gives high 10 and low 0, which is 0xA0, stored as the byte -96.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * @return the low-order <code>length</code> bytes of <code>value</code>, big-endian
     */
    public static byte[] getBytes(int value, int length) {
        // A length over 4 fills the leading bytes with zeros, because value reaches 0 after four
        // shifts. Example: 0x123456 with length 2 gives 34 56. A negative length throws
        // NegativeArraySizeException.
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }

    /**
     * @return two upper-case hex digits per byte, or <code>null</code> for <code>null</code>
     */
    public static String getHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The & 0x0F is needed because >> sign-extends negative bytes; without it the byte -1
            // would index out of range. With it, -1 gives "FF".
            result[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(result);
    }

    /**
     * Reads a big-endian number of 1 to 4 bytes.
     *
     * @throws InvalidParameterLengthException
     *             if the length is not 1 to 4 or the bytes are not all inside the array
     */
    public static int readInt(byte[] data, int offset, int length) throws InvalidParameterLengthException {
        if (length < 1 || length > 4 || offset < 0 || offset + length > data.length) {
            throw new InvalidParameterLengthException("Cannot read " + length + " bytes at " + offset + " of "
                    + data.length);
        }
        int result = 0;
        for (int i = offset; i < offset + length; i++) {
            // Example: 01 FF gives 511. Four bytes whose top bit is set give a negative int.
            result = (result << 8) | (data[i] & 0xFF);
        }
        return result;
    }

    /**
     * @throws InvalidParameterLengthException
     *             if <code>data</code> is null or not <code>expectedLength</code> bytes long
     */
    public static void validateParameterLength(byte[] data, int expectedLength, String name)
            throws InvalidParameterLengthException {
        if (data == null || data.length != expectedLength) {
            throw new InvalidParameterLengthException(name + " must be " + expectedLength + " bytes long");
        }
    }

    /**
     * Decodes a key written in Base32 (RFC 4648 alphabet, case and padding ignored).
     *
     * @throws IllegalArgumentException
     *             for a character outside the alphabet
     */
    public static byte[] convertKeyStringToBytes(String key) {
        // A null key throws a NullPointerException here. Whitespace inside the key is not removed
        // and fails the alphabet check.
        String digits = key.trim().toUpperCase().replace("=", "");
        // Five bits per digit, with incomplete trailing bits dropped: 8 digits give 40 bits, which
        // is 5 bytes; 7 digits give 35 bits, which is 4 bytes.
        byte[] result = new byte[digits.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int index = 0;
        for (int i = 0; i < digits.length(); i++) {
            int value = BASE32_ALPHABET.indexOf(digits.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Not a Base32 key: " + key);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                // At most 12 bits are pending at any time. Shifting buffer left loses only high
                // bits, so long keys still decode correctly even though buffer overflows.
                result[index++] = (byte) (buffer >> bits);
            }
        }
        return result;
    }
}
