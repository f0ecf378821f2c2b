/*
 * Checks the HMIP backend verticle on the shared object model. Requests are sent through
 * EventBusLowLevelAPI, and the answers are watched on the notification address. Setup registers a
 * persistence consumer that records each command and replies with an empty object. It also
 * registers a notification consumer, one access point and two devices. The button never listens
 * and the actuator is marked unreachable, so every change ends as pending transmission. Each test
 * sends a request with a unique request ID and collects notifications up to the one carrying that
 * ID with answerTo. It then compares notification types and recorded persistence commands in
 * order, and inspects the devices' link partners and pending flags directly.
 */
package de.eq3.cbcs.server.core.backend;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.handler.RestoreConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The backend on the object model, driven by the shell's EventBusLowLevelAPI, with a persistence
 * stand-in that records every command and answers it with an empty object. Both devices are out
 * of reach, so nothing goes over the air.
 */
public class HMIPBackendVerticleTest {

    private static final String AP = "3014F711A000000000000001";
    private static final String BUTTON = "3014F711A0000000000000B1";
    private static final String ACTUATOR = "3014F711A0000000000000A1";
    private static final String PENDING = "DEVICE_CONFIGURATION_PENDING_CHANGED";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Vertx vertx;
    private EventBusLowLevelAPI api;
    private ShareableHMIPAccessPoint accessPoint;
    private ShareableHMIPDevice button;
    private ShareableHMIPDevice actuator;
    /**
     * Both queues are filled on the event loop and read with timeouts on the test thread, so each
     * test sees commands and notifications in arrival order.
     */
    private final BlockingQueue<JsonObject> persistence = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> notifications = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // An empty temporary file gives ServiceProperties a config with no entries.
        ServiceProperties.init(folder.newFile().getPath());
        vertx = Vertx.vertx();
        api = new EventBusLowLevelAPI(vertx);
        // The empty reply lets each backend handler continue as if the persistence step had
        // succeeded. For load commands it means no stored values.
        vertx.eventBus().<JsonObject>consumer("persistence.hmip", m -> {
            persistence.add(m.body());
            m.reply(new JsonObject());
        });
        // Every notification is kept, including intermediate ones before the final answer, so
        // tests can check the whole sequence.
        vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", m -> notifications.add(m.body()));
        accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
        // The access point is put into the shared map before the devices, which device() links to
        // it.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP, accessPoint);
        button = device(BUTTON, "00B001", ListenerMode.NONE, LinkRole.SENDER);
        // The actuator listens all the time, and the button is a sender that never listens, so a
        // link between them joins the two roles.
        actuator = device(ACTUATOR, "00A001", ListenerMode.ALWAYS, LinkRole.RECEIVER);
        // the cyclic-listener watchdog found the always-listening device silent
        actuator.setReachable(false);
        CountDownLatch deployed = new CountDownLatch(1);
        // The latch counts down on any deploy result, so the assertion only proves that deployment
        // finished within 5 seconds.
        vertx.deployVerticle(new HMIPBackendVerticle(), r -> deployed.countDown());
        assertTrue(deployed.await(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        vertx.close(r -> closed.countDown());
        closed.await(5, TimeUnit.SECONDS);
    }

    @Test
    public void linkCreatedAndRemovedBetweenAlwaysListeningAndSleepingDevice() throws Exception {
        // Arguments after the access point are the sender, the receiver, both channel indexes (1)
        // and request ID 1.
        api.createLink(AP, BUTTON, ACTUATOR, 1, 1, 1);
        List<JsonObject> answer = answerTo(1);
        // One PENDING and one RECEIVED_STATUS_DATA per device, sender first, then
        // TRANSMISSION_PENDING, because neither device can be reached.
        assertEquals(asList(PENDING, "RECEIVED_STATUS_DATA", PENDING, "RECEIVED_STATUS_DATA", "TRANSMISSION_PENDING"),
                types(answer));
        assertEquals(true, answer.get(0).getBoolean("configPending"));
        // An ADD_DEVICE_LINK command is persisted for each side, sender before receiver.
        assertEquals(asList("PERSISTENCE_COMMAND_ADD_DEVICE_LINK " + BUTTON, "PERSISTENCE_COMMAND_ADD_DEVICE_LINK " + ACTUATOR),
                persisted(2));
        assertPartner(button, ACTUATOR, LinkState.TO_BE_ADDED);
        assertPartner(actuator, BUTTON, LinkState.TO_BE_ADDED);
        assertTrue(button.isAnyConfigurationTransmissionPending() && actuator.isAnyConfigurationTransmissionPending());

        // Request 2 asks the actuator's channel 1 for its links; the first entry must name the
        // button.
        api.getLinks(AP, ACTUATOR, 1, 2);
        assertEquals(BUTTON, answerTo(2).get(0).getJsonArray("links").getJsonObject(0).getString("linkPartnerID"));

        // Removing gives the same notification sequence as creating, but each side is now saved as
        // a whole with SAVE_DEVICE.
        api.removeLink(AP, BUTTON, ACTUATOR, 1, 1, 3);
        assertEquals(asList(PENDING, "RECEIVED_STATUS_DATA", PENDING, "RECEIVED_STATUS_DATA", "TRANSMISSION_PENDING"),
                types(answerTo(3)));
        assertEquals(asList("PERSISTENCE_COMMAND_SAVE_DEVICE " + BUTTON, "PERSISTENCE_COMMAND_SAVE_DEVICE " + ACTUATOR),
                persisted(2));
        // The partners are kept and marked TO_BE_REMOVED until the removal can be transmitted.
        assertPartner(button, ACTUATOR, LinkState.TO_BE_REMOVED);
        assertPartner(actuator, BUTTON, LinkState.TO_BE_REMOVED);
    }

    @Test
    public void removingALinkThatNoTransactionCanReachIsPending() throws Exception {
        // the link is only on the first side, and neither device can be reached
        button.getChannel(1).getLinkPartners().add(new LinkPartner(ACTUATOR, 1, "00A001"));
        // Even with the partner on the button side only and both devices out of reach, the removal
        // ends as TRANSMISSION_PENDING.
        api.removeLink(AP, BUTTON, ACTUATOR, 1, 1, 12);
        assertEquals("TRANSMISSION_PENDING", last(answerTo(12)));

        // both devices are reachable but about to be excluded
        ShareableHMIPDevice sender = device("3014F711A0000000000000C1", "00C001", ListenerMode.ALWAYS, LinkRole.SENDER);
        // The actuator becomes reachable again, so only the TO_BE_EXCLUDED state can keep the
        // transaction from being sent.
        actuator.setReachable(true);
        sender.setInclusionState(InclusionState.TO_BE_EXCLUDED);
        actuator.setInclusionState(InclusionState.TO_BE_EXCLUDED);
        // The new sender listens all the time and has channel 1 of the SENDER role, so this
        // request passes the channel checks.
        api.removeLink(AP, sender.getID(), ACTUATOR, 1, 1, 13);
        assertEquals("TRANSMISSION_PENDING", last(answerTo(13)));
    }

    @Test
    public void failedPersistenceRepliesAreAnsweredWithNak() throws Exception {
        // no consumer on the address: the reply fails at once
        vertx.eventBus().send("no.persistence", new JsonObject(),
                new RestoreConfigurationResponseHandler(vertx, accessPoint, button, 1, "caller", 14, true));
        // With no consumer on the address the send fails at once, and the restore handler answers
        // request 14 with a single RESPONSE_NAK.
        assertEquals(asList("RESPONSE_NAK"), types(answerTo(14)));
        vertx.eventBus().send("no.persistence", new JsonObject(),
                new SendPendingConfigurationResponseHandler(vertx, 1, button, accessPoint, "caller", 15));
        // The pending-configuration handler acts the same way on a failed reply, answering request
        // 15 with RESPONSE_NAK.
        assertEquals(asList("RESPONSE_NAK"), types(answerTo(15)));
    }

    @Test
    public void channelsOfTheSameRoleOrUnknownChannelsAreInvalid() throws Exception {
        // Both channels here belong to the RECEIVER role of the same device, so the link is
        // refused.
        api.createLink(AP, ACTUATOR, ACTUATOR, 1, 1, 4);
        assertEquals(asList("INVALID_CHANNEL"), types(answerTo(4)));
        // Channel 9 does not exist on the actuator, which has only channel 1, and is reported the
        // same way.
        api.createLink(AP, BUTTON, ACTUATOR, 1, 9, 5);
        assertEquals(asList("INVALID_CHANNEL"), types(answerTo(5)));
        // A refused link leaves no partner behind and sends no persistence command.
        assertTrue(button.getChannel(1).getLinkPartners().isEmpty() && persistence.isEmpty());
    }

    @Test
    public void pendingConfigurationIsDeliveredWhenTheDeviceIsReached() throws Exception {
        // ON_TIME has the default 0, so 5 is a change; the button never listens, so it stays
        // pending.
        api.setConfig(AP, BUTTON, 1, Collections.<String, Object>singletonMap("ON_TIME", 5), 6);
        assertEquals(asList(PENDING, "RECEIVED_STATUS_DATA", "TRANSMISSION_PENDING"), types(answerTo(6)));
        assertTrue(button.isDeviceConfigPending());
        // The device is saved first, then the pending value is stored under its own command.
        assertEquals(asList("PERSISTENCE_COMMAND_SAVE_DEVICE " + BUTTON,
                "PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION " + BUTTON), persisted(2));

        // Reaching the device makes the backend load the pending configuration it stored earlier.
        new DeviceSubcommandHandler(vertx).handleDeviceReached(accessPoint, button);
        assertEquals(asList("PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION " + BUTTON), persisted(1));
        // the stand-in holds no pending values: nothing to send, the delivery is acknowledged
        JsonObject ack = answerTo(-2).get(0);
        assertEquals("RESPONSE_ACK", ack.getString("notificationType"));
        assertEquals("pending", ack.getString("callerID"));
    }

    @Test
    public void restoreWithNothingToSendIsAcknowledged() throws Exception {
        // Request 11 restores channel 1 of the button.
        api.restoreConfig(AP, BUTTON, 1, 11);
        assertEquals(asList("RESPONSE_ACK"), types(answerTo(11)));
        // The restore loads the stored configuration and saves it back. The empty reply leaves
        // nothing to transmit, so the answer is a plain ACK and nothing is marked pending.
        assertEquals(asList("PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION " + BUTTON,
                "PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION " + BUTTON), persisted(2));
        assertTrue(!button.isAnyConfigurationTransmissionPending());
    }

    @Test
    public void unknownDeviceWrongAccessPointAndBadParametersAreReported() throws Exception {
        // The ID ending in FF was never registered in the devices map.
        api.getConfig(AP, "3014F711A0000000000000FF", 1, 7);
        assertEquals(asList("DEVICE_NOT_FOUND"), types(answerTo(7)));
        // The button exists, but it belongs to AP, not to this second access point ID.
        api.getConfig("3014F711A000000000000002", BUTTON, 1, 8);
        assertEquals(asList("WRONG_ACCESS_POINT"), types(answerTo(8)));
        // NO_SUCH is not among the channel's parameters; only ON_TIME is.
        api.setConfig(AP, ACTUATOR, 1, Collections.<String, Object>singletonMap("NO_SUCH", 1), 9);
        assertEquals(asList("PARAMETER_NOT_FOUND"), types(answerTo(9)));
        // The string "long" cannot be converted to the numeric ON_TIME value.
        api.setConfig(AP, ACTUATOR, 1, Collections.<String, Object>singletonMap("ON_TIME", "long"), 10);
        assertEquals(asList("CONVERSION_ERROR"), types(answerTo(10)));
        // None of these four rejected requests touches persistence or leaves anything pending.
        assertTrue(persistence.isEmpty() && !actuator.isAnyConfigurationTransmissionPending());
    }

    /**
     * A device of the access point with one link channel (index 1, link type SWITCH) and the
     * configuration parameter ON_TIME (default 0).
     */
    private ShareableHMIPDevice device(String id, String address, ListenerMode mode, LinkRole role) {
        // The role name serves as the channel type name, which lets two RECEIVER channels be told
        // apart from a SENDER only by role.
        ChannelTypeDescription channel = new ChannelTypeDescription(role.name(), role,
                asList(new LinkType("SWITCH")), new ConfigurationDescription(asList(new ConfigurationParameter("ON_TIME", 0))),
                new ConfigurationDescription(Collections.<ConfigurationParameter>emptyList()));
        HMIPDeviceDescription description = new HMIPDeviceDescription(role.name(), asList(new ChannelDescription(1, channel)));
        ShareableHMIPDevice device = new ShareableHMIPDevice(id, description, address, 0, 0, (byte) 0, mode,
                new DeviceType(1, 1, 0, description));
        device.setAccessPoint(accessPoint);
        // The device is registered in the devices map and on the access point, where the backend
        // looks up devices by ID.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(id, device);
        accessPoint.addDevice(device);
        return device;
    }

    private static void assertPartner(ShareableHMIPDevice device, String partnerID, LinkState state) {
        List<LinkPartner> partners = device.getChannel(1).getLinkPartners();
        assertEquals(1, partners.size());
        assertEquals(partnerID, partners.get(0).getLinkPartnerID());
        assertEquals(state, partners.get(0).getState());
    }

    /**
     * @return the notifications up to the one that answers the request
     */
    private List<JsonObject> answerTo(int requestID) throws InterruptedException {
        List<JsonObject> received = new ArrayList<>();
        JsonObject notification;
        // Notifications for other request IDs are collected along the way and returned with the
        // answer, in order.
        do {
            notification = notifications.poll(5, TimeUnit.SECONDS);
            // A 5-second timeout per notification fails the test instead of letting it hang when
            // an answer never comes.
            assertNotNull("answer to request " + requestID, notification);
            received.add(notification);
        } while (notification.getInteger("requestID") != requestID);
        return received;
    }

    private static String last(List<JsonObject> notifications) {
        return notifications.get(notifications.size() - 1).getString("notificationType");
    }

    private static List<String> types(List<JsonObject> notifications) {
        List<String> types = new ArrayList<>();
        for (JsonObject notification : notifications) {
            types.add(notification.getString("notificationType"));
        }
        return types;
    }

    private List<String> persisted(int count) throws InterruptedException {
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            JsonObject command = persistence.poll(5, TimeUnit.SECONDS);
            assertNotNull("persistence command", command);
            // Commands are reduced to "commandType deviceID" so the order of both can be compared
            // in one list.
            commands.add(command.getString("commandType") + " " + command.getString("deviceID"));
        }
        return commands;
    }
}
