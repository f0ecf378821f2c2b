package de.eq3.cbcs.devicedescription;

/**
 * The side a channel takes in a direct link: a link joins one SENDER channel and one RECEIVER
 * channel.
 */
public enum LinkRole {
    /**
     * A link always pairs this role with the opposite one.
     */
    SENDER,
    RECEIVER
}
