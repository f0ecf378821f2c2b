package de.eq3.cbcs.lib.commdevice;

import java.nio.ByteBuffer;

/**
 * A device that carries messages to and from a radio adapter, for example a serial port. Outgoing
 * messages are framed by the device; incoming frames are decoded by it and handed, one whole
 * message at a time, to the registered {@link IDataFrameReceivedListener}s.
 */
public interface ICommDevice {

    boolean isOpened();

    /**
     * Unlike open, close declares no checked exception.
     */
    void close();

    /**
     * Sends one message (the bytes from the buffer's position to its limit).
     */
    void write(String accessPointId, ByteBuffer data) throws CommDeviceException;

    /**
     * Declared to throw any Exception, so callers cannot rely on catching CommDeviceException
     * alone.
     */
    void open() throws Exception;

    void addDataFrameReceivedListener(IDataFrameReceivedListener listener);

    void removeDataFrameReceivedListener(IDataFrameReceivedListener listener);
}
