package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

/**
 * A device that can be put into Vert.x LocalMaps ("devicemanagement.hmip.devices", keyed by
 * device id). {@link #copy()} stays the identity, so readers of the map share the live object.
 */
public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

    /**
     * Creates the device with the channels of the description (the device type's description).
     */
    public ShareableHMIPDevice(String deviceID, HMIPDeviceDescription description, String address,
            int firmwareVersion, int securityCounter, byte telegramCounter, ListenerMode listenerMode,
            DeviceType deviceType) {
        // Adds no state. The include transaction puts this same object into the LocalMap and into
        // its access point, so a change made through either is seen by both.
        super(deviceID, description, address, firmwareVersion, securityCounter, telegramCounter, listenerMode,
                deviceType);
    }
}
