package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the over-the-air protocol frames an adapter received from devices, radio and wired
 * alike.
 */
public interface IProtocolFrameReceivedListener {

    /**
     * @param frame a private copy of the received frame
     */
    void protocolFrameReceived(String accessPointId, byte[] frame);
}
