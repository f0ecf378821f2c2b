/*
 * Keeps the local server's device state on disk and in the shared maps that the other verticles
 * read. start builds the folders, loads the device descriptions and the stored files into those
 * maps, and registers the command handler. Each command changes a PersistentDevice record in
 * memory and writes the whole record again. Every kryo read and write goes through the single Kryo
 * instance and its two serializers, so all file access stays on this verticle's context.
 */
package de.eq3.cbcs.server.core.persistence;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.persistence.kryo.HMIPAccessPointSerializer;
import de.eq3.cbcs.persistence.kryo.HMIPDeviceSerializer;
import de.eq3.cbcs.persistence.kryo.VersionendPersistentDevice;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The persistence of the local server. At start it puts the device descriptions into the shared
 * map "devicedescriptions.hmip.devicetypes", loads the stored access points into
 * "devicemanagement.hmip.accesspoints" and the stored devices into "devicemanagement.hmip.devices"
 * and their access point's device map, then fulfils "persistent.data.loaded". It then handles the
 * {@link PersistenceCommandType} commands on "persistence.hmip" (see there for what each stores
 * and replies).
 * <p>
 * Storage: the folder of the setting "Persistence.Directory" holds one kryo file per access point
 * (accesspoints/ID.kryo), per access point network-key backup (networkkeys/ID.kryo, the JSON text)
 * and per device (devices/ID.kryo, a {@link VersionendPersistentDevice}). Files are written to a
 * temporary file and renamed.
 */
