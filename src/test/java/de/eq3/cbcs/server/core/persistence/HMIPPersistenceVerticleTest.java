/*
 * Checks the persistence verticle through its event-bus address. The verticle is deployed on a
 * Vert.x whose config points the persistence directory into a temporary folder. Tests fill the
 * shared access-point and device maps the way the backend does, then send persistence commands as
 * JSON requests and wait for each reply in turn. One test tears Vert.x down and deploys again on a
 * new instance, so the shared maps start empty and any state seen afterwards must have been loaded
 * from the directory. The other tests cover the access point existence check and how pending
 * configuration is merged or replaced.
 */
package de.eq3.cbcs.server.core.persistence;

import static de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The persistence verticle through "persistence.hmip": stored data survives a redeploy on a fresh
 * Vert.x; CHECK_ACCESS_POINT_EXIST; the pending-configuration rules.
 */
public class HMIPPersistenceVerticleTest {

    private static final String AP_ID = "3014F711A0000000000000AB";
    private static final String DEVICE_ID = "3014F711A0000000000000D1";
    private static final String SENDER_ID = "3014F711A0000000000000D2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Vertx vertx;

    @Before
    public void setUp() throws Exception {
        File conf = folder.newFile("crRFD.conf");
        // The data directory lies under the per-test temporary folder, so every test starts with
        // empty storage.
        Files.write(conf.toPath(), Arrays.asList("Persistence.Directory=" + folder.getRoot() + "/data"));
        ServiceProperties.init(conf.getPath());
        deploy();
    }

    private void deploy() throws Exception {
        // Each deploy creates a new Vert.x, whose shared local maps start empty.
        vertx = Vertx.vertx();
        await(f -> vertx.deployVerticle(new HMIPPersistenceVerticle(), r -> f.complete(null)));
    }

    @After
    public void tearDown() throws Exception {
        await(f -> vertx.close(r -> f.complete(null)));
    }

    private interface Action {
        void start(CompletableFuture<JsonObject> done);
    }

    /**
     * action completes the future from a Vert.x callback; the test thread waits up to 10 seconds
     * for it.
     */
    private static JsonObject await(Action action) throws Exception {
        CompletableFuture<JsonObject> done = new CompletableFuture<>();
        action.start(done);
        return done.get(10, TimeUnit.SECONDS);
    }

    private JsonObject request(JsonObject command) throws Exception {
        // A failed reply completes with null instead of an exception, so callers see a null body.
        return await(f -> vertx.eventBus().<JsonObject>send("persistence.hmip", command,
                r -> f.complete(r.succeeded() ? r.result().body() : null)));
    }

    private JsonObject channel(PersistenceCommandType type, int channel, String name, Object value) {
        // A null name sends an empty value map, which the LOAD commands use.
        return new PersistenceDeviceChannelValuesCommandDTO(type, DEVICE_ID, channel, name == null
                ? Collections.<String, Object>emptyMap() : Collections.singletonMap(name, value)).toJson();
    }

    private JsonObject accessPoint(PersistenceCommandType type, String id) {
        return new PersistenceAccessPointCommandDTO(type, id).toJson();
    }

