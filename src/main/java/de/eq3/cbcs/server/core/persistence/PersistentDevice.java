package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * The stored record of a device, in five parts: the device itself, its channel configurations,
 * its pending channel configurations, its link configurations and its pending link
 * configurations. Channel configurations are keyed by channel index, link configurations by
 * {@link #linkKey(int, String, int)}; each value maps parameter names to values. Written by kryo
 * (the device part through HMIPDeviceSerializer).
 */
public class PersistentDevice {

    /**
     * Every part starts as an empty map, so a new record has no null part. A setter replaces a
     * whole map.
     */
    private ShareableHMIPDevice device;
    private Map<Integer, Map<String, Object>> configuration = new HashMap<>();
    private Map<Integer, Map<String, Object>> pendingConfiguration = new HashMap<>();
    private Map<String, Map<String, Object>> linkConfigurations = new HashMap<>();
    private Map<String, Map<String, Object>> pendingLinkConfigurations = new HashMap<>();

    /**
     * Used when a record is read back, with no device until one is set.
     */
    protected PersistentDevice() {
    }

    public PersistentDevice(ShareableHMIPDevice device) {
        this.device = device;
    }

    /**
     * @return the key of a link configuration: "channelIndex:partnerID:partnerChannelIndex"
     */
    public static String linkKey(int channelIndex, String linkPartnerID, int linkPartnerChannelIndex) {
        // For example, channel 1, partner "ABC" and partner channel 2 give "1:ABC:2". A null
        // partner ID appears as "null".
        return channelIndex + ":" + linkPartnerID + ":" + linkPartnerChannelIndex;
    }

    public ShareableHMIPDevice getDevice() {
        return device;
    }

    public void setDevice(ShareableHMIPDevice device) {
        this.device = device;
    }

    /**
     * The maps are returned, not copied. The persistence verticle changes them in place before
     * writing the record.
     */
    public Map<Integer, Map<String, Object>> getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Map<Integer, Map<String, Object>> configuration) {
        this.configuration = configuration;
    }

    public Map<Integer, Map<String, Object>> getPendingConfiguration() {
        return pendingConfiguration;
    }

    public void setPendingConfiguration(Map<Integer, Map<String, Object>> pendingConfiguration) {
        this.pendingConfiguration = pendingConfiguration;
    }

    public Map<String, Map<String, Object>> getLinkConfigurations() {
        return linkConfigurations;
    }

    public void setLinkConfigurations(Map<String, Map<String, Object>> linkConfigurations) {
        this.linkConfigurations = linkConfigurations;
    }

    public Map<String, Map<String, Object>> getPendingLinkConfigurations() {
        return pendingLinkConfigurations;
    }

    public void setPendingLinkConfigurations(Map<String, Map<String, Object>> pendingLinkConfigurations) {
        this.pendingLinkConfigurations = pendingLinkConfigurations;
    }
}
