package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A live channel of a device: its description and its link list.
 */
public class HMIPChannel implements IChannel {

    private final ChannelDescription channelDescription;
    private final ArrayList<LinkPartner> linkPartners = new ArrayList<>();

    public HMIPChannel(ChannelDescription channelDescription) {
        this.channelDescription = channelDescription;
    }

    @Override
    public ChannelDescription getChannelDescription() {
        return channelDescription;
    }

    @Override
    public List<LinkPartner> getLinkPartners() {
        return linkPartners;
    }

    @Override
    public void addLinkPartner(LinkPartner linkPartner) {
        int index = linkPartners.indexOf(linkPartner);
        if (index == -1) {
            linkPartners.add(linkPartner);
        } else {
            linkPartners.set(index, linkPartner);
        }
    }
}