public class HMIPPersistenceVerticle extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPPersistenceVerticle.class);

    /** Skips the temporary files of an interrupted write. */
    private static final FilenameFilter KRYO_FILES = (folder, name) -> name.endsWith(".kryo");

    /**
     * One record per device ID, loaded at start or created on first use by record(); it is the
     * in-memory copy of each device file, and every write of a device stores the full record.
     */
    private final Map<String, VersionendPersistentDevice> records = new HashMap<>();
    private Kryo kryo;
    private File accessPointFolder;
    private File networkKeyFolder;
    private File deviceFolder;
    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
    private LocalMap<String, ShareableHMIPDevice> devices;

    @Override
    public void start() throws Exception {
        // A relative path such as the default "data/persistence" is resolved against the process's
        // working directory.
        File folder = new File(ServiceProperties.get("Persistence.Directory", "data/persistence"));
        accessPointFolder = folder(folder, "accesspoints");
        networkKeyFolder = folder(folder, "networkkeys");
        deviceFolder = folder(folder, "devices");

        // The descriptions must be in the shared map before the device serializer is registered
        // below, since that serializer gets this map. A failing load throws out of start, so the
        // verticle does not deploy.
        LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData()
                .getLocalMap("devicedescriptions.hmip.devicetypes");
        for (Map.Entry<DeviceTypeMapKey, ShareableDeviceTypeList> entry : DeviceDescriptionLoader.load().entrySet()) {
            deviceTypes.put(entry.getKey(), entry.getValue());
        }
        accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");

        // Kryo is not thread-safe: this instance serves only this verticle's context.
        kryo = new Kryo();
        // The device serializer also gets the access point map, which is why loadStoredData reads
        // all access points before any device.
        kryo.register(ShareableHMIPAccessPoint.class, new HMIPAccessPointSerializer(vertx));
        kryo.register(ShareableHMIPDevice.class, new HMIPDeviceSerializer(deviceTypes, accessPoints));

        // Handlers of a standard verticle run one at a time on its context, so no command is
        // handled until start, and with it loadStoredData, has returned.
        vertx.eventBus().<JsonObject>consumer("persistence.hmip", this::handleCommand);
        loadStoredData(folder);
    }

    /**
     * Loads the access points first, since the device reader looks up each device's access point.
     */
    @EnsuresCondition("persistent.data.loaded")
    private void loadStoredData(File folder) {
        // folder() has made sure each folder exists, so listFiles does not return null here; a
        // file that cannot be read yields null from read() and is skipped.
        for (File file : accessPointFolder.listFiles(KRYO_FILES)) {
            ShareableHMIPAccessPoint accessPoint = (ShareableHMIPAccessPoint) read(file);
            if (accessPoint != null) {
                accessPoints.put(accessPoint.getID(), accessPoint);
            }
        }
        for (File file : deviceFolder.listFiles(KRYO_FILES)) {
            VersionendPersistentDevice record = (VersionendPersistentDevice) read(file);
            // A device without a file record is neither put in the maps nor attached to an access
            // point.
            if (record == null || record.getDevice() == null) {
                logger.error("Persistence: device file {} holds no device, skipped", file);
                continue;
            }
            ShareableHMIPDevice device = record.getDevice();
            // The same device object goes into the record, the shared device map and the access
            // point's device map, so later changes to the live device reach the next write.
            records.put(device.getID(), record);
            devices.put(device.getID(), device);
            // The instanceof test is also false when the device has no access point. The channel-0
            // entry of the stored configuration goes along with the device, as an empty JSON
            // object when there is none.
            if (device.getAccessPoint() instanceof ShareableHMIPAccessPoint) {
                ((ShareableHMIPAccessPoint) device.getAccessPoint()).addExistingDevice(device,
                        json(record.getConfiguration().get(0)));
            }
        }
        logger.info("Persistence: loaded {} access points and {} devices from {}", accessPoints.size(), records.size(),
                folder);
        // Other verticles that wait on this condition start only after all files have been read.
        Condition.fulfilled(this);
    }

    /**
     * Every command ends in exactly one answer: the reply object, which stays empty for the
     * commands that only store, or a failure with code 1 when an IOException or RuntimeException
     * escapes.
     */
    private void handleCommand(Message<JsonObject> message) {
        JsonObject command = message.body();
        String accessPointID = command.getString("accessPointID");
        String deviceID = command.getString("deviceID");
        int channelIndex = command.getInteger("channelIndex", 0);
        // The link key is built for every command, used or not. For example, channel 1 with
        // partner "ABC" on channel 2 gives "1:ABC:2"; a missing partner ID becomes "null" in the
        // key.
        String linkKey = PersistentDevice.linkKey(channelIndex, command.getString("linkPartnerID"),
                command.getInteger("linkPartnerChannelIndex", 0));
        JsonObject values = command.getJsonObject("values", new JsonObject());
        JsonObject reply = new JsonObject();
        VersionendPersistentDevice record;
        try {
            // An unknown or missing command type throws here and becomes the failure answer.
            PersistenceCommandType type = PersistenceCommandType.valueOf(command.getString("commandType"));
            logger.debug("Persistence: {} {}", type, accessPointID != null ? accessPointID : deviceID);
            switch (type) {
            case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
                // Inclusion is refused only when a file exists for the ID but the access point is
                // not in memory; an ID that is loaded, or has no file, is accepted.
                reply.put("inclusion.accepted", accessPoints.get(accessPointID) != null || !file(accessPointFolder, accessPointID).isFile());
                break;
            case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
            // Adding and saving both write the access point already in the shared map, and both
            // fail for an ID that is not there.
            case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
                ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointID);
                if (accessPoint == null) {
                    throw new IllegalArgumentException("unknown access point " + accessPointID);
                }
                write(file(accessPointFolder, accessPointID), accessPoint);
                break;
            case PERSISTENCE_COMMAND_LOAD_ACESS_POINT:
                File accessPointFile = file(accessPointFolder, accessPointID);
                // Loads only an access point that has a file and is not in memory yet, so a loaded
                // access point is never replaced; the reply stays empty either way.
                if (accessPoints.get(accessPointID) == null && accessPointFile.isFile()) {
                    ShareableHMIPAccessPoint loaded = (ShareableHMIPAccessPoint) read(accessPointFile);
                    if (loaded != null) {
                        accessPoints.put(loaded.getID(), loaded);
                    }
                }
                break;
            case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
                // deleteIfExists makes deleting an unknown ID a no-op for the files; the
                // network-key backup goes together with the access point.
                Files.deleteIfExists(file(accessPointFolder, accessPointID).toPath());
                Files.deleteIfExists(file(networkKeyFolder, accessPointID).toPath());
                accessPoints.remove(accessPointID);
                break;
            case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
                // The key data is stored as its encoded JSON text, which the load command below
                // parses back into the reply.
                write(file(networkKeyFolder, accessPointID), command.getJsonObject("data").encode());
                break;
            case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
                File keyFile = file(networkKeyFolder, accessPointID);
                if (keyFile.isFile()) {
                    reply = new JsonObject((String) read(keyFile));
                }
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE:
                // record() attaches the live device first, so the file gets the device's current
                // state.
                store(record(deviceID));
                break;
            case PERSISTENCE_COMMAND_DELETE_DEVICE:
                // The record is dropped before the file. The device comes from the live map or,
                // when only stored, from the record, so that the access point's device map is
                // cleaned in both cases.
                record = records.remove(deviceID);
                Files.deleteIfExists(file(deviceFolder, deviceID).toPath());
                ShareableHMIPDevice device = devices.remove(deviceID);
                if (device == null && record != null) {
                    device = record.getDevice();
                }
                if (device != null && device.getAccessPoint() instanceof HMIPAccessPoint) {
                    ((HMIPAccessPoint) device.getAccessPoint()).getDeviceMap().remove(device.getAddress(), device);
                }
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION:
                record = record(deviceID);
                // Merges: sent parameters overwrite stored ones, and parameters not sent stay as
                // they were.
                entry(record.getConfiguration(), channelIndex).putAll(values.getMap());
                store(record);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION:
                record = record(deviceID);
                // Replaces the channel's pending map with a copy of the sent values and does not
                // compare them with the stored configuration.
                record.getPendingConfiguration().put(channelIndex, new HashMap<>(values.getMap()));
                store(record);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION:
                record = record(deviceID);
                Map<String, Object> pending = entry(record.getPendingConfiguration(), channelIndex);
                pending.putAll(values.getMap());
                // Example: stored {A: 1}, pending {}, sent {A: 1.0, B: 2} gives pending {B: 2},
                // since A equals the stored value.
                dropStored(pending, entry(record.getConfiguration(), channelIndex));
                store(record);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION:
                record = records.get(deviceID);
                // A missing record or channel gives an empty JSON object, not an error.
                reply = json(record == null ? null : record.getConfiguration().get(channelIndex));
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION:
                record = records.get(deviceID);
                reply = json(record == null ? null : record.getPendingConfiguration().get(channelIndex));
                break;
            case PERSISTENCE_COMMAND_ADD_DEVICE_LINK:
                record = record(deviceID);
                // A new link starts with an empty configuration, replacing any stored one for the
                // key, and its pending values for that key are dropped.
                record.getLinkConfigurations().put(linkKey, new HashMap<String, Object>());
                record.getPendingLinkConfigurations().remove(linkKey);
                store(record);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_LINK:
                record = records.get(deviceID);
                reply = json(record == null ? null : record.getLinkConfigurations().get(linkKey));
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_LINK:
                record = record(deviceID);
                Map<String, Object> link = entry(record.getLinkConfigurations(), linkKey);
                link.putAll(values.getMap());
                // The opposite direction to the channel case: values now stored for the link are
                // removed from its pending map.
                dropStored(entry(record.getPendingLinkConfigurations(), linkKey), link);
                store(record);
                break;
            case PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_LINK:
                record = record(deviceID);
                // Pending link values are merged without comparing them to the stored link.
                entry(record.getPendingLinkConfigurations(), linkKey).putAll(values.getMap());
                store(record);
                break;
            case PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK:
                record = records.get(deviceID);
                reply = json(record == null ? null : record.getPendingLinkConfigurations().get(linkKey));
                break;
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Persistence: command " + command.encode() + " failed", e);
            message.fail(1, e.toString());
            return;
        }
        message.reply(reply);
    }

    /**
     * @return the device's record with the live device of "devicemanagement.hmip.devices", created
     *         for a device not stored yet
     */
    private VersionendPersistentDevice record(String deviceID) {
        // The live device wins over the stored one; an ID found in neither map throws, which fails
        // the command.
        ShareableHMIPDevice device = devices.get(deviceID);
        VersionendPersistentDevice record = records.get(deviceID);
        if (device == null && record == null) {
            throw new IllegalArgumentException("unknown device " + deviceID);
        }
        if (record == null) {
            record = new VersionendPersistentDevice(device);
            records.put(deviceID, record);
        } else if (device != null) {
            record.setDevice(device);
        }
        return record;
    }

    private void store(VersionendPersistentDevice record) throws IOException {
        // The file name comes from the device's own ID, upper-cased by file().
        write(file(deviceFolder, record.getDevice().getID()), record);
    }

    /**
     * Removes the pending values that equal the stored ones.
     */
    private static void dropStored(Map<String, Object> pending, Map<String, Object> stored) {
        // Uses the iterator to delete entries while walking the map, which a for-each loop over
        // entrySet would not allow.
        for (Iterator<Map.Entry<String, Object>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object> value = it.next();
            if (stored.containsKey(value.getKey()) && sameValue(stored.get(value.getKey()), value.getValue())) {
                it.remove();
            }
        }
    }

    private static boolean sameValue(Object a, Object b) {
        // Numbers are compared by their double value, so Integer 3, Long 3 and Double 3.0 count as
        // equal; other values by equals, and null only equals null.
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns the map stored under the key, adding an empty one first when there is none, so
     * callers can change it in place.
     */
    private static <K> Map<String, Object> entry(Map<K, Map<String, Object>> maps, K key) {
        Map<String, Object> map = maps.get(key);
        if (map == null) {
            map = new HashMap<>();
            maps.put(key, map);
        }
        return map;
    }

    private static JsonObject json(Map<String, Object> map) {
        // The copy keeps the reply from sharing a map with the record, which could otherwise
        // change after the reply is sent.
        return map == null ? new JsonObject() : new JsonObject(new HashMap<>(map));
    }

    private static File folder(File parent, String name) throws IOException {
        File folder = new File(parent, name);
        // mkdirs also creates missing parent folders; an existing folder is used as it is.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create the persistence folder " + folder.getAbsolutePath());
        }
        return folder;
    }

    /** IDs are hex: stored under the upper-case form, so either case finds the file. */
    private static File file(File folder, String id) {
        // Example: "3014f711" and "3014F711" both map to 3014F711.kryo. A null ID throws here.
        return new File(folder, id.toUpperCase() + ".kryo");
    }

    /**
     * @return the object of a kryo file, or null (logged) when the file cannot be read
     */
    private Object read(File file) {
        try (Input input = new Input(new FileInputStream(file))) {
            // The class is read from the file, so the cast at each caller depends on what that
            // file was written with.
            return kryo.readClassAndObject(input);
        } catch (IOException | RuntimeException e) {
            logger.error("Persistence: cannot read " + file, e);
            return null;
        }
    }

    private void write(File file, Object object) throws IOException {
        // Writing to a ".tmp" file first means an interrupted write never replaces the old file,
        // and KRYO_FILES skips the leftover temporary file at the next start.
        File temp = new File(file.getPath() + ".tmp");
        try (Output output = new Output(new FileOutputStream(temp))) {
            kryo.writeClassAndObject(output, object);
        }
        // If the file system cannot move atomically, Files.move throws and the command fails with
        // the old file left in place.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
