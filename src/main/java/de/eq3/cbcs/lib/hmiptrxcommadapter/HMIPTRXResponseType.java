package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Outcome of an adapter command as reported to the {@link IResponseListener}s. TIMEOUT is set by
 * the adapter itself when no answer arrives in time; all others come from the adapter's answer.
 */
public enum HMIPTRXResponseType {
    SUBSYSTEM_NOT_SUPPORTED,
    BUSY,
    TIMEOUT,
    ERROR,
    /**
     * An ACK whose data failed to parse keeps this type, with commandSuccess false.
     */
    ACK,
    WRONG_INPUT,
    ABORT,
    TRX_BUSY,
    CCA_FAILED,
    /**
     * Also used when the answer carries no response type byte at all.
     */
    UNKNOWN_RESPONSE
}
