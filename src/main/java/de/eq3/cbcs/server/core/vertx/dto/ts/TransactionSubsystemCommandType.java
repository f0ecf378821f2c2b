package de.eq3.cbcs.server.core.vertx.dto.ts;

/**
 * The commands the transaction subsystem accepts on "transaction.subsystem" (JSON key
 * "commandType").
 */
public enum TransactionSubsystemCommandType {
    /** Reads the configuration of one link from the device. */
    DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG
}
