package de.eq3.cbcs.devicedescription;

/**
 * One channel of a device type: its index and its channel type.
 */
public class ChannelDescription {

    /**
     * The channel number within the device. HMIPDevice.getChannel looks channels up by this value,
     * not by list position.
     */
    private final int index;
    private final ChannelTypeDescription channelTypeDescription;

    public ChannelDescription(int index, ChannelTypeDescription channelTypeDescription) {
        this.index = index;
        this.channelTypeDescription = channelTypeDescription;
    }

    public int getIndex() {
        return index;
    }

    public ChannelTypeDescription getChannelTypeDescription() {
        return channelTypeDescription;
    }
}
