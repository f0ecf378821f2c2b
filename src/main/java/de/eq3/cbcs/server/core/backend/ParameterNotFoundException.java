package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a named parameter is not known for the addressed device or channel.
 */
public class ParameterNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParameterNotFoundException() {
        super();
    }

    /**
     * The backend answers this with PARAMETER_NOT_FOUND; the message is not passed on.
     */
    public ParameterNotFoundException(String message) {
        super(message);
    }
}
