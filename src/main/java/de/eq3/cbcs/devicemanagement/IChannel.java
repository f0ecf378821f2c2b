package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;

import java.util.List;

/**
 * One channel of a device with its link list.
 */
public interface IChannel {

    ChannelDescription getChannelDescription();

    /**
     * @return the live, mutable link list of this channel
     */
    List<LinkPartner> getLinkPartners();

    /**
     * Adds a link partner; an equal entry (same partner id and channel) is replaced instead of
     * being added a second time.
     */
    void addLinkPartner(LinkPartner linkPartner);
}
