package de.eq3.cbcs.devicemanagement;

/**
 * State of the backup of an adapter's encrypted network key. Persisted by constant name
 * (HMIPAccessPointSerializer), so constants must not be renamed.
 */
public enum AccessPointNetworkKeyExchangeState {

    /** The key has not been read from the adapter and stored yet (state of a new access point). */
    BACKUP_NEEDED,
    /** The key is stored; on the next start it is written back to the adapter. */
    BACKUP_DONE,
    /** The adapter lost its key (coprocessor reset); the stored key must be written back. */
    RESTORE_NEEDED
}
