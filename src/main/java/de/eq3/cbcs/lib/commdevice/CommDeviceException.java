package de.eq3.cbcs.lib.commdevice;

/**
 * Thrown when a communication device cannot be opened or written to. The cause, when present,
 * tells the reason (for example gnu.io.NoSuchPortException or gnu.io.PortInUseException).
 */
public class CommDeviceException extends Exception {

    /**
     * Fixed serial version. Change it only when the serialized form must stop matching.
     */
    private static final long serialVersionUID = 1L;

    public CommDeviceException(String message) {
        super(message);
    }

    public CommDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
