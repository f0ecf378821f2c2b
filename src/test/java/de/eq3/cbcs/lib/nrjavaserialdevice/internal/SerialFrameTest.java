/*
 * Checks that a message encoded by SerialFrameEncoder comes back unchanged from SerialFrameDecoder
 * when its frame arrives in pieces, and that a damaged frame is dropped without losing the frame
 * after it. setUp gives the decoder an access point ID and a listener, and the listener fills two
 * lists that each test reads to see what the decoder delivered and how often.
 */
package de.eq3.cbcs.lib.nrjavaserialdevice.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Round trips of messages through {@link SerialFrameEncoder} and {@link SerialFrameDecoder}.
 */
public class SerialFrameTest {

    private static final String ACCESS_POINT_ID = "3014F711A0000000000000AB";

    private final SerialFrameEncoder encoder = new SerialFrameEncoder();

    private final SerialFrameDecoder decoder = new SerialFrameDecoder();

    /**
     * Filled in step with receivedMessages, so index 0 of both lists belongs to the same delivered
     * frame.
     */
    private final List<String> receivedIds = new ArrayList<String>();

    private final List<byte[]> receivedMessages = new ArrayList<byte[]>();

    @Before
    public void setUp() {
        // The decoder is expected to report this ID with every message, which the first test
        // checks through receivedIds.
        decoder.setAccessPointID(ACCESS_POINT_ID);
        decoder.addFrameReceivedListner(new IDataFrameReceivedListener() {
            @Override
            public void dataFrameReceived(String accessPointId, byte[] message) {
                receivedIds.add(accessPointId);
                receivedMessages.add(message);
            }
        });
    }

    @Test
    public void frameSplitInTwoPiecesIsDecodedOnce() throws Exception {
        // The message holds both bytes that must be escaped; the cut falls right after an escape
        // byte (FD 00 06 00 01 80 FC | 7D ...).
        byte[] message = { 0x00, 0x01, (byte) 0x80, (byte) 0xFD, (byte) 0xFC, 0x33 };
        byte[] frame = encoder.Encode(ByteBuffer.wrap(message));

        // The first seven bytes end inside the frame, so the decoder has to keep them buffered and
        // deliver nothing yet.
        decoder.OnDataReceived(Arrays.copyOfRange(frame, 0, 7));
        assertEquals(0, receivedMessages.size());

        // The rest of the frame completes the buffered part, and exactly one message must come
        // out.
        decoder.OnDataReceived(Arrays.copyOfRange(frame, 7, frame.length));
        assertEquals(1, receivedMessages.size());
        assertArrayEquals(message, receivedMessages.get(0));
        assertEquals(ACCESS_POINT_ID, receivedIds.get(0));
    }

    @Test
    public void corruptedFrameIsDroppedAndNextFrameDecodes() throws Exception {
        byte[] first = { 0x00, 0x05, (byte) 0x80, 0x00, 0x11, 0x22 };
        byte[] second = { 0x03, 0x06, (byte) 0x81, 0x12, 0x34, 0x00, 0x40 };
        byte[] corrupted = encoder.Encode(ByteBuffer.wrap(first));
        // Flipping the lowest bit of byte 5 alters the first frame after encoding, so the decoder
        // gets bytes that no longer match what was encoded.
        corrupted[5] ^= 0x01;
        byte[] good = encoder.Encode(ByteBuffer.wrap(second));

        byte[] stream = new byte[corrupted.length + good.length];
        System.arraycopy(corrupted, 0, stream, 0, corrupted.length);
        System.arraycopy(good, 0, stream, corrupted.length, good.length);
        // Both frames arrive in one buffer: the decoder must drop the altered frame and still find
        // the start of the next one.
        decoder.OnDataReceived(stream);

        assertEquals(1, receivedMessages.size());
        assertArrayEquals(second, receivedMessages.get(0));
    }
}
