package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One subsystem of a radio adapter. Every message between host and adapter, in both directions,
 * is
 * <pre>
 *   [subsystem byte, sequence number, command byte, data...]
 * </pre>
 * A command carries the subsystem's next sequence number; the adapter's answer (command byte
 * RESPONSE, 0x80) carries the same number. The adapter routes each received message by its
 * subsystem byte and calls {@link #handleMessage} with the buffer positioned after that byte.
 */
public abstract class SubSystem {

    /**
     * The response listeners. Copy-on-write, because listeners add and remove listeners from
     * inside responseReceived while the list is being iterated.
     */
    protected final List<IResponseListener> responselistenerList = new CopyOnWriteArrayList<IResponseListener>();

    private final byte subsystemType;

    protected SubSystem(byte subsystemType) {
        this.subsystemType = subsystemType;
    }

    public byte getSubsystemType() {
        return subsystemType;
    }

    /**
     * Handles one received message of this subsystem.
     *
     * @param message positioned after the subsystem byte: the next get() is the sequence number
     */
    public abstract void handleMessage(ByteBuffer message, CommunicationData commData);

    public void addResponseListener(IResponseListener listener) {
        responselistenerList.add(listener);
    }

    public void removeResponseListener(IResponseListener listener) {
        responselistenerList.remove(listener);
    }

    /**
     * Starts a new pending command of this subsystem in commData: advances this subsystem's
     * sequence counter and writes subsystem byte and sequence number, so the command byte comes
     * next.
     */
    protected void prepareFrameBuffer(CommunicationData commData) {
        // The counter is advanced before the command is built, so the command and the expected
        // answer share this number.
        byte sequenceNumber = commData.getSequenceCounter(this).next();
        Command command = new Command(subsystemType);
        // Subsystem byte first, then the sequence number, so the caller's next put is the command
        // byte.
        command.getMessage().put(subsystemType);
        command.getMessage().put(sequenceNumber);
        commData.setCommand(command);
    }

    /**
     * Sends the pending command built so far. The command's own buffer is left as it is.
     */
    protected void writeFrame(CommunicationData commData) throws CommDeviceException {
        // The duplicate shares content but has its own position and limit. After three puts it
        // flips to position 0, limit 3, and the command's buffer stays at position 3 for further
        // puts. The cast below binds the call to Buffer.flip(), which every Java version has.
        ByteBuffer frame = commData.getCommand().getMessage().duplicate();
        ((Buffer) frame).flip();
        commData.getCommDevice().write(commData.getAccessPointId(), frame);
    }

    /**
     * Sends a command that carries no data.
     */
    protected void sendDatalessCommand(byte command, CommunicationData commData) throws CommDeviceException {
        prepareFrameBuffer(commData);
        // The whole frame is three bytes: subsystem, sequence number, command.
        commData.getCommand().getMessage().put(command);
        writeFrame(commData);
    }
}
