package de.eq3.cbcs.util.core;

/**
 * Thrown when a verticle cannot be brought up and the deployment must fail.
 */
public class FatalDeploymentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it can leave start-up code that declares no exceptions.
     */
    public FatalDeploymentException(String message) {
        super(message);
    }

    public FatalDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
