package de.eq3.cbcs.devicemanagement;

/**
 * State of a link partner entry. ESTABLISHED means the link is set on the device and nothing is
 * pending; every TO_BE_* state is a change still to be transmitted. The constants are persisted by
 * ordinal inside the link-partner lists, so new constants go at the end.
 */
public enum LinkState {

    /**
     * Any state other than ESTABLISHED makes updateLinkConfigPending mark the device as pending.
     */
    TO_BE_ADDED,
    TO_BE_REMOVED,
    TO_BE_ADDED_AND_CONFIGURED,
    TO_BE_CONFIGURED,
    /** The link is on the device and has no pending change (state of a fresh entry). */
    ESTABLISHED
}
