package de.eq3.cbcs.lib.nrjavaserialdevice.internal;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Frames one message for the serial line to the radio module. The same frame is used in both
 * directions:
 * <pre>
 *   0xFD | LEN_HI LEN_LO | MESSAGE (LEN bytes) | CRC_HI CRC_LO
 * </pre>
 * <ul>
 * <li>0xFD starts a frame. LEN is the message length, big-endian (0..65535).</li>
 * <li>CRC is CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, not reflected, no final
 * XOR) over LEN_HI, LEN_LO and MESSAGE, sent big-endian.</li>
 * <li>Everything after the start byte is escaped: a byte 0xFC or 0xFD is sent as 0xFC followed by
 * the byte with its top bit cleared (0xFC becomes FC 7C, 0xFD becomes FC 7D). So 0xFD only ever
 * starts a frame, and a receiver finds the next frame after any error.</li>
 * </ul>
 * Example: the message 01 FD is sent as FD 00 02 01 FC 7D followed by the escaped CRC.
 */
public class SerialFrameEncoder {

    /** First byte of every frame. */
    public static final byte START = (byte) 0xFD;

    /** Marks that the next byte is to be read with its top bit set. */
    public static final byte ESCAPE = (byte) 0xFC;

    /** Largest message a frame can carry. */
    public static final int MAX_MESSAGE_LENGTH = 0xFFFF;

    /**
     * Frames the message from the buffer's position to its limit. The buffer itself is not
     * changed.
     *
     * @throws IOException if the message is longer than {@link #MAX_MESSAGE_LENGTH}
     */
    public byte[] Encode(ByteBuffer data) throws IOException {
        // Reading from a duplicate leaves the caller's position unchanged.
        ByteBuffer source = data.duplicate();
        int length = source.remaining();
        if (length > MAX_MESSAGE_LENGTH) {
            throw new IOException("Message of " + length + " bytes is too long for a serial frame");
        }
        byte[] unescaped = new byte[length + 4];
        // Big-endian: a 300-byte message (0x012C) gives 01 2C.
        unescaped[0] = (byte) (length >> 8);
        unescaped[1] = (byte) length;
        source.get(unescaped, 2, length);
        // Covers the two length bytes and the message, not the start byte.
        int crc = crc16(unescaped, 0, length + 2);
        unescaped[length + 2] = (byte) (crc >> 8);
        unescaped[length + 3] = (byte) crc;

        // Worst case: every byte is escaped into two, plus the start byte.
        ByteBuffer frame = ByteBuffer.allocate(1 + 2 * unescaped.length);
        frame.put(START);
        for (byte b : unescaped) {
            // Only 0xFC and 0xFD are escaped. Clearing the top bit gives 7C or 7D, which never
            // need escaping themselves.
            if (b == START || b == ESCAPE) {
                frame.put(ESCAPE);
                frame.put((byte) (b & 0x7F));
            } else {
                frame.put(b);
            }
        }
        // Only the bytes written are returned; the allocation is the worst case.
        byte[] result = new byte[frame.position()];
        System.arraycopy(frame.array(), 0, result, 0, result.length);
        return result;
    }

    /**
     * CRC-16/CCITT-FALSE of the given bytes.
     */
    static int crc16(byte[] bytes, int offset, int length) {
        // Initial value 0xFFFF and no final XOR. The ASCII bytes "123456789" give 0x29B1.
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // The mask stops sign extension: (byte) 0xFD would otherwise be -3.
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // MSB first. Bits shifted above bit 15 never reach the lower bits, so they are
                // only masked off at the end.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
