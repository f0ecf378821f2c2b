package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a device does not belong to the access point given with a command.
 */
public class WrongAccessPointException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongAccessPointException() {
        super();
    }

    /**
     * The backend answers this with WRONG_ACCESS_POINT; the message is not passed on.
     */
    public WrongAccessPointException(String message) {
        super(message);
    }
}
