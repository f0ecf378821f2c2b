/*
 * Drives over-the-air commands end to end. A radio-module process emulates devices and keeps their
 * state in radio.properties and radio.properties.devices.json, while the server is started through
 * the inherited startServer and commanded through EventBusLowLevelAPI. Each step sends a call
 * tagged with a fresh request number, then blocks in await(String) for the notification carrying
 * that number, so the steps run strictly in order. Results are checked on those notifications and,
 * through deviceState and moduleLinkPartners, in the files the module process writes. A test can
 * stop and restart the server, and api is rebuilt on each start.
 */
package de.eq3.cbcs.server.core.vertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.local.base.internal.RadioModuleTestBase;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.shell.DeviceDeleteMode;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI.KeyType;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Over-the-air commands through the program (backend, radio-out worker, local adapter) and the
 * radio-module stand-in with its emulated devices on a socat pseudo terminal.
 */
public class OverTheAirTest extends RadioModuleTestBase {

    /**
     * SGTINs and local keys of the module and its emulated devices. The module process is launched
     * with MODULE, and every API call names the access point by it.
     */
    private static final String MODULE = "3014F711A0001F5A49000009";
    private static final String SENDER = "3014F711A0000000000000B1";
    private static final String SENDER_KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String ACTUATOR = "3014F711A0000000000000A2";
    private static final String ACTUATOR_KEY = "FFEEDDCCBBAA99887766554433221100";
    private static final String WIRED = "3014F711A0000000000000C4";

    /**
     * Recreated by each startServer call, so after a restart the calls go through a new API
     * object.
     */
    private EventBusLowLevelAPI api;
    /**
     * Request counter: each command is sent with ++request, and await(String) matches
     * notifications against the current value, so a reply to an earlier request is never taken for
     * the current one.
     */
    private int request;

    @Before
    public void startRadio() throws Exception {
        File ptyModule = startPty();
        // The module process gets the pty, its SGTIN and the path of its state file. The two -D
        // settings are read by that process.
        java(folder.newFile("radio.log"), "-Dstub.device.period=1000", "-Dstub.device.awake=700",
                "de.eq3.stubs.radio.RadioModuleStub", ptyModule.getPath(), MODULE,
                new File(folder.getRoot(), "radio.properties").getPath());
        // Waiting for the devices file means every test starts with the module's device state on
        // disk, which deviceState reads.
        await(() -> new File(folder.getRoot(), "radio.properties.devices.json").isFile(), "radio module");
    }

