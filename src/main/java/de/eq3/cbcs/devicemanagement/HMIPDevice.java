package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

/**
 * The state of one radio device: identity, type and channels, counters, pending flags, firmware
 * update data and reachability.
 * <p>
 * Reachability: a device whose listener mode is NONE is never reachable (it is sent to only when
 * it talks first). Any other device is reachable until the cyclic-listener watchdog marks it
 * unreachable because its cyclic timeout interval passed without a message; the next message
 * ({@link #messageReceived(long)}) makes it reachable again.
 */
public class HMIPDevice implements IDevice {

    private final String id;
    private final String address;
    private final ListenerMode listenerMode;
    private final DeviceType deviceType;
    private final ArrayList<IChannel> channels = new ArrayList<>();

    private IAccessPoint accessPoint;
    private int firmwareVersion;
    private int securityCounter;
    private byte telegramCounter;
    /**
     * A new device counts as included; only setInclusionState moves it to TO_BE_EXCLUDED.
     */
    private InclusionState inclusionState = InclusionState.INCLUDED;
    private InclusionMetadata inclusionMetaData;
    private boolean deviceConfigPending;
    private boolean linkConfigPending;
    private HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
    private int availableFirmwareVersion;
    /**
     * Starts as the creation time, so a device built without a stored value counts as included
     * now.
     */
    private long firstInclusionTimestamp = System.currentTimeMillis();
    private byte updateID;
    private int deliveringFirmwareVersion;
    private int otauErrorCount;

    /**
     * Starts true. For listener mode NONE, isReachable still returns false whatever this flag
     * holds.
     */
    private boolean reachable = true;
    /**
     * 0 by default, the value for a device that sends no cyclic messages.
     */
    private long cyclicTimeoutInterval;
    /**
     * Starts at creation time, so a new device is not judged timed out before its first message.
     */
    private long lastMessageTimestamp = System.currentTimeMillis();

    /**
     * Creates the device with one channel per channel of the description, in description order.
     */
    public HMIPDevice(String id, HMIPDeviceDescription description, String address, int firmwareVersion,
            int securityCounter, byte telegramCounter, ListenerMode listenerMode, DeviceType deviceType) {
        this.id = id;
        this.address = address;
        this.firmwareVersion = firmwareVersion;
        this.securityCounter = securityCounter;
        this.telegramCounter = telegramCounter;
        this.listenerMode = listenerMode;
        this.deviceType = deviceType;
        // One channel per description entry, in description order. getChannel matches by the
        // stored index, so gaps in the numbering still work.
        for (ChannelDescription channelDescription : description.getChannelDescriptions()) {
            channels.add(new HMIPChannel(channelDescription));
        }
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * @return the live channel list in channel order
     */
    public ArrayList<IChannel> getChannelList() {
        return channels;
    }

    @Override
    public IChannel getChannel(int channelIndex) {
        // Searches by the channel's stored index, since that index need not equal the list
        // position.
        for (IChannel channel : channels) {
            if (channel.getChannelDescription().getIndex() == channelIndex) {
                return channel;
            }
        }
        // An unknown index is a caller error rather than a null result, so callers must only ask
        // for indices the description has.
        throw new IllegalArgumentException("Device " + id + " has no channel " + channelIndex);
    }

    @Override
    public IAccessPoint getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(IAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    @Override
    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /** Set when a firmware update was installed. */
    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getSecurityCounter() {
        return securityCounter;
    }

    public byte getTelegramCounter() {
        return telegramCounter;
    }

    @Override
    public InclusionState getInclusionState() {
        return inclusionState;
    }

    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    public InclusionMetadata getInclusionMetaData() {
        return inclusionMetaData;
    }

    public void setInclusionMetaData(InclusionMetadata inclusionMetaData) {
        this.inclusionMetaData = inclusionMetaData;
    }

    public boolean isDeviceConfigPending() {
        return deviceConfigPending;
    }

    @Override
    public void setDeviceConfigPending(boolean deviceConfigPending) {
        this.deviceConfigPending = deviceConfigPending;
    }

    public boolean isLinkConfigPending() {
        return linkConfigPending;
    }

    public void setLinkConfigPending(boolean linkConfigPending) {
        this.linkConfigPending = linkConfigPending;
    }

    @Override
    public void updateLinkConfigPending() {
        boolean pending = false;
        // Every link of every channel is checked; a device with no links ends with the flag false.
        for (IChannel channel : channels) {
            for (LinkPartner partner : channel.getLinkPartners()) {
                // A null state counts like ESTABLISHED and does not make the device pending.
                if (partner.getState() != null && partner.getState() != LinkState.ESTABLISHED) {
                    pending = true;
                }
            }
        }
        // The flag is recomputed from scratch, so it clears once every link is ESTABLISHED again.
        this.linkConfigPending = pending;
    }

    @Override
    public boolean isAnyConfigurationTransmissionPending() {
        // Either flag alone makes the device count as pending.
        return deviceConfigPending || linkConfigPending;
    }

    public HMIPDeviceFirmwareUpdateState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
        this.updateState = updateState;
    }

    public int getAvailableFirmwareVersion() {
        return availableFirmwareVersion;
    }

    public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    public long getFirstInclusionTimestamp() {
        return firstInclusionTimestamp;
    }

    public void setFirstInclusionTimestamp(long firstInclusionTimestamp) {
        this.firstInclusionTimestamp = firstInclusionTimestamp;
    }

    public byte getUpdateID() {
        return updateID;
    }

    public void setUpdateID(byte updateID) {
        this.updateID = updateID;
    }

    public int getDeliveringFirmwareVersion() {
        return deliveringFirmwareVersion;
    }

    public void setDeliveringFirmwareVersion(int deliveringFirmwareVersion) {
        this.deliveringFirmwareVersion = deliveringFirmwareVersion;
    }

    public int getOtauErrorCount() {
        return otauErrorCount;
    }

    public void setOtauErrorCount(int otauErrorCount) {
        this.otauErrorCount = otauErrorCount;
    }

    @Override
    public boolean isReachable() {
        // Listener mode wins over the flag: a NONE device stays unreachable even after
        // messageReceived sets the flag.
        return listenerMode != ListenerMode.NONE && reachable;
    }

    /**
     * Set by the cyclic-listener watchdog (false) and on a received message (true).
     */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * @return the time in ms after the last message at which the device counts as unreachable; 0
     *         when the device sends no cyclic messages
     */
    public long getCyclicTimeoutInterval() {
        return cyclicTimeoutInterval;
    }

    public void setCyclicTimeoutInterval(long cyclicTimeoutInterval) {
        this.cyclicTimeoutInterval = cyclicTimeoutInterval;
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    /**
     * Records that a frame from this device arrived at the given time (epoch ms); the device
     * becomes reachable again.
     */
    public void messageReceived(long timestamp) {
        this.lastMessageTimestamp = timestamp;
        // Any frame clears an unreachable mark set by the watchdog; for a NONE device, isReachable
        // still returns false.
        this.reachable = true;
    }
}
