package de.eq3.cbcs.devicedescription;

/**
 * One variant of a device type: type id and manufacturer code, the lowest firmware version the
 * variant applies to, the device description (channels) for that firmware, and whether its devices
 * are on the wired bus instead of the radio.
 */
public class DeviceType {

    private final int id;
    private final int manufacturerCode;
    private final int minFirmwareVersion;
    /**
     * The channel layout is kept per variant, because it can differ between firmware versions of
     * the same type id.
     */
    private final HMIPDeviceDescription deviceDescription;
    /**
     * Fixed per variant; it decides whether the devices go through the wired bus or the radio.
     */
    private final boolean wired;

    /**
     * @param minFirmwareVersion
     *            the lowest firmware version (packed as in the device) this variant describes; the
     *            variant applies up to the next variant's minimum
     */
    public DeviceType(int id, int manufacturerCode, int minFirmwareVersion, HMIPDeviceDescription deviceDescription) {
        // Defaults to a radio device; a wired variant needs the five-argument constructor.
        this(id, manufacturerCode, minFirmwareVersion, deviceDescription, false);
    }

    public DeviceType(int id, int manufacturerCode, int minFirmwareVersion, HMIPDeviceDescription deviceDescription,
            boolean wired) {
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.minFirmwareVersion = minFirmwareVersion;
        this.deviceDescription = deviceDescription;
        this.wired = wired;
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

    /** @return true if the devices are reached through the wired low level MAC subsystem */
    public boolean isWired() {
        return wired;
    }
}
