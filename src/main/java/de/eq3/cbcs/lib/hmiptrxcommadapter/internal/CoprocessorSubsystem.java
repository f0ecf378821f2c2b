package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The coprocessor subsystem (0x00): the commands that set up and query the radio module itself.
 * Messages are [0x00, sequence number, command byte, data...] (see {@link SubSystem}).
 * <pre>
 * host to adapter                   data after the command byte   reply data after ACK
 *   0x01 GET_SGTIN                  -                             SGTIN (12)            -&gt; byte[]
 *   0x02 IDENTIFY                   -                             ASCII identify string -&gt; String
 *   0x03 GET_BOOTLOADER_VERSION     -                             major, minor, patch   -&gt; String "a.b.c"
 *   0x04 START_APPLICATION          -                             -
 *   0x05 SET_NETWORK_KEY            key (16)                      -
 *   0x06 SET_DEFAULT_IP             radio address (3, big-endian) -
 *   0x07 SET_DEFAULT_SEND_ATTEMPTS  count (1)                     -
 *   0x08 GET_VERSIONS               -                             application (3), bootloader (3)
 *                                                                 [, hmos (3)]          -&gt; String[]
 *   0x09 GET_MCU_TYPE               -                             ASCII MCU type        -&gt; String
 *   0x0A GET_DUTY_CYCLE             -                             duty cycle (1)        -&gt; Float
 *   0x0B SET_DUTY_CYCLE_LIMIT       limit (1)                     -
 *   0x0C GET_SECURITY_COUNTER       -                             counter (4, big-endian, unsigned)
 *                                                                                       -&gt; Long
 *   0x0D SET_SECURITY_COUNTER       counter (4, big-endian)       -
 *   0x0E GET_LINK_PARTNER_LIST      -                             n radio addresses (3 each)
 *                                                                                       -&gt; byte[][]
 *   0x0F GET_ADAPTER_MIC            -                             MIC (4), nonce (13)   -&gt; HmIPAdapterMic
 *   0x10 GET_ENCRYPTED_NETWORK_KEY  -                             key backup (1 or more)
 *                                                                                       -&gt; EncryptedNetworkKey
 *   0x11 SET_ENCRYPTED_NETWORK_KEY  key backup                    -
 *   0x12 GET_DEFAULT_IP             -                             radio address (3, big-endian)
 *                                                                                       -&gt; Integer
 * adapter to host
 *   0x80 RESPONSE                   response type (1, see {@link LowLevelMacResponseType}), reply data
 *   0x81 IDENTIFY_EVENT             ASCII identify string, sent when the application or the
 *                                   bootloader starts (for example after START_APPLICATION)
 *   0x82 DUTY_CYCLE_EVENT           duty cycle (1), rising (1: 0 or 1)
 *   0x83 CARRIER_SENSE_EVENT        carrier sense (1)
 * </pre>
 * Duty cycle, duty-cycle limit and carrier sense are counted in steps of 0.5 %: 0xC8 is 100 %,
 * and the limit 0xFF means no limit. Events carry sequence number 0, which is ignored.
 * <p>
 * An answer is matched to the pending command by sequence number. When no answer arrives within
 * {@link #RESPONSE_TIMEOUT_MILLIS}, the response listeners get a TIMEOUT response; a later answer
 * to that command is dropped.
 */
public class CoprocessorSubsystem extends SubSystem {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CoprocessorSubsystem.class);

    public static final byte SUBSYSTEM = 0x00;

    public static final byte GET_SGTIN = 0x01;
    public static final byte IDENTIFY = 0x02;
    public static final byte GET_BOOTLOADER_VERSION = 0x03;
    public static final byte START_APPLICATION = 0x04;
    public static final byte SET_NETWORK_KEY = 0x05;
    public static final byte SET_DEFAULT_IP = 0x06;
    public static final byte SET_DEFAULT_SEND_ATTEMPTS = 0x07;
    public static final byte GET_VERSIONS = 0x08;
    public static final byte GET_MCU_TYPE = 0x09;
    public static final byte GET_DUTY_CYCLE = 0x0A;
    public static final byte SET_DUTY_CYCLE_LIMIT = 0x0B;
    public static final byte GET_SECURITY_COUNTER = 0x0C;
    public static final byte SET_SECURITY_COUNTER = 0x0D;
    public static final byte GET_LINK_PARTNER_LIST = 0x0E;
    public static final byte GET_ADAPTER_MIC = 0x0F;
    public static final byte GET_ENCRYPTED_NETWORK_KEY = 0x10;
    public static final byte SET_ENCRYPTED_NETWORK_KEY = 0x11;
    public static final byte GET_DEFAULT_IP = 0x12;

    public static final byte RESPONSE = (byte) 0x80;
    public static final byte IDENTIFY_EVENT = (byte) 0x81;
    public static final byte DUTY_CYCLE_EVENT = (byte) 0x82;
    public static final byte CARRIER_SENSE_EVENT = (byte) 0x83;

    /** How long an answer to a command is awaited. */
    public static final long RESPONSE_TIMEOUT_MILLIS = 5000;

    /**
     * Fixed reply lengths in bytes, as in the class table. Longer replies keep only the leading
     * bytes.
     */
    private static final int MIC_LENGTH = 4;
    private static final int NONCE_LENGTH = 13;
    private static final int SGTIN_LENGTH = 12;
    private static final int ADDRESS_LENGTH = 3;
    private static final int VERSION_LENGTH = 3;

    private final Object sender;

    /**
     * Copy-on-write lists let listeners be added while events are delivered; each delivery loop
     * works on a snapshot.
     */
    private final List<IIdentifyEventListener> identifyListeners = new CopyOnWriteArrayList<IIdentifyEventListener>();

    private final List<IDutyCycleEventListener> dutyCycleListeners = new CopyOnWriteArrayList<IDutyCycleEventListener>();

    private final List<ICarrierSenseEventListener> carrierSenseListeners = new CopyOnWriteArrayList<ICarrierSenseEventListener>();

    /**
     * A daemon thread, so a pending timeout never keeps the JVM alive. This one thread runs every
     * timeout task and the listeners they fire.
     */
    private final Timer timeoutTimer = new Timer("hmip-trx-response-timeout", true);

    /** The command whose answer is awaited, null when none. Guarded by responselistenerList. */
    private Command awaitedCommand;

    /**
     * @param sender passed as sender to the identify listeners (the adapter)
     */
    public CoprocessorSubsystem(Object sender) {
        super(SUBSYSTEM);
        this.sender = sender;
    }

    /**
     * Sends one command with its data and awaits its answer.
     */
    public void sendCommand(byte command, byte[] data, CommunicationData commData) throws CommDeviceException {
        // handleResponse takes the same lock. An answer arriving at once therefore waits until
        // awaitedCommand is set and the timeout armed.
        synchronized (responselistenerList) {
            prepareFrameBuffer(commData);
            commData.getCommand().getMessage().put(command).put(data);
            final Command sent = commData.getCommand();
            // Captured now, because by the time the timer fires commData may carry another
            // transaction.
            final int transactionId = commData.getTransactionID();
            awaitedCommand = sent;
            try {
                writeFrame(commData);
            } catch (CommDeviceException | RuntimeException e) {
                awaitedCommand = null;
                throw e;
            }
            // Armed only after a successful write. After close() the cancelled Timer makes
            // schedule throw IllegalStateException, so sendCommand must not be called then.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (responselistenerList) {
                        // An identity check. If the answer was already handled, or another command
                        // is now awaited, this task does nothing.
                        if (awaitedCommand != sent) {
                            return;
                        }
                        awaitedCommand = null;
                        HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
                                transactionId);
                        response.setResponsetype(HMIPTRXResponseType.TIMEOUT);
                        response.setErrorReason("No answer within " + RESPONSE_TIMEOUT_MILLIS + " ms");
                        logger.warn("Coprocessor command {} of transaction {} timed out", commandByte(sent), transactionId);
                        fireResponse(response);
                    }
                }
            }, RESPONSE_TIMEOUT_MILLIS);
        }
    }

    /**
     * Stops the timeout timer; no TIMEOUT response is delivered afterwards.
     */
    public void close() {
        // Cancelling discards tasks still scheduled; a task already running finishes.
        timeoutTimer.cancel();
    }

    @Override
    public void handleMessage(ByteBuffer message, CommunicationData commData) {
        // The buffer starts at the sequence number. The sequence number and the command byte must
        // both be present.
        if (message.remaining() < 2) {
            logger.warn("Coprocessor message too short, dropped");
            return;
        }
        byte sequenceNumber = message.get();
        byte command = message.get();
        switch (command) {
        case RESPONSE:
            handleResponse(sequenceNumber, message, commData);
            break;
        case IDENTIFY_EVENT:
            // Takes all remaining bytes; an event without data gives an empty string.
            String identifyString = getString(message);
            logger.debug("Identify event: {}", identifyString);
            for (IIdentifyEventListener listener : identifyListeners) {
                listener.IdentifyReceived(sender, identifyString);
            }
            break;
        case DUTY_CYCLE_EVENT:
            if (message.remaining() < 2) {
                logger.warn("Duty-cycle event too short, dropped");
                return;
            }
            // The duty-cycle byte comes before the rising flag. 0x64 gives 50.0 %.
            float dutyCycle = getPercent(message.get());
            // Any nonzero byte counts as rising.
            boolean rising = message.get() != 0;
            for (IDutyCycleEventListener listener : dutyCycleListeners) {
                listener.dutyCycleEvent(commData.getAccessPointId(), dutyCycle, rising);
            }
            break;
        case CARRIER_SENSE_EVENT:
            if (message.remaining() < 1) {
                logger.warn("Carrier-sense event too short, dropped");
                return;
            }
            float carrierSense = getPercent(message.get());
            for (ICarrierSenseEventListener listener : carrierSenseListeners) {
                listener.carrierSenseEvent(commData.getAccessPointId(), carrierSense);
            }
            break;
        default:
            logger.error("Coprocessor command 0x{} not supported", String.format("%02X", command));
            break;
        }
    }

    private void handleResponse(byte sequenceNumber, ByteBuffer message, CommunicationData commData) {
        // sendCommand and the timeout task use the same lock. Both clear awaitedCommand under it,
        // so exactly one of answer and timeout reaches the listeners.
        synchronized (responselistenerList) {
            Command pending = commData.getCommand();
            // The answer is dropped when it timed out or nothing is awaited, when another
            // subsystem's command is pending, or when its sequence number differs from this
            // subsystem's current counter.
            if (pending != awaitedCommand || pending.getSubsystem() != getSubsystemType()
                    || sequenceNumber != commData.getSequenceCounter(this).getCounter()) {
                logger.debug("Coprocessor answer with sequence number {} matches no pending command, dropped", sequenceNumber);
                return;
            }
            // Cleared before firing, so a repeated answer and the timeout task both find nothing
            // awaited.
            awaitedCommand = null;
            HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
                    commData.getTransactionID());
            // A message ending after the command byte has no response type. It reaches the default
            // branch as UNKNOWN_RESPONSE.
            LowLevelMacResponseType responseType = message.hasRemaining()
                    ? LowLevelMacResponseType.fromValue(message.get()) : LowLevelMacResponseType.UNKNOWN;
            switch (responseType) {
            case ACK:
                response.setResponsetype(HMIPTRXResponseType.ACK);
                try {
                    // Parsing is chosen by the pending command's byte, not by anything in the
                    // answer.
                    response.setResponsedata(parseResponseData(commandByte(pending), message));
                    // Set only after parsing succeeds, so a malformed ACK reports an error reason
                    // and no success.
                    response.setCommandSuccess(true);
                } catch (RuntimeException e) {
                    response.setErrorReason("Parsing response data failed: " + e);
                    logger.warn("Answer to coprocessor command {} malformed: {}", commandByte(pending), e.toString());
                }
                break;
            case ERROR:
                response.setResponsetype(HMIPTRXResponseType.ERROR);
                break;
            case BUSY:
                response.setResponsetype(HMIPTRXResponseType.BUSY);
                response.setBusy(true);
                break;
            case INVALID_INPUT:
                response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
                break;
            case ABORT:
                response.setResponsetype(HMIPTRXResponseType.ABORT);
                break;
            case TRX_BUSY:
                response.setResponsetype(HMIPTRXResponseType.TRX_BUSY);
                break;
            case CCA_FAILED:
                response.setResponsetype(HMIPTRXResponseType.CCA_FAILED);
                break;
            case SUBSYSTEM_NOT_SUPPORTED:
                response.setResponsetype(HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED);
                break;
            default:
                response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
                break;
            }
            // Listeners run under the lock. A listener may send the next command on this same
            // thread, since the monitor is reentrant. It must not wait for another thread that
            // needs this lock.
            fireResponse(response);
        }
    }

    /**
     * Parses the reply data of an ACK by the command it answers (see the class table).
     *
     * @throws RuntimeException if the data does not have the command's layout
     */
    private Object parseResponseData(byte command, ByteBuffer data) {
        switch (command) {
        case GET_SGTIN:
            // Exactly 12 bytes are taken. Fewer throw BufferUnderflowException; extra bytes are
            // ignored.
            return getBytes(data, SGTIN_LENGTH);
        case IDENTIFY:
        case GET_MCU_TYPE:
            return getString(data);
        case GET_BOOTLOADER_VERSION:
            return getVersion(data);
        case GET_VERSIONS:
            List<String> versions = new ArrayList<String>();
            // Reads 3-byte groups. 6 bytes give two versions and 9 bytes give three, the last
            // being hmos. One or two trailing bytes are ignored.
            while (data.remaining() >= VERSION_LENGTH) {
                versions.add(getVersion(data));
            }
            if (versions.size() < 2) {
                throw new IllegalArgumentException("application and bootloader version expected");
            }
            return versions.toArray(new String[versions.size()]);
        case GET_DUTY_CYCLE:
            // One byte in 0.5 % steps: 0xC8 gives 100.0. Empty data throws
            // BufferUnderflowException.
            return Float.valueOf(getPercent(data.get()));
        case GET_SECURITY_COUNTER:
            // Masked into a long, so 0xFFFFFFFF reads as 4294967295 rather than -1. getInt follows
            // the buffer's byte order.
            return Long.valueOf(data.getInt() & 0xFFFFFFFFL);
        case GET_LINK_PARTNER_LIST:
            // Empty data is a valid empty list. 7 bytes are rejected.
            if (data.remaining() % ADDRESS_LENGTH != 0) {
                throw new IllegalArgumentException("length is no multiple of " + ADDRESS_LENGTH);
            }
            byte[][] addresses = new byte[data.remaining() / ADDRESS_LENGTH][];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = getBytes(data, ADDRESS_LENGTH);
            }
            return addresses;
        case GET_ADAPTER_MIC:
            // The MIC comes first, then the nonce: 17 bytes in all.
            byte[] mic = getBytes(data, MIC_LENGTH);
            return new HmIPAdapterMic(mic, getBytes(data, NONCE_LENGTH));
        case GET_ENCRYPTED_NETWORK_KEY:
            if (!data.hasRemaining()) {
                throw new IllegalArgumentException("empty key backup");
            }
            // Every remaining byte is taken as the opaque backup.
            return new EncryptedNetworkKey(getBytes(data, data.remaining()));
        case GET_DEFAULT_IP:
            byte[] address = getBytes(data, ADDRESS_LENGTH);
            // The masks stop sign extension: 0x12 0x34 0x56 gives 0x123456 = 1193046, and 0xFF
            // bytes stay positive.
            return Integer.valueOf(((address[0] & 0xFF) << 16) | ((address[1] & 0xFF) << 8) | (address[2] & 0xFF));
        default:
            // Commands without reply data, and unknown command bytes, yield null response data.
            return null;
        }
    }

    private void fireResponse(HMIPTRXCommAdapterResponse response) {
        for (IResponseListener listener : responselistenerList) {
            // Catching here keeps one failing listener from stopping the others. On the timer
            // thread it also keeps the exception from ending the Timer, after which every schedule
            // would throw.
            try {
                listener.responseReceived(response);
            } catch (RuntimeException e) {
                logger.error("Response listener failed", e);
            }
        }
    }

    private static byte commandByte(Command command) {
        // Index 2 is the command byte in [subsystem, sequence number, command]. The absolute get
        // ignores the buffer's position.
        return command.getMessage().get(2);
    }

    private static byte[] getBytes(ByteBuffer data, int length) {
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }

    private static String getString(ByteBuffer data) {
        // Bytes outside ASCII decode to the replacement character.
        return new String(getBytes(data, data.remaining()), StandardCharsets.US_ASCII);
    }

    private static String getVersion(ByteBuffer data) {
        // Operands are evaluated left to right, so the first byte becomes major: 1, 2, 3 gives
        // "1.2.3". The masks make 0xFF read 255.
        return (data.get() & 0xFF) + "." + (data.get() & 0xFF) + "." + (data.get() & 0xFF);
    }

    private static float getPercent(byte halfPercentSteps) {
        // The unsigned byte is halved: 0xC8 = 200 gives 100.0. Without the mask the byte would be
        // -56, giving -28.0.
        return (halfPercentSteps & 0xFF) / 2f;
    }

    public void addIdentifyEventListener(IIdentifyEventListener listener) {
        identifyListeners.add(listener);
    }

    public void removeIdentifyEventListener(IIdentifyEventListener listener) {
        identifyListeners.remove(listener);
    }

    public void addDutyCycleEventListener(IDutyCycleEventListener listener) {
        dutyCycleListeners.add(listener);
    }

    public void addCarrierSenseEventListener(ICarrierSenseEventListener listener) {
        carrierSenseListeners.add(listener);
    }
}
