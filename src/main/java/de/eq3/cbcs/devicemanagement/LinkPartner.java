package de.eq3.cbcs.devicemanagement;

/**
 * One entry of a channel's link list: the partner device (or "CENTRAL_DEVICE") and its channel.
 * <p>
 * Two entries are equal when partner id and channel index are equal; state and address are
 * ignored, so a freshly built entry finds the stored one in {@code contains}/{@code indexOf}.
 * Kryo writes it with its field serializer (through the private no-arg constructor).
 */
public class LinkPartner {

    private String linkPartnerID;
    private int channelIndex;
    private String address;
    /**
     * A new entry counts as ESTABLISHED, so it does not make updateLinkConfigPending report
     * pending until a TO_BE_* state is set.
     */
    private LinkState state = LinkState.ESTABLISHED;

    /** For kryo only. */
    private LinkPartner() {
    }

    /**
     * @param linkPartnerID
     *            the partner device id, or "CENTRAL_DEVICE" for the access point
     * @param channelIndex
     *            the partner's channel index
     * @param address
     *            the partner's radio address (hex)
     */
    public LinkPartner(String linkPartnerID, int channelIndex, String address) {
        this.linkPartnerID = linkPartnerID;
        this.channelIndex = channelIndex;
        this.address = address;
    }

    public String getLinkPartnerID() {
        return linkPartnerID;
    }

    public int getChannelIndex() {
        return channelIndex;
    }

    public String getAddress() {
        return address;
    }

    public LinkState getState() {
        return state;
    }

    public void setState(LinkState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LinkPartner)) {
            return false;
        }
        LinkPartner partner = (LinkPartner) other;
        // State and address are left out, so an entry whose state changed still matches and
        // addLinkPartner replaces it in place.
        return channelIndex == partner.channelIndex
                && (linkPartnerID == null ? partner.linkPartnerID == null : linkPartnerID.equals(partner.linkPartnerID));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries hash alike; a null partner id
        // hashes as 0.
        return 31 * (linkPartnerID == null ? 0 : linkPartnerID.hashCode()) + channelIndex;
    }
}
