package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * Sets a device's cyclic timeout interval from its configuration.
 * <p>
 * Rule: a device that sends cyclic status messages has the configuration parameter
 * {@value #CYCLIC_INTERVAL_PARAMETER} (seconds) on channel 0. Its timeout interval is
 * {@value #TIMEOUT_FACTOR} times that, so one lost message is tolerated. A device without the
 * parameter, or with a value of 0 or less, gets 0 (not watched).
 * <p>
 * The device is looked up by id in LocalMap "devicemanagement.hmip.devices", else in the device
 * maps of the access points in "devicemanagement.hmip.accesspoints"; an unknown id is logged and
 * ignored.
 */
public class DirectCyclicTimeoutUpdate {

    /** The channel-0 configuration parameter holding the cyclic message interval in seconds. */
    public static final String CYCLIC_INTERVAL_PARAMETER = "CYCLIC_INTERVAL";
    /** The timeout interval in cyclic intervals. */
    public static final int TIMEOUT_FACTOR = 2;

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(DirectCyclicTimeoutUpdate.class);

    private final Vertx vertx;
    private final String deviceID;

    public DirectCyclicTimeoutUpdate(Vertx vertx, String deviceID) {
        this.vertx = vertx;
        this.deviceID = deviceID;
    }

    /**
     * For a newly added device: the interval comes from the parameter's default in the device
     * description.
     */
    public void calculateAndSetCyclicTimeoutInterval() {
        calculateAndSet(null);
    }

    /**
     * For a device restored at startup.
     *
     * @param deviceConfiguration
     *            the stored configuration of channel 0 (parameter name to value); where it lacks
     *            the parameter, or is null, the description default is used
     */
    public void calculateAndSetCyclicTimeoutIntervalOnStartup(JsonObject deviceConfiguration) {
        calculateAndSet(deviceConfiguration);
    }

    private void calculateAndSet(JsonObject configuration) {
        HMIPDevice device = findDevice();
        if (device == null) {
            logger.debug("Cyclic timeout: device {} not found", deviceID);
            return;
        }
        Object value = null;
        // A stored value wins over the description default; a stored null counts as absent.
        if (configuration != null) {
            value = configuration.getValue(CYCLIC_INTERVAL_PARAMETER);
        }
        if (value == null) {
            value = defaultInterval(device);
        }
        // A value that is not a number counts as 0, so the device is not watched.
        long seconds = value instanceof Number ? ((Number) value).longValue() : 0;
        // Example: 120 s gives 120 * 1000 * 2 = 240000 ms. The arithmetic is done in long.
        long interval = seconds > 0 ? seconds * 1000 * TIMEOUT_FACTOR : 0;
        // 0 switches the watchdog off for this device and also replaces an earlier interval.
        device.setCyclicTimeoutInterval(interval);
        logger.debug("Cyclic timeout: device {} interval {} ms", deviceID, interval);
    }

    private static Object defaultInterval(HMIPDevice device) {
        for (IChannel channel : device.getChannelList()) {
            // Only channel 0 holds the parameter, and the first channel with index 0 decides. A
            // device without one gets null, hence interval 0.
            if (channel.getChannelDescription().getIndex() == 0) {
                ConfigurationParameter parameter = channel.getChannelDescription().getChannelTypeDescription()
                        .getConfigurationDescription().getParameter(CYCLIC_INTERVAL_PARAMETER);
                return parameter == null ? null : parameter.getDefaultValue();
            }
        }
        return null;
    }

    private HMIPDevice findDevice() {
        LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // Fast path by id. Otherwise every access point's device map is scanned, which takes time
        // linear in all devices.
        HMIPDevice device = devices.get(deviceID);
        if (device != null) {
            return device;
        }
        LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        for (ShareableHMIPAccessPoint accessPoint : accessPoints.values()) {
            for (HMIPDevice candidate : accessPoint.getDeviceMap().values()) {
                if (candidate.getID().equals(deviceID)) {
                    return candidate;
                }
            }
        }
        return null;
    }
}
