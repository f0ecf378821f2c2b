package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Errors of a local radio adapter, published by name in ACCESS_POINT_ERROR notifications.
 */
public enum AccessPointErrorType {
    /**
     * Constant names are published as text; renaming one changes the notifications.
     */
    LOCAL_ADAPTER_EXCHANGE_FAILED,
    LOCAL_ADAPTER_INITIALIZATION_ERROR,
    LOCAL_ADAPTER_NO_SUCH_PORT,
    LOCAL_ADAPTER_PORT_IN_USE
}
