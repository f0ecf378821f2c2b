package de.eq3.cbcs.server.core.devicemanagement;

import io.vertx.core.shareddata.Shareable;

/**
 * An entry of the access-point blacklist (LocalMap "server.hmip.core.access.point.blacklist",
 * keyed by the upper-case SGTIN): a blacklisted access point is refused when it connects.
 */
public class ShareableAccessPointBlackListItem implements Shareable {

    /**
     * Final, since the item is shared through a LocalMap without copying.
     */
    private final String reason;

    /**
     * @param reason
     *            why the access point is blacklisted (logged on every refusal); not null
     */
    public ShareableAccessPointBlackListItem(String reason) {
        // A null reason is refused, so every logged refusal has one.
        if (reason == null) {
            throw new IllegalArgumentException("A blacklist item needs a reason");
        }
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
