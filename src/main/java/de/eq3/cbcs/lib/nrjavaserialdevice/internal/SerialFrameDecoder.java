package de.eq3.cbcs.lib.nrjavaserialdevice.internal;

import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cuts the byte stream from the serial line into frames as {@link SerialFrameEncoder} describes
 * them. Bytes may arrive in any pieces: a partial frame is kept until the rest arrives. Each
 * intact frame's message is handed to every listener, tagged with the access point id. A frame
 * with a wrong CRC, or one cut short by the next start byte, is dropped; bytes outside a frame are
 * skipped.
 */
public class SerialFrameDecoder {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(SerialFrameDecoder.class);

    private final List<IDataFrameReceivedListener> listeners = new CopyOnWriteArrayList<IDataFrameReceivedListener>();

    /**
     * Volatile because it is set without the lock that OnDataReceived holds.
     */
    private volatile String accessPointId;

    /** The unescaped bytes of the current frame after its start byte: length, message, CRC. */
    private byte[] buffer = new byte[64];

    private int count;

    private boolean inFrame;

    private boolean escaped;

    public void setAccessPointID(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    /**
     * Takes the next bytes read from the serial line.
     */
    public synchronized void OnDataReceived(byte[] data) {
        for (byte b : data) {
            // Checked before the escape state: a raw 0xFD always starts a new frame, even right
            // after 0xFC, because the encoder never sends 0xFD inside a frame.
            if (b == SerialFrameEncoder.START) {
                // count > 0 keeps repeated start bytes from being reported as dropped frames.
                if (inFrame && count > 0) {
                    logger.warn("Incomplete serial frame dropped ({} bytes)", count);
                }
                inFrame = true;
                escaped = false;
                count = 0;
            } else if (!inFrame) {
                logger.debug("Byte outside a serial frame skipped");
            } else if (escaped) {
                escaped = false;
                // Restores the top bit: 7C becomes FC and 7D becomes FD.
                append((byte) (b | 0x80));
            } else if (b == SerialFrameEncoder.ESCAPE) {
                escaped = true;
            } else {
                append(b);
            }
        }
    }

    private void append(byte b) {
        // Doubles from 64 bytes as needed; the largest frame holds 65539 bytes (65535 plus 4).
        if (count == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[count++] = b;
        // Both length bytes are needed before the frame's end is known.
        if (count < 2) {
            return;
        }
        int length = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        // Two length bytes, length message bytes and two CRC bytes. With length 2 the frame is
        // complete at count 6.
        if (count < length + 4) {
            return;
        }
        // Cleared before the CRC check, so bytes after any complete frame, good or bad, are
        // skipped until the next start byte.
        inFrame = false;
        int crc = ((buffer[length + 2] & 0xFF) << 8) | (buffer[length + 3] & 0xFF);
        if (crc != SerialFrameEncoder.crc16(buffer, 0, length + 2)) {
            logger.warn("Serial frame with wrong CRC dropped ({} bytes)", length);
            return;
        }
        // A copy, because buffer is reused for the next frame while listeners may keep the
        // message.
        byte[] message = Arrays.copyOfRange(buffer, 2, length + 2);
        for (IDataFrameReceivedListener listener : listeners) {
            // A failing listener must not stop the serial event thread or the other listeners.
            try {
                listener.dataFrameReceived(accessPointId, message);
            } catch (RuntimeException e) {
                logger.error("Frame listener failed", e);
            }
        }
    }

    public void addFrameReceivedListner(IDataFrameReceivedListener listener) {
        listeners.add(listener);
    }

    public void removeFrameReceivedListener(IDataFrameReceivedListener listener) {
        listeners.remove(listener);
    }
}
