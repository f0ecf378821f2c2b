package de.eq3.cbcs.lib.commdevice;

/**
 * A connection endpoint that can be opened and closed, such as the WebSocket server that remote
 * access points connect to.
 */
public interface ICommDeviceConnection {

    boolean isOpened();

    void open() throws Exception;

    /**
     * Unlike ICommDevice.close, this close may throw; callers must handle it.
     */
    void close() throws Exception;
}
