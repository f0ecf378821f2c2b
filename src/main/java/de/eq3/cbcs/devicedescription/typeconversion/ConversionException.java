package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when a parameter value cannot be converted to the type its description asks for.
 */
public class ConversionException extends Exception {

    /**
     * Fixed version id for Java serialization of this exception.
     */
    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
        super(message);
    }
}
