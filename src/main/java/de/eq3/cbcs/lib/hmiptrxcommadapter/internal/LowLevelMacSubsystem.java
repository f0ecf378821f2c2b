/*
 * Decodes frames arriving for this transceiver subsystem and encodes outgoing low-level MAC
 * commands for it. Incoming bytes enter through handleMessage: a RESPONSE is checked against the
 * sequence counter and last command stored in CommunicationData, turned into an
 * HMIPTRXCommAdapterResponse and handed to the response listeners, while an RX_EVENT is unpacked
 * into timestamp, options, RSSI and payload and handed to the registered RX listeners. Each
 * outgoing command runs prepareFrameBuffer, puts a command byte and its arguments into commData's
 * message, then calls writeFrame. Options travel as one bitmask byte, built and split by the two
 * private converters.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class LowLevelMacSubsystem extends SubSystem {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LowLevelMacSubsystem.class);

    /**
     * RX listeners, held in a HashSet, so adding the same listener twice registers it once and the
     * call order is unspecified. Each access locks on the set itself.
     */
    Set<ILowLevelMacRxEventListener> rxListenerSet = new HashSet<ILowLevelMacRxEventListener>();

    public LowLevelMacSubsystem() {
        super((byte) 0x03);
    }

    @Override
    public void handleMessage(ByteBuffer message, CommunicationData commData) {
        // The first two bytes are read in this order for every message, sequence number then
        // command code, before the command decides how the rest is parsed.
        byte sequenceNumber = message.get();
        LowLevelMacCommand command = LowLevelMacCommand.fromValue(message.get());
        switch (command) {
        case RESPONSE:
            synchronized (this.responselistenerList) {
                // With no response listeners the response is neither built nor checked, and the
                // remaining bytes stay unread.
                if (this.responselistenerList.size() > 0) {
                    HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
                            commData.getTransactionID());

                    // A response counts only when its sequence number equals this subsystem's
                    // counter in commData and the command last placed in commData belongs to this
                    // subsystem; otherwise it is dropped and no listener is told.
                    if ((sequenceNumber == commData.getSequenceCounter(this).getCounter())
                            && (commData.getCommand().getSubsystem() == getSubsystemType())) {
                        // response is valid so we can continue parsing the response data

                        LowLevelMacResponseType responseType = LowLevelMacResponseType.fromValue(message.get());
                        switch (responseType) {
                        case ERROR:
                            response.setResponsetype(HMIPTRXResponseType.ERROR);
                            // Error reasons are filled in only while debug logging is on, so
                            // listeners cannot count on a reason being present.
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("CommonCommand response error");
                            }
                            break;
                        case ACK:
                            response.setResponsetype(HMIPTRXResponseType.ACK);
                            if (parseResponseData(message, response, commData)) {
                                response.setCommandSuccess(true);
                            }
                            else {
                                if (logger.isDebugEnabled()) {
                                    response.setErrorReason("Parsing response data failed");
                                }
                            }
                            break;
                        case BUSY:
                            response.setResponsetype(HMIPTRXResponseType.BUSY);
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("Bootloader response busy");
                            }
                            // BUSY is the only outcome that sets the busy flag as well as the
                            // response type.
                            response.setBusy(true);
                            break;
                        case INVALID_INPUT:
                            response.setResponsetype(HMIPTRXResponseType.WRONG_INPUT);
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("Bootloader response input wrong");
                            }
                            break;
                        case ABORT:
                            response.setResponsetype(HMIPTRXResponseType.ABORT);
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("Bootloader response abort");
                            }
                            break;
                        case TRX_BUSY:
                            response.setResponsetype(HMIPTRXResponseType.TRX_BUSY);
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("Bootloader response trx busy");
                            }
                            break;
                        case CCA_FAILED:
                            response.setResponsetype(HMIPTRXResponseType.CCA_FAILED);
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("Bootloader response CCA failed");
                            }
                            break;
                        default:
                            response.setResponsetype(HMIPTRXResponseType.UNKNOWN_RESPONSE);
                            if (logger.isDebugEnabled()) {
                                response.setErrorReason("Bootloader response unknown response code");
                            }
                            break;
                        }

                        // now fire event
                        for (IResponseListener listener : this.responselistenerList) {
                            listener.responseReceived(response);
                        }
                    }
                }
            }
            break;
        case RX_EVENT:
            logger.debug("rx event");
            int timestampHigh = message.get();
            int timestampLow = message.get();
            // Two big-endian bytes form an unsigned 16-bit value, and the 0xFF masks stop sign
            // extension. Example: high 0x01 and low 0xF4 give 256 + 244 = 500, whereas an unmasked
            // 0xF4 would read as -12 and set every upper bit.
            int timestamp = ((timestampHigh & 0xFF) << 8) | (timestampLow & 0xFF);
            EnumSet<LowLevelMacOption> options = getLowLevelMacOptionEnumSet(message.get());
            byte rssi = message.get();
            // The buffer is sized to exactly the bytes left after the RSSI, so array() returns
            // just the payload with no padding; put consumes message up to its limit. An event
            // with no payload yields an empty array.
            ByteBuffer temp = ByteBuffer.allocate(message.remaining());
            temp.put(message);
            byte[] data = temp.array();
            fireLowLevelMacRxEvent(commData.getAccessPointId(), options, rssi, timestamp, data);

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("rx event: accesspoint-id = %s; option = %s; data = %s",
                        commData.getAccessPointId(), options, data));
            }
            break;
        default:
            // Unsupported command received
            logger.error("Command not supported for hmip wired");
            break;
        }
    }

    /**
     * Transfer a frame
     *
     * @param options
     *            Set of options
     * @param timestamp
     *            timestamp, transmitted as two bytes
     * @param data
     *            data bytes to transmit.
     * @param commData
     *            the communication data
     * @throws Exception
     *             if an exception occurs
     */
    public <T extends Enum<T> & ILowLevelMacOption> void transceive(EnumSet<T> options, int timestamp, byte[] data,
            CommunicationData commData) throws Exception {
        // prepareFrameBuffer runs before anything is put into commData's message and writeFrame
        // only after the last field, so the fields go out as command, timestamp, options, data.
        prepareFrameBuffer(commData);
        commData.getCommand().getMessage().put(LowLevelMacCommand.TX_WITH_RX_MODE_SET.getValue());
        // Only the low 16 bits of timestamp are sent, high byte first: 500 becomes 0x01 then 0xF4,
        // and 70000 would go out as 4464.
        commData.getCommand().getMessage().put((byte) (timestamp >> 8));
        commData.getCommand().getMessage().put((byte) (timestamp));
        byte optionsByte = getOptionsAsByte(options);
        commData.getCommand().getMessage().put(optionsByte);
        commData.getCommand().getMessage().put(data);
        writeFrame(commData);
    }

    /**
     * Wait for the HmIP live OTAU info frame of the device with the given SGTIN
     *
     * @param timeout
     * @param sgtin
     * @param commData
     * @throws Exception
     *             if an exception occurs
     */
    public void waitForHmipLiveOtauInfoFrame(int timeout, byte[] sgtin, CommunicationData commData) throws Exception {
        prepareFrameBuffer(commData);
        commData.getCommand().getMessage().put(LowLevelMacCommand.WAIT_FOR_HMIP_LIVE_OTAU_INFO_FRAME.getValue());
        // The timeout is split the same way as a timestamp, so only its low 16 bits are sent; the
        // SGTIN bytes follow as given, with no length prefix.
        byte high = (byte) (timeout >> 8);
        byte low = (byte) (timeout);
        commData.getCommand().getMessage().put(high);
        commData.getCommand().getMessage().put(low);
        commData.getCommand().getMessage().put(sgtin);
        writeFrame(commData);
    }

    /**
     * Reset RX_MODE to default.
     *
     * @throws Exception
     *             if an exception occurs
     */
    public void rxModeDefault(CommunicationData commData) throws Exception {
        // This command carries only its code, with no arguments.
        sendDatalessCommand(LowLevelMacCommand.RX_MODE_DEFAULT.getValue(), commData);
    }

    /**
     * Folds the set into one byte by OR-ing each option's value: an empty set gives 0, and options
     * with values 0x01 and 0x04 give 0x05. Options whose bits overlap simply merge.
     */
    private <T extends Enum<T> & ILowLevelMacOption> byte getOptionsAsByte(EnumSet<T> options) {
        byte optionsAsByte = 0;
        for (T option : options) {
            optionsAsByte |= option.getValue();
        }
        return optionsAsByte;
    }

    /**
     * The reverse of getOptionsAsByte: an option is added when any of its bits is set in the byte,
     * and set bits that match no option are dropped.
     */
    private EnumSet<LowLevelMacOption> getLowLevelMacOptionEnumSet(byte options) {
        EnumSet<LowLevelMacOption> optionsAsEnumSet = EnumSet.noneOf(LowLevelMacOption.class);
        for (LowLevelMacOption option : LowLevelMacOption.values()) {
            if ((options & option.getValue()) != 0) {
                optionsAsEnumSet.add(option);
            }
        }
        return optionsAsEnumSet;
    }

    private boolean parseResponseData(ByteBuffer message, HMIPTRXCommAdapterResponse response, CommunicationData commData) {
        return true;
    }

    /**
     * Adding an already registered listener has no effect, and removing an unknown one does
     * nothing.
     */
    public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
        synchronized (this.rxListenerSet) {
            this.rxListenerSet.add(listener);
        }
    }

    public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) {
        synchronized (this.rxListenerSet) {
            this.rxListenerSet.remove(listener);
        }
    }

    private void fireLowLevelMacRxEvent(String accessPointId, EnumSet<LowLevelMacOption> options, byte rssi, int timestamp,
            byte[] data) {
        // Listeners are called while the set's lock is held. A listener that adds or removes a
        // listener from inside its callback changes the set during iteration, which the HashSet
        // iterator answers with ConcurrentModificationException.
        synchronized (this.rxListenerSet) {
            for (ILowLevelMacRxEventListener listener : this.rxListenerSet) {
                listener.lowLevelMacRxEventReceived(accessPointId, options, rssi, timestamp, data);
            }
        }
    }
}
