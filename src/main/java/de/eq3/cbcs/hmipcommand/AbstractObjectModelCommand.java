package de.eq3.cbcs.hmipcommand;

/**
 * Base of commands that act on the device object model.
 */
public abstract class AbstractObjectModelCommand {

    /**
     * Runs the command.
     *
     * @return true when the command was carried out
     */
    public abstract boolean executeCommand();
}
