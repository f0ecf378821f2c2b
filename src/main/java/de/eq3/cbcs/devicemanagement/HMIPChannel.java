package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.ChannelDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A live channel of a device: its description, its link list and its last reported values (an
 * unmodifiable map replaced as a whole, since the radio side writes it and the backend reads it).
 */
public class HMIPChannel implements IChannel {

    private final ChannelDescription channelDescription;
    private final ArrayList<LinkPartner> linkPartners = new ArrayList<>();
    private volatile Map<String, Object> values = Collections.emptyMap();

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
        // indexOf uses LinkPartner.equals (partner id and channel), so an entry with a changed
        // state replaces the old one in place.
        int index = linkPartners.indexOf(linkPartner);
        if (index == -1) {
            linkPartners.add(linkPartner);
        } else {
            linkPartners.set(index, linkPartner);
        }
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public synchronized void putValues(Map<String, Object> reported) {
        // Copy-on-write: the merge goes into a fresh map, which is published with one volatile
        // write, so readers never see a half-merged map.
        Map<String, Object> merged = new HashMap<>(values);
        merged.putAll(reported);
        values = Collections.unmodifiableMap(merged);
    }
}
