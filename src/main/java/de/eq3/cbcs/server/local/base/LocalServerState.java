package de.eq3.cbcs.server.local.base;

/**
 * Life cycle of the local radio server.
 */
public enum LocalServerState {
    /** Constructed, start() not called yet. */
    CREATED,
    /** start() is deploying the verticles. */
    STARTING,
    /** All verticles are deployed. */
    STARTED
}
