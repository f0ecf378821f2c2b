package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The firmware variants of one device type (same manufacturer code and type id), shared through
 * a Vert.x LocalMap under its {@link DeviceTypeMapKey}.
 */
public class ShareableDeviceTypeList implements Shareable {

    private final List<DeviceType> variants;

    /**
     * @param variants
     *            at least one variant
     */
    public ShareableDeviceTypeList(List<DeviceType> variants) {
        // Rejected here so that variants.get(0) in getDeviceTypeByVersion always exists.
        if (variants.isEmpty()) {
            throw new IllegalArgumentException("A device type list needs at least one variant");
        }
        // A copy, so later changes to the caller's list do not reach readers of the shared map.
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
    }

    /**
     * Picks the variant for a firmware version: the one with the highest minimum firmware version
     * that is not above the given version. A version below every minimum gets the variant with
     * the lowest minimum, so a device always has a description.
     */
    public DeviceType getDeviceTypeByVersion(int firmwareVersion) {
        // Example with minimums 0, 100 and 200: version 150 gets the 100 variant and 250 gets the
        // 200 one. With minimums 10 and 20, version 5 gets the 10 one. On equal minimums the
        // earlier variant wins.
        DeviceType best = null;
        DeviceType lowest = variants.get(0);
        for (DeviceType variant : variants) {
            int min = variant.getMinFirmwareVersion();
            if (min <= firmwareVersion && (best == null || min > best.getMinFirmwareVersion())) {
                best = variant;
            }
            if (min < lowest.getMinFirmwareVersion()) {
                lowest = variant;
            }
        }
        return best != null ? best : lowest;
    }
}
