package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a numeric code read from a frame or from storage names no constant of the enum it
 * stands for.
 */
public class InvalidEnumValueException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The exception is checked, so every caller that decodes a code must handle or declare an
     * unknown one.
     */
    public InvalidEnumValueException(String message) {
        super(message);
    }
}
