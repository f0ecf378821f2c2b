package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;

import java.util.List;
import java.util.Map;

/**
 * One channel of a device with its link list and the last values the device reported for it.
 */
public interface IChannel {

    /**
     * The static description this channel was created from; its index is what IDevice.getChannel
     * matches.
     */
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

    /**
     * @return the last value the device reported for each value parameter of this channel (kept
     *         in memory only; empty until the device reports)
     */
    Map<String, Object> getValues();

    /**
     * Takes values the device reported: each replaces the one kept for its parameter.
     */
    void putValues(Map<String, Object> values);
}
