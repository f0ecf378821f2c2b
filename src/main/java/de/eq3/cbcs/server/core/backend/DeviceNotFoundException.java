package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when the addressed device is not known.
 */
public class DeviceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeviceNotFoundException() {
        super();
    }

    /**
     * The backend answers this with DEVICE_NOT_FOUND; the message is not passed on.
     */
    public DeviceNotFoundException(String message) {
        super(message);
    }
}
