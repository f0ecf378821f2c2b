package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Receives the answer to each adapter command, matched to the command by its transaction id.
 */
public interface IResponseListener {

    /**
     * Called while the subsystem holds its listener-list lock; TIMEOUT responses come on the timer
     * thread.
     */
    void responseReceived(HMIPTRXCommAdapterResponse response);
}