    @Test
    public void inclusionValuesConfigurationAndLinks() throws Exception {
        startServer();
        // inclusion with the local keys: the devices join with their type and are stored
        api.enableInclusionMode(MODULE, ACTUATOR, ++request, ByteArrayUtils.getBytes(ACTUATOR_KEY), KeyType.LOCALKEY);
        // DEVICE_INCLUDED lists the devices that joined; the first entry is the actuator just
        // included.
        JsonObject included = await("DEVICE_INCLUDED");
        assertEquals("MAINS-ACTUATOR", included.getJsonArray("devices").getJsonObject(0).getString("deviceType"));
        api.enableInclusionMode(MODULE, SENDER, ++request, ByteArrayUtils.getBytes(SENDER_KEY), KeyType.LOCALKEY);
        await("DEVICE_INCLUDED");

        // values reach the device and come back as status
        api.setValue(MODULE, ACTUATOR, 1, Collections.<String, Object>singletonMap("STATE", true), ++request);
        // setValue is answered with status data from the device, so STATE true shows the value
        // reached it.
        assertEquals(true, await("RECEIVED_STATUS_DATA").getJsonObject("values").getBoolean("STATE"));
        api.askValue(MODULE, ACTUATOR, 2, ++request);
        assertEquals(0.0, await("RECEIVED_STATUS_DATA").getJsonObject("values").getDouble("LEVEL"), 0.001);
        // getValue answers as RESPONSE_VALUES rather than as status data, still with the STATE set
        // above.
        api.getValue(MODULE, ACTUATOR, 1, ++request);
        assertEquals(true, await("RESPONSE_VALUES").getJsonObject("values").getBoolean("STATE"));

        // configuration: written to the device, read back from it
        api.setConfig(MODULE, ACTUATOR, 1, Collections.<String, Object>singletonMap("POWERUP_STATE", true), ++request);
        await("RESPONSE_ACK");
        api.getConfig(MODULE, ACTUATOR, 1, ++request);
        assertEquals(true, await("RESPONSE_CONFIGURATION").getJsonObject("values").getBoolean("POWERUP_STATE"));
        // Once the configuration has been read back from the device, the shared device entry must
        // no longer mark it as pending.
        assertFalse(vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices")
                .get(ACTUATOR).isDeviceConfigPending());
        api.askConfig(MODULE, ACTUATOR, 1, ++request);
        assertEquals(true, await("RESPONSE_CONFIGURATION").getJsonObject("values").getBoolean("POWERUP_STATE"));

        // a link: the actuator gets it at once, the sleeping sender when it next sends; its key
        // press then switches the actuator
        api.createLink(MODULE, SENDER, ACTUATOR, 1, 1, ++request);
        await("RESPONSE_ACK");
        // The sender's links are checked in the devices file. A channel without links has no "1"
        // key, hence the empty default array, and the poll goes on until the sleeping sender has
        // taken the link.
        await(() -> deviceState(SENDER).getJsonObject("links").getJsonArray("1", new JsonArray()).size() == 1,
                "link on the sleeping sender");
        api.askLinks(MODULE, ACTUATOR, 1, ++request);
        // The actuator's link list for channel 1 must name the sender as its partner.
        assertEquals(SENDER, await("RESPONSE_LINK_LIST").getJsonArray("links").getJsonObject(0).getString("linkPartnerID"));
        api.setLinkConfig(MODULE, ACTUATOR, 1, SENDER, 1, Collections.<String, Object>singletonMap("ON_TIME", 5), ++request);
        await("RESPONSE_ACK");
        api.getLinkConfig(MODULE, ACTUATOR, 1, SENDER, 1, ++request);
        // The cast unboxes getInteger, so assertEquals compares two primitive numbers rather than
        // an int with an Integer.
        assertEquals(5, (int) await("RESPONSE_CONFIGURATION").getJsonObject("values").getInteger("ON_TIME"));
        api.askLinkConfig(MODULE, ACTUATOR, 1, SENDER, 1, ++request);
        assertEquals(5, (int) await("RESPONSE_CONFIGURATION").getJsonObject("values").getInteger("ON_TIME"));
        api.askServiceParameter(MODULE, ACTUATOR, ++request);
        // Only the presence of the RECEIVED parameter is checked, not its value.
        assertTrue(await("RESPONSE_VALUES").getJsonObject("values").containsKey("RECEIVED"));

        // after a restart the devices are known with their state
        stopServer();
        startServer();
        api.getAllDevices(MODULE, ++request);
        // Two devices: the actuator and the sender included before the restart.
        assertEquals(2, await("RESPONSE_DEVICE_LIST").getJsonArray("devices").size());
        api.getConfig(MODULE, ACTUATOR, 1, ++request);
        assertEquals(true, await("RESPONSE_CONFIGURATION").getJsonObject("values").getBoolean("POWERUP_STATE"));
    }

