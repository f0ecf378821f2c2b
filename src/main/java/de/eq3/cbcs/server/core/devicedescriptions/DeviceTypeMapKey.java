/*
 * Value key combining manufacturer code and device type id for the shared device-type map; it is
 * immutable, which it must be to be stored as a Shareable.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of the shared device-type map: manufacturer code and device type id.
 */
public final class DeviceTypeMapKey implements Shareable {

    private final int manufacturerCode;
    private final int deviceTypeID;

    public DeviceTypeMapKey(int manufacturerCode, int deviceTypeID) {
        this.manufacturerCode = manufacturerCode;
        this.deviceTypeID = deviceTypeID;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeviceTypeMapKey)) {
            return false;
        }
        DeviceTypeMapKey key = (DeviceTypeMapKey) other;
        return manufacturerCode == key.manufacturerCode && deviceTypeID == key.deviceTypeID;
    }

    @Override
    public int hashCode() {
        // Equal keys give equal hashes; for example, manufacturer 2 and type 5 give 31 * 2 + 5 =
        // 67.
        return 31 * manufacturerCode + deviceTypeID;
    }
}
