package de.eq3.cbcs.util.core;

/**
 * Thrown when a byte array parameter does not have the length an operation needs.
 */
public class InvalidParameterLengthException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so callers of a length-validating operation must handle or declare it.
     */
    public InvalidParameterLengthException(String message) {
        super(message);
    }
}