    /** Puts an access point with a mains actuator into the shared maps, as the backend does. */
    private ShareableHMIPDevice addActuator() {
        // This lookup needs the device types the verticle loads on deployment; key (1, 2) must be
        // present, or get returns null and the call fails.
        DeviceType actuator = vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap(
                "devicedescriptions.hmip.devicetypes").get(new DeviceTypeMapKey(1, 2)).getDeviceTypeByVersion(0);
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP_ID);
        accessPoint.setAddress("B000AB");
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP_ID, accessPoint);
        // The device listens all the time, which gives it the cyclic interval checked after the
        // redeploy.
        ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE_ID, actuator.getDeviceDescription(), "A1B2C3", 0,
                5, (byte) 0, ListenerMode.ALWAYS, actuator);
        device.setAccessPoint(accessPoint);
        // The device only goes into the devices map; the access point's own device list is not
        // filled here.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(DEVICE_ID, device);
        return device;
    }

    @Test
    public void storedDataIsLoadedAfterRedeploy() throws Exception {
        ShareableHMIPDevice device = addActuator();
        // Each request waits for its reply before the next, so the commands reach storage in this
        // order.
        request(accessPoint(PERSISTENCE_COMMAND_ADD_ACESS_POINT, AP_ID));
        LinkPartner partner = new LinkPartner(SENDER_ID, 1, "A1B2C4");
        device.getChannel(1).addLinkPartner(partner);
        // The partner is put on the model first, so the link command has a partner on channel 1 to
        // store.
        request(new PersistenceDeviceLinkCommandDTO(PERSISTENCE_COMMAND_ADD_DEVICE_LINK, DEVICE_ID, 1, SENDER_ID, 1)
                .toJson());
        request(channel(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, 0, "CYCLIC_INTERVAL", 300));

        // Closing Vert.x and deploying again on a new instance forces everything below to come
        // from storage.
        tearDown();
        deploy();

        ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
                .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP_ID);
        assertEquals("B000AB", accessPoint.getAddress());
        ShareableHMIPDevice read = vertx.sharedData()
                .<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(DEVICE_ID);
        // After loading, the access point finds the device by its address A1B2C3, even though
        // addActuator never added it there.
        assertSame(read, accessPoint.getDevice("A1B2C3"));
        assertSame(accessPoint, read.getAccessPoint());
        assertEquals(Arrays.asList(partner), read.getChannel(1).getLinkPartners());
        // the stored channel-0 configuration, not the default of 600 s, sets the cyclic timeout
        assertEquals(300 * 2000L, read.getCyclicTimeoutInterval());
        // The stored configuration of channel 0 also comes back unchanged through a load request.
        assertEquals(new JsonObject().put("CYCLIC_INTERVAL", 300),
                request(channel(PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION, 0, null, null)));
    }

    @Test
    public void accessPointIsRefusedWhenStoredButNotLoaded() throws Exception {
        addActuator();
        // SAVE writes the access point to storage; it is also still in the shared map at this
        // point.
        request(accessPoint(PERSISTENCE_COMMAND_SAVE_ACESS_POINT, AP_ID));
        assertTrue(request(accessPoint(PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, AP_ID)).getBoolean("inclusion.accepted"));
        // An ID that was never stored is accepted as well.
        assertTrue(request(accessPoint(PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, "3014F711A0000000000000EF"))
                .getBoolean("inclusion.accepted"));
        // Once the access point is gone from the shared map but still in storage, the check
        // refuses it.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").remove(AP_ID);
        assertFalse(request(accessPoint(PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, AP_ID)).getBoolean("inclusion.accepted"));
    }

    @Test
    public void pendingConfigurationMergesOrReplaces() throws Exception {
        addActuator();
        // The stored configuration holds CYCLIC_INTERVAL 600 before any pending value is saved.
        request(channel(PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, 0, "CYCLIC_INTERVAL", 600));
        request(channel(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, 0, "LOCAL_RESET_DISABLE", true));
        // A pending 600.0 equals the stored 600, so the save that follows merges it away instead
        // of keeping it.
        request(channel(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, 0, "CYCLIC_INTERVAL", 600.0));
        JsonObject load = channel(PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, 0, null, null);
        // merged, and the value equal to the stored configuration (600 as 600.0) dropped
        assertEquals(new JsonObject().put("LOCAL_RESET_DISABLE", true), request(load));

        // This save replaces the pending map as a whole and keeps a value even when it equals the
        // stored one.
        request(channel(PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION, 0,
                "CYCLIC_INTERVAL", 600));
        // After the replacing save only CYCLIC_INTERVAL 600 is pending; LOCAL_RESET_DISABLE from
        // the merge is gone.
        assertEquals(new JsonObject().put("CYCLIC_INTERVAL", 600), request(load));
    }
}