    @Test
    public void firmwareRadioModuleAndExclusion() throws Exception {
        startServer();
        api.enableInclusionMode(MODULE, ACTUATOR, ++request, ByteArrayUtils.getBytes(ACTUATOR_KEY), KeyType.LOCALKEY);
        await("DEVICE_INCLUDED");

        // firmware 1.1.0 for type 2 of manufacturer 1: 3 version bytes, then the image
        byte[] firmware = new byte[300];
        // Bytes 0 to 2 are 1, 1 and 0, which read as 0x010100, the version the emulated actuator
        // must report after the update.
        firmware[0] = 1;
        firmware[1] = 1;
        // The name 2_1.bin matches loadFirmware(2, 1), and the file lies in the Firmware.Directory
        // that startServer passes in.
        Files.write(new File(folder.getRoot(), "2_1.bin").toPath(), firmware);
        api.loadFirmware(2, 1);
        // No notification is awaited for loadFirmware, so a fixed pause comes before the update
        // that uses the image.
        Thread.sleep(200);
        api.update(MODULE, ACTUATOR, ++request);
        await("RESPONSE_ACK");
        // The version is read from the module's devices file, so it shows that the device itself
        // changed.
        assertEquals(0x010100, (int) deviceState(ACTUATOR).getInteger("firmware"));
        api.updateCancel(MODULE, ACTUATOR, ++request);
        // The update has already completed at this point, and the cancel is answered with
        // RESPONSE_NAK.
        await("RESPONSE_NAK");

        // the radio module's link partners: reset, then readded
        api.resetAccessPointCoprocessor(MODULE, ++request);
        await("RESPONSE_ACK");
        // moduleLinkPartners is null until the module writes the property, and null fails this
        // check, so the poll keeps going.
        await(() -> "".equals(moduleLinkPartners()), "no link partners in the module");
        api.readdLinkPartnerAccessPointCoprocessor(MODULE, ++request);
        await("RESPONSE_ACK");
        // After the readd, the module's link-partner list is non-empty again and holds the
        // included actuator.
        await(() -> "100001".equals(moduleLinkPartners()), "the actuator readded to the module");

        // delete: the device is excluded, leaves the object model and the module
        api.deleteDevice(MODULE, ACTUATOR, DeviceDeleteMode.Normal, ++request);
        await("RESPONSE_ACK");
        // Exclusion is checked on the module side: the actuator's address goes back to "000000"
        // and the module lists no link partners.
        await(() -> "000000".equals(deviceState(ACTUATOR).getString("address")) && "".equals(moduleLinkPartners()),
                "excluded device");
        // Only the actuator was included in this test, so the shared device map must be empty once
        // it is deleted.
        assertTrue(vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").isEmpty());
    }

    @Test
    public void wiredDevice() throws Exception {
        // the wired actuator is only on the wired bus: it joins and switches through subsystem 0x07
        startServer();
        api.enableInclusionMode(MODULE, WIRED, ++request, ByteArrayUtils.getBytes("0123456789ABCDEF0123456789ABCDEF"),
                KeyType.LOCALKEY);
        assertEquals("WIRED-SWITCH-ACTUATOR",
                await("DEVICE_INCLUDED").getJsonArray("devices").getJsonObject(0).getString("deviceType"));
        api.setValue(MODULE, WIRED, 1, Collections.<String, Object>singletonMap("STATE", true), ++request);
        assertEquals(true, await("RECEIVED_STATUS_DATA").getJsonObject("values").getBoolean("STATE"));
        // Besides the notification, the emulated device's own state for channel 1 must hold the
        // switched value.
        assertEquals(true, deviceState(WIRED).getJsonObject("values").getJsonObject("1").getBoolean("STATE"));
    }

    @Test
    public void wrongKeyUnreachableDeviceAndRefusals() throws Exception {
        startServer();
        // The key here is not ACTUATOR_KEY. The inclusion is refused, and the device keeps the
        // address "000000" that the exclusion test also checks for.
        api.enableInclusionMode(MODULE, ACTUATOR, ++request, new byte[16], KeyType.LOCALKEY);
        await("RESPONSE_NAK");
        assertEquals("000000", deviceState(ACTUATOR).getString("address"));

        // the KeyServer (no URL configured) refuses the master-key inclusion
        api.enableInclusionMode(MODULE, ACTUATOR, ++request, null, KeyType.MASTERKEY);
        await("RESPONSE_NAK");

        // a device the server knows that is not on the air
        DeviceType type = vertx.sharedData()
                .<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicedescriptions.hmip.devicetypes")
                .get(new DeviceTypeMapKey(1, 2)).getDeviceTypeByVersion(0);
        // The device type stored under DeviceTypeMapKey(1, 2), version 0, is reused to build a
        // device that the module does not emulate.
        ShareableHMIPAccessPoint accessPoint = vertx.sharedData()
                .<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(MODULE);
        // Neither this ID nor this address belongs to any emulated device.
        ShareableHMIPDevice ghost = new ShareableHMIPDevice("3014F711A0000000000000FF", type.getDeviceDescription(),
                "1FFFFF", 0, 0, (byte) 0, ListenerMode.ALWAYS, type);
        ghost.setAccessPoint(accessPoint);
        // Both maps get the device, keyed by ID in the shared map and by address in the access
        // point's map, so the request below goes to a device the server knows.
        vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(ghost.getID(), ghost);
        accessPoint.getDeviceMap().put(ghost.getAddress(), ghost);
        api.askValue(MODULE, ghost.getID(), 1, ++request);
        // No emulated device answers, and the request ends in RESPONSE_NAK.
        await("RESPONSE_NAK");
    }

    /**
     * Re-reads the devices file on every call, so awaits that poll through it see the module's
     * latest writes. The file holds a JSON array of device objects, matched here by sgtin. An
     * SGTIN that is not in the file fails the test with an AssertionError.
     */
    private JsonObject deviceState(String sgtin) throws IOException {
        for (Object device : new JsonArray(new String(Files.readAllBytes(
                new File(folder.getRoot(), "radio.properties.devices.json").toPath()), StandardCharsets.UTF_8))) {
            if (sgtin.equals(((JsonObject) device).getString("sgtin"))) {
                return (JsonObject) device;
            }
        }
        throw new AssertionError(sgtin);
    }

    /**
     * Loads radio.properties afresh and returns its linkPartners value, or null when the property
     * is missing.
     */
    private String moduleLinkPartners() throws IOException {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(new File(folder.getRoot(), "radio.properties"))) {
            state.load(in);
        }
        return state.getProperty("linkPartners");
    }

