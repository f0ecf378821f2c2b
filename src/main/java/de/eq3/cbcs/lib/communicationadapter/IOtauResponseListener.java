package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the answers of devices during an over-the-air firmware update (OTAU).
 */
public interface IOtauResponseListener {

    /**
     * data is the answer as received; it is not interpreted on the way here.
     */
    void otauResponseReceived(String accessPointId, byte[] data);
}
