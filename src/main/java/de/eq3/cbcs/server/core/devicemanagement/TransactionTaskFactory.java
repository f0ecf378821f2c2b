package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.Vertx;

/**
 * Builds the over-the-air transactions that are queued on an access point's transaction manager.
 * A built transaction answers its caller (callerID, requestID) itself when it ends.
 */
public final class TransactionTaskFactory {

    private TransactionTaskFactory() {
    }

    /**
     * Creates a link from a device channel to a partner channel on the device (state is the
     * partner's state in the object model).
     */
    public static Transaction createCreateLinkTransaction(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final IDevice partnerDevice, final int partnerChannelIndex,
            final String callerID, final int requestID, final LinkState state)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }

    /**
     * Removes a link partner from a device channel on the device.
     */
    public static Transaction createRemoveLinkTransaction(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final LinkPartner partner, final String callerID,
            final int requestID) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }

    /**
     * Creates a link from a device channel to a channel of the central device (the access point).
     */
    public static Transaction createCreateCentralDeviceLinkTransaction(final Vertx vertx,
            final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex,
            final int centralChannelIndex, final String callerID, final int requestID, final LinkState state)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }

    /**
     * Removes the link from a device channel to a channel of the central device.
     */
    public static Transaction createRemoveCentralDeviceLinkTransaction(final Vertx vertx,
            final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex,
            final int centralChannelIndex, final String callerID, final int requestID)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }

    /**
     * Reads the link list of a device channel from the device, starting at startIndex.
     */
    public static Transaction createRequestLinksTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final String callerID, final int requestID,
            final byte startIndex) throws DeviceNotFoundException, WrongAccessPointException {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }

    /**
     * Makes a known device a link partner of the access point's radio module again (the module
     * does not list it). The adapter start-up passes flag false; its meaning is left to the
     * over-the-air issue.
     */
    public static Transaction createReallocateDeviceTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final String callerID, final boolean flag) {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }

    /**
     * Removes an address that the server does not know from the radio module's link partners.
     */
    public static Transaction createRemoveLinkPartnerTransaction(final String deviceAddress, final String callerID,
            final int requestID) {
        throw new UnsupportedOperationException("waits for the over-the-air issue");
    }
}