    /**
     * The server gets fixed keys, a 1000 ms transaction response timeout and the test folder as
     * its firmware directory, and HMIPTransactionWorkerVerticle is deployed with it.
     * ACCESS_POINT_CONNECTED is then awaited without a request number.
     */
    private void startServer() throws Exception {
        startServer(Arrays.asList("Network.Key=0F0E0D0C0B0A09080706050403020100",
                "Crrfd.Key=5A3C96E1B2D40F7788A1C3E5F7092B4D", "Transaction.ResponseTimeout=1000",
                "Firmware.Directory=" + folder.getRoot()), HMIPTransactionWorkerVerticle.class.getName());
        api = new EventBusLowLevelAPI(vertx);
        await("ACCESS_POINT_CONNECTED");
    }

    /** Waits for a notification of this type (for the last request, or unasked). */
    private JsonObject await(String type) throws InterruptedException {
        // One 10-second deadline covers the whole wait, and each poll gets only the time that is
        // left. Once that time is used up, poll no longer waits, so the loop ends as soon as the
        // queue is empty.
        long deadline = System.currentTimeMillis() + 10000;
        for (JsonObject notification; (notification = notifications.poll(deadline - System.currentTimeMillis(),
                TimeUnit.MILLISECONDS)) != null;) {
            // && binds tighter than ||. A notification matches when its type fits and its
            // requestID equals the current request (a missing requestID counts as -1), or, for
            // ACCESS_POINT_CONNECTED only, on its type alone. Every other notification is taken
            // off the queue and dropped.
            if (type.equals(notification.getString("notificationType"))
                    && notification.getInteger("requestID", -1) == request || type.equals("ACCESS_POINT_CONNECTED")
                            && type.equals(notification.getString("notificationType"))) {
                return notification;
            }
        }
        throw new AssertionError("no " + type + " for request " + request);
    }
}
