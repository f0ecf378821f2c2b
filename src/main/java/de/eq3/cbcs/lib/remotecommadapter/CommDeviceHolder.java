package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommDevice;

/**
 * Process-wide holder of the remote comm device that the Access Point WebSocket connector
 * created last.
 */
public final class CommDeviceHolder {

    private static final CommDeviceHolder INSTANCE = new CommDeviceHolder();

    /**
     * Volatile, so a device stored by one thread is seen by others without locking.
     */
    private volatile HomeMaticIPTRXRemoteCommDevice object;

    private CommDeviceHolder() {
    }

    public static CommDeviceHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the comm device, replacing the one stored before.
     */
    public void setObject(HomeMaticIPTRXRemoteCommDevice object) {
        // The previous device is only dropped, not closed.
        this.object = object;
    }
}
