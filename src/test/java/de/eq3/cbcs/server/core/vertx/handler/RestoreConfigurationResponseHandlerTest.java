/*
 * Checks RestoreConfigurationResponseHandler on a device that is not reachable. The handler serves
 * as the reply handler of a request to a test address, which answers with a stored configuration;
 * the handler then sends its results over the event bus. Consumers on persistence.hmip and
 * backend.notification.hmip put every message into two queues, which the test drains in order and
 * finally checks for leftovers. TestDevice supplies the channel's configuration description, whose
 * defaults decide which stored values count as changed, and it records whether the handler set the
 * configuration pending.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicemanagement.HMIPChannel;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Restoring the stored configuration of an unreachable device: only the values that differ from
 * their defaults become pending, and the caller learns that the transmission is pending.
 */
public class RestoreConfigurationResponseHandlerTest {

    /**
     * AP_ID is what TestDevice's access point returns, so it appears in every notification checked
     * below.
     */
    private static final String AP_ID = "3014F711A0000000000000AA";
    private static final String DEVICE_ID = "3014F711A0000000000000BB";
    private static final int CHANNEL = 1;

    private Vertx vertx;
    /**
     * Filled on the event-bus thread and drained by the test thread, hence blocking queues.
     */
    private final BlockingQueue<JsonObject> persistence = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // No properties set: the atomic status notification is on, the transaction one off.
        File empty = File.createTempFile("restore-test", ".conf");
        empty.deleteOnExit();
        ServiceProperties.init(empty.getPath());

        vertx = Vertx.vertx();
        // The test sends nothing until all three consumers confirm their registration, so no
        // message goes to an address before its consumer exists.
        CountDownLatch registered = new CountDownLatch(3);
        vertx.eventBus().<JsonObject>consumer("persistence.hmip", m -> persistence.add(m.body()))
                .completionHandler(r -> registered.countDown());
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", m -> notifications.add(m.body()))
                .completionHandler(r -> registered.countDown());
        // Stands in for persistence answering the load of the stored configuration.
        vertx.eventBus().<JsonObject>consumer("test.load.configuration",
                m -> m.reply(new JsonObject().put("A", 1).put("B", true).put("C", "x")))
                .completionHandler(r -> registered.countDown());
        // A five-second limit fails setUp rather than letting it hang.
        assertTrue(registered.await(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // Waits up to five seconds for Vert.x to close; whether the wait succeeded is not checked.
        vertx.close(r -> closed.countDown());
        closed.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void unreachableDeviceGetsOnlyTheDeltaAsPendingAndTransmissionPending() throws Exception {
        // The defaults are A=1, B=false and C="x". The stored answer A=1, B=true, C="x" differs
        // only in B, so B alone must be restored as pending.
        ConfigurationDescription configuration = new ConfigurationDescription(Arrays.asList(
                new ConfigurationParameter("A", 1),
                new ConfigurationParameter("B", false),
                new ConfigurationParameter("C", "x")));
        TestDevice device = new TestDevice(new ChannelDescription(CHANNEL, new ChannelTypeDescription("TEST_CHANNEL",
                LinkRole.RECEIVER, Collections.<LinkType>emptyList(), configuration,
                new ConfigurationDescription(Collections.<ConfigurationParameter>emptyList()))));

        // The caller ID "caller" and request 7 come back in the TRANSMISSION_PENDING notification
        // below.
        RestoreConfigurationResponseHandler handler = new RestoreConfigurationResponseHandler(vertx, device.accessPoint,
                device, CHANNEL, "caller", 7, true);
        // The handler is the reply handler of this send, so it runs when the test address answers
        // with the stored configuration.
        vertx.eventBus().send("test.load.configuration", new JsonObject(), handler);

        // Defaults of the differing value, then the pending delta.
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("B", false);
        Map<String, Object> delta = new HashMap<>();
        delta.put("B", true);
        // First the default of B is saved as the device configuration, then B's stored value is
        // saved as pending. The queue is FIFO, so this order is part of the check.
        assertEquals(new PersistenceDeviceChannelValuesCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, DEVICE_ID, CHANNEL, defaults)
                .toJson(), next(persistence));
        assertEquals(new PersistenceDeviceChannelValuesCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,
                DEVICE_ID, CHANNEL, delta).toJson(), next(persistence));

        assertTrue(device.configPending);
        // These notifications are not tied to the request: they carry "event" and -1, unlike the
        // last one.
        assertEquals(new DeviceConfigurationPendingNotificationDTO(AP_ID, DEVICE_ID, "event", -1,
                BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, true).toJson(), next(notifications));
        Map<String, Object> status = new HashMap<>();
        status.put("CONFIG_PENDING", true);
        // The pending flag is also reported as CONFIG_PENDING status data on channel 0.
        assertEquals(new DeviceChannelValuesNotificationDTO(AP_ID, DEVICE_ID, 0, "event", -1,
                BackendNotificationType.RECEIVED_STATUS_DATA, status).toJson(), next(notifications));
        // The answer to the caller comes last and carries its ID and request 7.
        assertEquals(new AccessPointNotificationDTO(AP_ID, "caller", 7, BackendNotificationType.TRANSMISSION_PENDING)
                .toJson(), next(notifications));

        // A short pause lets any further message arrive before both queues must be empty, so no
        // save for A or C and no extra notification went out.
        Thread.sleep(200);
        assertTrue("nothing else sent", persistence.isEmpty() && notifications.isEmpty());
    }

    /**
     * Takes the next message within five seconds and fails the test when none comes.
     */
    private static JsonObject next(BlockingQueue<JsonObject> queue) throws InterruptedException {
        JsonObject message = queue.poll(5, TimeUnit.SECONDS);
        assertTrue("message expected", message != null);
        return message;
    }

    /**
     * An unreachable device with one channel.
     */
    private static final class TestDevice implements IDevice {

        /**
         * IAccessPoint is implemented by a lambda that returns AP_ID.
         */
        final IAccessPoint accessPoint = () -> AP_ID;
        private final IChannel channel;
        /**
         * Set only through setDeviceConfigPending, and read both by the test and by
         * isAnyConfigurationTransmissionPending.
         */
        boolean configPending;

        TestDevice(final ChannelDescription description) {
            channel = new HMIPChannel(description);
        }

        @Override
        public String getID() {
            return DEVICE_ID;
        }

        @Override
        public String getAddress() {
            return "123456";
        }

        @Override
        public IAccessPoint getAccessPoint() {
            return accessPoint;
        }

        @Override
        public DeviceType getDeviceType() {
            return null;
        }

        @Override
        public int getFirmwareVersion() {
            return 0;
        }

        @Override
        public InclusionState getInclusionState() {
            return null;
        }

        @Override
        public IChannel getChannel(int channelIndex) {
            // Only CHANNEL exists; a lookup of any other index throws IllegalArgumentException.
            if (channelIndex != CHANNEL) {
                throw new IllegalArgumentException("no channel " + channelIndex);
            }
            return channel;
        }

        @Override
        public boolean isReachable() {
            // Always false: the unreachable case this test covers.
            return false;
        }

        @Override
        public void setDeviceConfigPending(boolean deviceConfigPending) {
            configPending = deviceConfigPending;
        }

        @Override
        public void updateLinkConfigPending() {
        }

        @Override
        public boolean isAnyConfigurationTransmissionPending() {
            // Mirrors configPending, so the device reports back whatever the handler set.
            return configPending;
        }
    }
}
