package de.eq3.cbcs.devicedescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The description of a device model: its name and its channels in channel order.
 */
public class HMIPDeviceDescription {

    private final String model;
    private final List<ChannelDescription> channelDescriptions;

    public HMIPDeviceDescription(String model, List<ChannelDescription> channelDescriptions) {
        this.model = model;
        // Copied and wrapped. This order fixes the order in which HMIPDevice creates its channels.
        this.channelDescriptions = Collections.unmodifiableList(new ArrayList<>(channelDescriptions));
    }

    public String getModel() {
        return model;
    }

    public List<ChannelDescription> getChannelDescriptions() {
        return channelDescriptions;
    }
}
