package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.commdevice.IDataFrameReceivedListener;
import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.IOtauResponseListener;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacWiredOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CommunicationData;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CoprocessorSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacWiredSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.SubSystem;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local HmIP radio adapter: a radio module reached through an {@link ICommDevice} (the serial
 * port). It serves one access point, whose id is the module's SGTIN.
 * <p>
 * Every message to and from the module is [subsystem, sequence number, command byte, data...]
 * (see SubSystem). Received messages are routed by their subsystem byte:
 * <ul>
 * <li>0x00 coprocessor: the module's own commands and events, see {@link CoprocessorSubsystem}
 * for the command bytes and data layouts;</li>
 * <li>0x03 radio low level MAC ({@link LowLevelMacSubsystem});</li>
 * <li>0x07 wired low level MAC ({@link LowLevelMacWiredSubsystem}).</li>
 * </ul>
 * Commands are fire-and-forget: the answer reaches the {@link IResponseListener}s later as a
 * response carrying the transaction id passed with the command. Each subsystem has its own
 * {@link CommunicationData} (pending command, transaction id, sequence number), so a frame sent
 * over the air and a coprocessor command never take each other's answers. Frames received over
 * the air, by radio or wire, go to the {@link IProtocolFrameReceivedListener}s.
 * <p>
 * It is kept in the Vert.x LocalMap "localserver.hmip.trx.comm.adapter", so it is Shareable
 * (through {@link ICommunicationAdapter}); the map hands out this same instance.
 */
public class ShareableHomeMaticIPTRXCommAdapter implements ICommunicationAdapter {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(ShareableHomeMaticIPTRXCommAdapter.class);

    private final ICommDevice commDevice;

    private final CoprocessorSubsystem coprocessorSubsystem = new CoprocessorSubsystem(this);

    private final LowLevelMacSubsystem lowLevelMacSubsystem = new LowLevelMacSubsystem();

    private final LowLevelMacWiredSubsystem lowLevelMacWiredSubsystem = new LowLevelMacWiredSubsystem();

    /**
     * routeMessage checks the subsystems in this order and hands each message to the first one
     * whose type byte matches.
     */
    private final List<SubSystem> subsystems = Arrays.<SubSystem> asList(coprocessorSubsystem, lowLevelMacSubsystem,
            lowLevelMacWiredSubsystem);

    /**
     * Filled for all three subsystems in the constructor and never extended later, so get() for
     * any of them never returns null.
     */
    private final Map<SubSystem, CommunicationData> communicationData = new HashMap<SubSystem, CommunicationData>();

    /**
     * Copy-on-write, so a listener can be added while a delivery loop runs without a
     * ConcurrentModificationException.
     */
    private final List<IProtocolFrameReceivedListener> protocolFrameListeners = new CopyOnWriteArrayList<IProtocolFrameReceivedListener>();

    private final List<IOtauResponseListener> otauResponseListeners = new CopyOnWriteArrayList<IOtauResponseListener>();

    /**
     * Kept in a field so the exact same instance can be removed again in close and after a failed
     * open.
     */
    private final IDataFrameReceivedListener frameListener = new IDataFrameReceivedListener() {
        @Override
        public void dataFrameReceived(String accessPointId, byte[] message) {
            routeMessage(message);
        }
    };

    /**
     * Registers for the device's frames and opens the device.
     *
     * @throws Exception as thrown by {@link ICommDevice#open()}, for example a CommDeviceException
     *             whose cause is gnu.io.NoSuchPortException
     */
    public ShareableHomeMaticIPTRXCommAdapter(ICommDevice commDevice) throws Exception {
        this.commDevice = commDevice;
        for (SubSystem subsystem : subsystems) {
            // The access point id stays null until setAccessPointIdToDefaultCommunicationData is
            // called.
            communicationData.put(subsystem, new CommunicationData(commDevice, null));
        }
        lowLevelMacSubsystem.addLowLevelMacRxReceivedListener(
                (accessPointId, options, rssi, timestamp, data) -> fireProtocolFrame(accessPointId, data));
        lowLevelMacWiredSubsystem.addLowLevelMacRxReceivedListener(
                (accessPointId, options, data) -> fireProtocolFrame(accessPointId, data));
        // Registered before open so that frames arriving as soon as the device is open are routed.
        commDevice.addDataFrameReceivedListener(frameListener);
        try {
            commDevice.open();
        } catch (Exception e) {
            // Undoes the registration so the device keeps no reference to this half-built adapter;
            // the original exception is rethrown unchanged.
            coprocessorSubsystem.close();
            commDevice.removeDataFrameReceivedListener(frameListener);
            throw e;
        }
    }

