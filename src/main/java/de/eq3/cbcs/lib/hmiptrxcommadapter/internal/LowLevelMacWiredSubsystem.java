/*
 * Decodes frames for the wired low-level MAC subsystem and encodes its outgoing commands,
 * following the same scheme as LowLevelMacSubsystem but with the wired option set. handleMessage
 * checks RESPONSE frames against the sequence counter and last command stored in CommunicationData
 * before building an HMIPTRXCommAdapterResponse for the response listeners. It turns RX_EVENT
 * frames into an option set plus payload for the wired RX listeners. Both outgoing commands, a
 * plain transmit and a data rate change, run prepareFrameBuffer, put the command byte, options
 * byte and arguments, then call writeFrame on the caller's CommunicationData.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacWiredOption;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class LowLevelMacWiredSubsystem extends SubSystem {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LowLevelMacWiredSubsystem.class);

    /**
     * Wired RX listeners in a HashSet: duplicates collapse to one entry and the call order is
     * unspecified. Each access locks on the set.
     */
    Set<ILowLevelMacWiredRxEventListener> rxListenerSet = new HashSet<ILowLevelMacWiredRxEventListener>();

    public LowLevelMacWiredSubsystem() {
        super((byte) 0x07);
    }

    @Override
    public void handleMessage(ByteBuffer message, CommunicationData commData) {
        // Every message starts with the sequence number and then the command code, read in that
        // order.
        byte sequenceNumber = message.get();
        LowLevelMacCommand command = LowLevelMacCommand.fromValue(message.get());
        switch (command) {
        case RESPONSE:
            synchronized (this.responselistenerList) {
                // With no response listeners nothing further is parsed and the response bytes stay
                // unread.
                if (this.responselistenerList.size() > 0) {
                    HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(commData.getAccessPointId(),
                            commData.getTransactionID());

                    // The response is used only if its sequence number matches this subsystem's
                    // counter in commData and the pending command targets this subsystem; a
                    // mismatch drops it without notifying anyone.
                    if ((sequenceNumber == commData.getSequenceCounter(this).getCounter())
                            && (commData.getCommand().getSubsystem() == getSubsystemType())) {
                        // response is valid so we can continue parsing the response data

                        LowLevelMacResponseType responseType = LowLevelMacResponseType.fromValue(message.get());
                        switch (responseType) {
                        case ERROR:
                            response.setResponsetype(HMIPTRXResponseType.ERROR);
                            // Reasons are set only when debug logging is enabled, so a response
                            // may carry no reason at all.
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
                            // Only BUSY also sets the busy flag on the response.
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
            // Unlike the RX event of LowLevelMacSubsystem there is no timestamp or RSSI here; the
            // options byte is followed directly by the payload.
            EnumSet<LowLevelMacWiredOption> options = getLowLevelMacOptionEnumSet(message.get());
            // The copy is exactly as long as the remaining bytes, so array() yields the payload
            // alone; an event with no payload gives an empty array.
            ByteBuffer temp = ByteBuffer.allocate(message.remaining());
            temp.put(message);
            byte[] data = temp.array();
            fireLowLevelMacRxEvent(commData.getAccessPointId(), options, data);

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
     * @param data
     *            data bytes to transmit.
     * @param commData
     *            the communication data
     * @throws Exception
     *             if an exception occurs
     */
    public <T extends Enum<T> & ILowLevelMacOption> void transceive(EnumSet<T> options, byte[] data, CommunicationData commData)
            throws Exception {
        // The buffer is prepared before any field is added and written only after the last one,
        // giving the order TX command, options byte, data; there is no timestamp in the wired
        // frame.
        prepareFrameBuffer(commData);
        commData.getCommand().getMessage().put(LowLevelMacCommand.TX.getValue());
        byte optionsAsByte = getOptionsAsByte(options);
        commData.getCommand().getMessage().put(optionsAsByte);
        commData.getCommand().getMessage().put(data);
        writeFrame(commData);
    }

    /**
     * Changes data rate
     *
     * @param options
     *            Set of options
     * @param dataRate
     *            the specified {@link LowLevelMacWiredDataRate}
     * @param commData
     *            the communication data
     * @throws Exception
     *             if an exception occurs
     */
    public void setDataRate(EnumSet<LowLevelMacWiredOption> options, LowLevelMacWiredDataRate dataRate, CommunicationData commData)
            throws Exception {
        // Frame order is SET_DATARATE, options byte, then dataRate's value. A null dataRate fails
        // only after the buffer has been prepared.
        prepareFrameBuffer(commData);
        commData.getCommand().getMessage().put(LowLevelMacCommand.SET_DATARATE.getValue());
        byte optionsAsByte = getOptionsAsByte(options);
        commData.getCommand().getMessage().put(optionsAsByte);
        commData.getCommand().getMessage().put(dataRate.getValue());
        writeFrame(commData);
    }

    /**
     * ORs each option's value into one byte: an empty set gives 0, and values 0x02 and 0x08 give
     * 0x0A.
     */
    private <T extends Enum<T> & ILowLevelMacOption> byte getOptionsAsByte(EnumSet<T> options) {
        byte optionsAsByte = 0;
        for (T option : options) {
            optionsAsByte |= option.getValue();
        }
        return optionsAsByte;
    }

    /**
     * An option is included when any of its bits appears in the byte; bits that match no wired
     * option are ignored.
     */
    private EnumSet<LowLevelMacWiredOption> getLowLevelMacOptionEnumSet(byte options) {
        EnumSet<LowLevelMacWiredOption> optionsAsEnumSet = EnumSet.noneOf(LowLevelMacWiredOption.class);
        for (LowLevelMacWiredOption option : LowLevelMacWiredOption.values()) {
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
     * Adding an already registered listener changes nothing, and removing an unregistered one is a
     * no-op.
     */
    public void addLowLevelMacRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
        synchronized (this.rxListenerSet) {
            this.rxListenerSet.add(listener);
        }
    }

    public void removeLowLevelMacRxReceivedListener(ILowLevelMacWiredRxEventListener listener) {
        synchronized (this.rxListenerSet) {
            this.rxListenerSet.remove(listener);
        }
    }

    private void fireLowLevelMacRxEvent(String accessPointId, EnumSet<LowLevelMacWiredOption> options, byte[] data) {
        // Callbacks run under the set's lock, so a listener must not add or remove listeners from
        // within its callback, since that modifies the set mid-iteration and makes the iterator
        // throw ConcurrentModificationException.
        synchronized (this.rxListenerSet) {
            for (ILowLevelMacWiredRxEventListener listener : this.rxListenerSet) {
                listener.lowLevelMacWiredRxEventReceived(accessPointId, options, data);
            }
        }
    }
}
