package de.eq3.cbcs.server.core.vertx.dto.ts;

/**
 * The commands the transaction subsystem accepts on "transaction.subsystem" (JSON key
 * "commandType").
 */
public enum TransactionSubsystemCommandType {
    /** Reads the configuration of one link from the device. */
    DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG,
    /**
     * Starts inclusion mode on an access point: "accessPointID", "callerID", "requestID",
     * "deviceID" (the SGTIN to include, null for any device), "keyType" (an InclusionKeyMode name)
     * and "key" (hex, for LOCAL_KEY).
     */
    INCLUSION_MODE_START,
    /** Stops inclusion mode on an access point: "accessPointID", "callerID", "requestID". */
    INCLUSION_MODE_STOP
}
