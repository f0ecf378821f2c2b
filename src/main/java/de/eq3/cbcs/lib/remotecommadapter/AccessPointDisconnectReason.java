package de.eq3.cbcs.lib.remotecommadapter;

/**
 * Why the WebSocket connection of an Access Point was closed. The SERVER_ reasons are closes
 * started by the server, the CLIENT_ reasons are closes started or caused by the Access Point.
 * The constant names are also the values of "connectionTerminateDetail" in a terminate message
 * with origin "connectionTerminateReasonAdapterInitFailed".
 */
public enum AccessPointDisconnectReason {
    /**
     * The names travel as text in "connectionTerminateDetail", so renaming a constant changes what
     * is sent.
     */
    SERVER_DISCONNECT_UNKNOWN_REASON,
    SERVER_DISCONNECT_INITIALIZED_DATA_TRANSFER,
    SERVER_DISCONNECT_ACCESS_POINT_RESET,
    SERVER_DISCONNECT_HANDSHAKE_TIMEOUT,
    SERVER_DISCONNECT_SHUTDOWN,
    SERVER_DISCONNECT_WATCHDOG_IDLE,
    SERVER_DISCONNECT_BACKEND_COMMAND,
    SERVER_DISCONNECT_DEAD_REFERENCE,
    CLIENT_CONNECTION_INTERRUPTED,
    CLIENT_DISCONNECT
}
