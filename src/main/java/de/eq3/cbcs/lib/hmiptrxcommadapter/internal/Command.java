package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import java.nio.ByteBuffer;

/**
 * One outgoing message: [subsystem, sequence number, command byte, data...], built in
 * {@link #getMessage()} from position 0 on. The last command sent is the pending one that answers
 * are matched against.
 */
public class Command {

    /** Largest message a command can hold. */
    public static final int MAX_MESSAGE_LENGTH = 1024;

    /** The subsystem of the empty command a {@link CommunicationData} starts with. */
    static final byte NO_SUBSYSTEM = (byte) 0xFF;

    private final byte subsystem;

    /**
     * A fixed, zero-filled heap buffer of 1024 bytes. Putting more than that throws
     * BufferOverflowException.
     */
    private final ByteBuffer message = ByteBuffer.allocate(MAX_MESSAGE_LENGTH);

    public Command(byte subsystem) {
        this.subsystem = subsystem;
    }

    public byte getSubsystem() {
        return subsystem;
    }

    public ByteBuffer getMessage() {
        return message;
    }
}
