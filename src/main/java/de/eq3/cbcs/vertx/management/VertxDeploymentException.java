package de.eq3.cbcs.vertx.management;

/**
 * A staged verticle could not be deployed by {@link VertxManager#performDeployments()}.
 */
public class VertxDeploymentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is the reflective failure or the cause of the failed Vert.x deployment.
     */
    public VertxDeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
