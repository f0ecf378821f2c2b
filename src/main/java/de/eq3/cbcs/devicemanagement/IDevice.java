package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;

/**
 * A radio device of the object model.
 */
public interface IDevice {

    /**
     * The device id. It differs from getAddress, whose radio address keys the access point's
     * device map.
     */
    String getID();

    /** @return the radio address as 6-digit hex */
    String getAddress();

    IAccessPoint getAccessPoint();

    DeviceType getDeviceType();

    int getFirmwareVersion();

    InclusionState getInclusionState();

    /**
     * @return the live channel with that index
     * @throws IllegalArgumentException
     *             if the device has no such channel
     */
    IChannel getChannel(int channelIndex);

    /**
     * @return true when the server can send to the device now
     */
    boolean isReachable();

    /**
     * Set directly, unlike the link flag, which is derived through updateLinkConfigPending.
     */
    void setDeviceConfigPending(boolean deviceConfigPending);

    /**
     * Recomputes the link-config-pending flag: it is true when any link partner of any channel has
     * a state other than null or {@link LinkState#ESTABLISHED}.
     */
    void updateLinkConfigPending();

    /**
     * @return true when device configuration or link configuration is still to be transmitted
     */
    boolean isAnyConfigurationTransmissionPending();
}