    private void routeMessage(byte[] frame) {
        // An empty frame has no subsystem byte, and message.get() would throw a
        // BufferUnderflowException.
        if (frame.length == 0) {
            logger.warn("Empty message from adapter dropped");
            return;
        }
        ByteBuffer message = ByteBuffer.wrap(frame);
        // The buffer position is now past the subsystem byte, so the handler starts reading at the
        // sequence number.
        byte subsystemType = message.get();
        for (SubSystem subsystem : subsystems) {
            if (subsystem.getSubsystemType() == subsystemType) {
                subsystem.handleMessage(message, communicationData.get(subsystem));
                return;
            }
        }
        // %02X prints a negative byte unsigned: the byte -16 prints as "F0".
        logger.warn("Message for unknown subsystem 0x{} dropped", String.format("%02X", subsystemType));
    }

    private void fireProtocolFrame(String accessPointId, byte[] frame) {
        for (IProtocolFrameReceivedListener listener : protocolFrameListeners) {
            // Each listener gets its own copy, so a listener that changes the array does not
            // affect the others.
            listener.protocolFrameReceived(accessPointId, frame.clone());
        }
    }

    /**
     * Stores the access point id in the communication data of every subsystem, so later messages
     * are tagged with it.
     *
     * @return the communication device the adapter uses
     */
    public ICommDevice setAccessPointIdToDefaultCommunicationData(String accessPointId) {
        // Covers all three subsystems, so radio, wired and coprocessor messages all carry the id.
        for (CommunicationData data : communicationData.values()) {
            data.setAccessPointId(accessPointId);
        }
        return commDevice;
    }

    /**
     * Sends one over-the-air frame: on the wired bus through the wired low level MAC subsystem
     * (0x07), else by radio through the low level MAC subsystem (0x03). The module's answer to the
     * send reaches the response listeners with the transaction id; what devices send back arrives
     * at the protocol frame listeners.
     */
    public synchronized void transmit(byte[] frame, boolean wired, int transactionId) throws Exception {
        CommunicationData data = communicationData.get(wired ? lowLevelMacWiredSubsystem : lowLevelMacSubsystem);
        // The transaction id is stored in the shared data and read when sending. Synchronized
        // keeps setting and sending together, so a second transmit cannot replace the id before
        // the first frame goes out.
        data.setTransactionID(transactionId);
        if (wired) {
            lowLevelMacWiredSubsystem.transceive(EnumSet.noneOf(LowLevelMacWiredOption.class), frame, data);
        } else {
            lowLevelMacSubsystem.transceive(EnumSet.noneOf(LowLevelMacOption.class), 0, frame, data);
        }
    }

    /**
     * Sends one coprocessor command. The local adapter serves one access point, so the commands'
     * accessPointId arguments select nothing: every command goes to this adapter's module.
     */
    private void sendCoprocessorCommand(byte command, byte[] data, int transactionId) throws Exception {
        CommunicationData coprocessorData = communicationData.get(coprocessorSubsystem);
        coprocessorData.setTransactionID(transactionId);
        coprocessorSubsystem.sendCommand(command, data, coprocessorData);
    }

    private void sendCoprocessorCommand(byte command, int transactionId) throws Exception {
        // Commands without parameters send an empty data array, never null.
        sendCoprocessorCommand(command, new byte[0], transactionId);
    }

