/*
 * Checks that the project's Kryo serializers write and read an access point and a device without
 * losing state. Each test registers one serializer on a fresh Kryo and pushes the object through
 * roundTrip, which writes it to memory and reads it back. The device serializer is built over the
 * shared device-type and access-point maps. Reading therefore resolves those references to the
 * instances already held in the maps, which the assertSame checks confirm. The device test also
 * carries inclusion metadata, a pending link partner and the config-pending flag across the round
 * trip.
 */
package de.eq3.cbcs.persistence.kryo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

/**
 * Kryo round trips of an access point and of a device through the project's serializers.
 */
public class KryoSerializerTest {

    private static final String AP_ID = "3014F711A0000000000000AB";

    /**
     * A new Vert.x per test keeps the shared local maps filled by one test out of the next.
     */
    private Vertx vertx;

    @Before
    public void setUp() {
        vertx = Vertx.vertx();
    }

    @After
    public void tearDown() {
        // close is not awaited, so tearDown may return before Vert.x has fully stopped.
        vertx.close();
    }

    /**
     * Writes the object with the registered serializer and reads it back as the given type from a
     * copy of the written bytes.
     */
    private static <T> T roundTrip(Kryo kryo, T object, Class<T> type) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output output = new Output(bytes);
        kryo.writeObject(output, object);
        // Closing the Output flushes its buffer into the stream; without it, toByteArray could
        // miss the buffered bytes.
        output.close();
        return kryo.readObject(new Input(bytes.toByteArray()), type);
    }

    @Test
    public void accessPointRoundTrip() {
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP_ID);
        accessPoint.setAddress("B000AB");
        accessPoint.setFirstConnectTimestamp(1500000000000L);
        accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
        accessPoint.setSecurityCounterOffset(123456789L);

        Kryo kryo = new Kryo();
        // The access point serializer gets the Vert.x instance, which the ShareableHMIPAccessPoint
        // constructor also takes.
        kryo.register(ShareableHMIPAccessPoint.class, new HMIPAccessPointSerializer(vertx));
        ShareableHMIPAccessPoint read = roundTrip(kryo, accessPoint, ShareableHMIPAccessPoint.class);

        assertEquals(AP_ID, read.getID());
        assertEquals("B000AB", read.getAddress());
        assertEquals(1500000000000L, read.getFirstConnectTimestamp());
        assertEquals(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED, read.getNwkExchangeState());
        // The timestamp and counter offset are large longs, so the round trip has to keep all 64
        // bits.
        assertEquals(123456789L, read.getSecurityCounterOffset());
    }

    @Test
    public void deviceWithLinkPartnerRoundTrip() {
        LinkType switchLink = new LinkType("SWITCH");
        ConfigurationDescription noParameters = new ConfigurationDescription(
                Collections.<ConfigurationParameter>emptyList());
        ChannelTypeDescription maintenance = new ChannelTypeDescription("MAINTENANCE", LinkRole.RECEIVER,
                Collections.<LinkType>emptyList(), noParameters, noParameters);
        ChannelTypeDescription key = new ChannelTypeDescription("KEY", LinkRole.SENDER, Arrays.asList(switchLink),
                noParameters, noParameters);
        HMIPDeviceDescription description = new HMIPDeviceDescription("SENDER-2", Arrays.asList(
                new ChannelDescription(0, maintenance), new ChannelDescription(1, key)));
        // This single DeviceType instance is the one placed in the shared map below and later
        // matched with assertSame.
        DeviceType deviceType = new DeviceType(262, 1, 0, description);

        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData()
                .getLocalMap("devicedescriptions.hmip.devicetypes");
        // The type list is stored under DeviceTypeMapKey(1, 262) before serializing, so the
        // serializer can find the same DeviceType again when reading.
        deviceTypes.put(new DeviceTypeMapKey(1, 262), new ShareableDeviceTypeList(Arrays.asList(deviceType)));
        LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP_ID);
        // The access point is registered under its ID for the same reason: reading returns this
        // instance, not a copy.
        accessPoints.put(AP_ID, accessPoint);

        // Listener mode NONE and a firmware value of 0x010203 are checked again after reading.
        ShareableHMIPDevice device = new ShareableHMIPDevice("3014F711A0000000000000D1", description, "A1B2C3",
                0x010203, 77, (byte) 5, ListenerMode.NONE, deviceType);
        device.setAccessPoint(accessPoint);
        byte[] localKey = new byte[16];
        Arrays.fill(localKey, (byte) 0x5A);
        // A 16-byte local key filled with 0x5A lets the array comparison catch any byte that is
        // lost or reordered.
        device.setInclusionMetaData(new InclusionMetadata(device.getID(), InclusionKeyMode.LOCAL_KEY, localKey));
        LinkPartner partner = new LinkPartner("3014F711A0000000000000D2", 3, "A1B2C4");
        partner.setState(LinkState.TO_BE_ADDED);
        device.getChannel(1).addLinkPartner(partner);
        // The partner's TO_BE_ADDED state makes a link configuration pending, which
        // isAnyConfigurationTransmissionPending has to report after reading.
        device.updateLinkConfigPending();

        Kryo kryo = new Kryo();
        // The serializer takes the two shared maps, so it can turn the stored IDs back into
        // objects.
        kryo.register(ShareableHMIPDevice.class, new HMIPDeviceSerializer(deviceTypes, accessPoints));
        ShareableHMIPDevice read = roundTrip(kryo, device, ShareableHMIPDevice.class);

        assertEquals("3014F711A0000000000000D1", read.getID());
        assertEquals("A1B2C3", read.getAddress());
        // assertSame rather than assertEquals proves the access point is looked up in the map, not
        // rebuilt.
        assertSame(accessPoint, read.getAccessPoint());
        assertSame(deviceType, read.getDeviceType());
        assertEquals(0x010203, read.getFirmwareVersion());
        assertEquals(ListenerMode.NONE, read.getListenerMode());
        assertEquals(InclusionKeyMode.LOCAL_KEY, read.getInclusionMetaData().getKeyMode());
        assertArrayEquals(localKey, read.getInclusionMetaData().getInclusionKey());
        assertTrue(read.isAnyConfigurationTransmissionPending());
        // Channel 0 had no partners and must come back with an empty list; only channel 1 carries
        // the partner.
        assertEquals(0, read.getChannel(0).getLinkPartners().size());
        assertEquals(Arrays.asList(partner), read.getChannel(1).getLinkPartners());
        LinkPartner readPartner = read.getChannel(1).getLinkPartners().get(0);
        // The partner's link state and address survive the round trip along with its identity.
        assertEquals(LinkState.TO_BE_ADDED, readPartner.getState());
        assertEquals("A1B2C4", readPartner.getAddress());
    }
}
