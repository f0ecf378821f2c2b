package de.eq3.cbcs.lib.commdevice;

/**
 * Receives the messages that a communication device decoded from its incoming frames.
 */
public interface IDataFrameReceivedListener {

    /**
     * Called once per whole, intact frame.
     *
     * @param accessPointId the id of the access point the device belongs to (null while unknown)
     * @param message the message carried by the frame, without framing bytes
     */
    void dataFrameReceived(String accessPointId, byte[] message);
}
