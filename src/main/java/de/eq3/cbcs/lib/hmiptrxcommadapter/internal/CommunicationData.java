package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of the conversation with one access point's adapter: the device the messages go
 * through, the access point id, the transaction id of the pending command, the pending command
 * itself and one sequence counter per subsystem.
 */
public class CommunicationData {

    private final ICommDevice commDevice;

    /**
     * Keyed by subsystem byte. Only the synchronized getSequenceCounter touches this map.
     */
    private final Map<Byte, SequenceCounter> sequenceCounters = new HashMap<Byte, SequenceCounter>();

    /**
     * volatile because the fields here are written and read on the sending, receiving and timer
     * threads without a lock.
     */
    private volatile String accessPointId;

    private volatile int transactionID;

    /**
     * Starts as a NO_SUBSYSTEM command. getCommand then never returns null, and an answer before
     * the first send matches no subsystem.
     */
    private volatile Command command = new Command(Command.NO_SUBSYSTEM);

    public CommunicationData(ICommDevice commDevice, String accessPointId) {
        this.commDevice = commDevice;
        this.accessPointId = accessPointId;
    }

    public ICommDevice getCommDevice() {
        return commDevice;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public int getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(int transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * @return the counter of the given subsystem, created at 0 on first use
     */
    public synchronized SequenceCounter getSequenceCounter(SubSystem subsystem) {
        // Created lazily under the lock, so two threads asking at once get the same counter.
        SequenceCounter counter = sequenceCounters.get(subsystem.getSubsystemType());
        if (counter == null) {
            counter = new SequenceCounter();
            sequenceCounters.put(subsystem.getSubsystemType(), counter);
        }
        return counter;
    }

    /**
     * @return the command sent last; before any command an empty one of no subsystem
     */
    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
}