    /** Reply data: the SGTIN as byte[]. */
    public void getSGTIN(int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_SGTIN, transactionId);
    }

    /** Reply data: the identify string. */
    public void getIdentify(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.IDENTIFY, transactionId);
    }

    /** Reply data: the bootloader version as "major.minor.patch". */
    public void getBootloaderVersion(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_BOOTLOADER_VERSION, transactionId);
    }

    /** No reply data; the started application announces itself to the identify listeners. */
    public void startApplication(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.START_APPLICATION, transactionId);
    }

    public void setNetworkKey(byte[] key, String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.SET_NETWORK_KEY, key, transactionId);
    }

    /**
     * @param radioAddress the 24-bit radio address of the adapter
     */
    public void setDefaultIP(int radioAddress, String accessPointId, int transactionId) throws Exception {
        // Big-endian, low 24 bits only: 0x123456 is sent as 12 34 56, and 0x01123456 is sent the
        // same way.
        byte[] address = { (byte) (radioAddress >> 16), (byte) (radioAddress >> 8), (byte) radioAddress };
        sendCoprocessorCommand(CoprocessorSubsystem.SET_DEFAULT_IP, address, transactionId);
    }

    /** Reply data: the 24-bit radio address the module uses, as Integer. */
    public void getDefaultIP(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_DEFAULT_IP, transactionId);
    }

    public void setDefaultSentAttempts(byte count, String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.SET_DEFAULT_SEND_ATTEMPTS, new byte[] { count }, transactionId);
    }

    /** Reply data: String[] of application, bootloader and, if present, hmos version. */
    public void getVersions(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_VERSIONS, transactionId);
    }

    /** Reply data: the MCU type string. */
    public void getMCUType(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_MCU_TYPE, transactionId);
    }

    /** Reply data: the duty cycle in percent as Float. */
    public void getDutyCycle(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_DUTY_CYCLE, transactionId);
    }

    /**
     * @param limit in steps of 0.5 % (0xC8 is 100 %), 0xFF for no limit
     */
    public void setDutyCycleLimit(byte limit, String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.SET_DUTY_CYCLE_LIMIT, new byte[] { limit }, transactionId);
    }

    /** Reply data: the security counter as Long. */
    public void getSecurityCounter(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_SECURITY_COUNTER, transactionId);
    }

    /**
     * @param counter the new security counter, 0..0xFFFFFFFF
     * @throws IllegalArgumentException if the counter does not fit into four bytes
     */
    public void setSecurityCounter(long counter, String accessPointId, int transactionId) throws Exception {
        // Checked here because the int cast below would wrap a value that is too large without any
        // error.
        if (counter < 0 || counter > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Security counter out of range: " + counter);
        }
        // Big-endian four bytes: 258 gives 00 00 01 02, and 0xFFFFFFFFL becomes int -1, which
        // gives FF FF FF FF.
        byte[] data = ByteBuffer.allocate(4).putInt((int) counter).array();
        sendCoprocessorCommand(CoprocessorSubsystem.SET_SECURITY_COUNTER, data, transactionId);
    }

    /** Reply data: byte[][] with one 3-byte radio address per link partner. */
    public void getLinkPartnerList(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_LINK_PARTNER_LIST, transactionId);
    }

    /** Reply data: HmIPAdapterMic. */
    public void getAdapterMic(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_ADAPTER_MIC, transactionId);
    }

    /** Reply data: EncryptedNetworkKey. */
    public void getEncryptedNetworkKey(String accessPointId, int transactionId) throws Exception {
        sendCoprocessorCommand(CoprocessorSubsystem.GET_ENCRYPTED_NETWORK_KEY, transactionId);
    }

    public void setEncryptedNetworkKey(EncryptedNetworkKey key, String accessPointId, int transactionId) throws Exception {
        // Sends the key's bytes as they are, with no length check here.
        sendCoprocessorCommand(CoprocessorSubsystem.SET_ENCRYPTED_NETWORK_KEY, key.getKey(), transactionId);
    }

    /**
     * Adds a listener for the answers of every subsystem.
     */
    public void addResponseListener(IResponseListener listener) {
        // A listener added here hears the answers of all three subsystems; removeResponseListener
        // undoes it for all three.
        for (SubSystem subsystem : subsystems) {
            subsystem.addResponseListener(listener);
        }
    }

    public void removeResponseListener(IResponseListener listener) {
        for (SubSystem subsystem : subsystems) {
            subsystem.removeResponseListener(listener);
        }
    }

    public void addIdentifyReceivedListener(IIdentifyEventListener listener) {
        coprocessorSubsystem.addIdentifyEventListener(listener);
    }

    public void removeIdentifyReceivedListener(IIdentifyEventListener listener) {
        coprocessorSubsystem.removeIdentifyEventListener(listener);
    }

    public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
        coprocessorSubsystem.addDutyCycleEventListener(listener);
    }

    public void addCarrierSenseEventListener(ICarrierSenseEventListener listener) {
        coprocessorSubsystem.addCarrierSenseEventListener(listener);
    }

    public void addProtocolFrameReceivedListener(IProtocolFrameReceivedListener listener) {
        protocolFrameListeners.add(listener);
    }

    /**
     * Adds a listener for OTAU answers. Nothing sends the OTAU commands yet, so no answer reaches
     * the listener so far.
     */
    public void addOtauResponseListener(IOtauResponseListener listener) {
        otauResponseListeners.add(listener);
    }

    /**
     * Stops awaiting answers, stops receiving frames and closes the device.
     */
    public void close() throws Exception {
        // Same order as the failed-open path in the constructor: stop awaiting answers, then stop
        // routing frames, then close the device.
        coprocessorSubsystem.close();
        commDevice.removeDataFrameReceivedListener(frameListener);
        commDevice.close();
    }
}
