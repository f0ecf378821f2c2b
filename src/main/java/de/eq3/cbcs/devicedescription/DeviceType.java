package de.eq3.cbcs.devicedescription;

/**
 * One variant of a device type: type id and manufacturer code, the lowest firmware version the
 * variant applies to, and the device description (channels) for that firmware.
 */
public class DeviceType {

    private final int id;
    private final int manufacturerCode;
    private final int minFirmwareVersion;
    private final HMIPDeviceDescription deviceDescription;

    /**
     * @param minFirmwareVersion
     *            the lowest firmware version (packed as in the device) this variant describes; the
     *            variant applies up to the next variant's minimum
     */
    public DeviceType(int id, int manufacturerCode, int minFirmwareVersion, HMIPDeviceDescription deviceDescription) {
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.minFirmwareVersion = minFirmwareVersion;
        this.deviceDescription = deviceDescription;
    }

    public int getId() {
        return id;
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public int getMinFirmwareVersion() {
        return minFirmwareVersion;
    }

    public HMIPDeviceDescription getDeviceDescription() {
        return deviceDescription;
    }
}
