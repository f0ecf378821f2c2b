package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ChannelTypeDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicedescription.LinkRole;
import de.eq3.cbcs.devicedescription.LinkType;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device descriptions from the class-path resource {@value #RESOURCE}: an object with
 * the array "deviceTypes"; each entry has "model", "id", "manufacturerCode", "minFirmwareVersion"
 * (firmware variants of one type are separate entries with the same id and manufacturer code),
 * "listenerMode" (how devices of the type listen, a ListenerMode name; for the reader, not loaded),
 * "wired" (true for a device on the wired bus, default false) and "channels" in channel order (the array position is the channel index). A channel has
 * "type", "linkRole" (SENDER or RECEIVER, absent when the channel cannot be linked), "linkTypes",
 * and the objects "configuration" and "values" (parameter name to default value).
 */
public final class DeviceDescriptionLoader {

    public static final String RESOURCE = "devicedescriptions.json";

    private DeviceDescriptionLoader() {
    }

    /**
     * @return the device types by manufacturer code and type id
     * @throws IOException if the resource is missing or cannot be read
     */
    public static Map<DeviceTypeMapKey, ShareableDeviceTypeList> load() throws IOException {
        JsonObject root;
        // The class loader resolves the name from the class-path root, not from this package.
        try (InputStream in = DeviceDescriptionLoader.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException("Resource " + RESOURCE + " not found");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // With a non-empty buffer, read never returns 0, so the loop ends only at the end of
            // the resource, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            // The whole file is decoded as UTF-8 before parsing. Malformed JSON throws vert.x's
            // DecodeException, which is a runtime exception and not an IOException.
            root = new JsonObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        Map<DeviceTypeMapKey, List<DeviceType>> variants = new HashMap<>();
        // Entries sharing manufacturer code and id are collected in file order into one list: the
        // firmware variants of one type.
        for (Object entry : root.getJsonArray("deviceTypes")) {
            DeviceType type = deviceType((JsonObject) entry);
            DeviceTypeMapKey key = new DeviceTypeMapKey(type.getManufacturerCode(), type.getId());
            if (!variants.containsKey(key)) {
                variants.put(key, new ArrayList<DeviceType>());
            }
            variants.get(key).add(type);
        }
        Map<DeviceTypeMapKey, ShareableDeviceTypeList> result = new HashMap<>();
        for (Map.Entry<DeviceTypeMapKey, List<DeviceType>> entry : variants.entrySet()) {
            result.put(entry.getKey(), new ShareableDeviceTypeList(entry.getValue()));
        }
        return result;
    }

    private static DeviceType deviceType(JsonObject json) {
        List<ChannelDescription> channels = new ArrayList<>();
        JsonArray channelArray = json.getJsonArray("channels");
        // The array position becomes the channel index, so reordering channels in the file
        // renumbers them.
        for (int index = 0; index < channelArray.size(); index++) {
            JsonObject channel = channelArray.getJsonObject(index);
            List<LinkType> linkTypes = new ArrayList<>();
            // Every channel must carry "linkTypes", "configuration" and "values", though each may
            // be empty. A missing one makes the load throw.
            for (Object name : channel.getJsonArray("linkTypes")) {
                linkTypes.add(new LinkType((String) name));
            }
            // An absent linkRole stays null. Any other text must be an exact LinkRole name, or
            // valueOf throws.
            String role = channel.getString("linkRole");
            channels.add(new ChannelDescription(index, new ChannelTypeDescription(channel.getString("type"),
                    role == null ? null : LinkRole.valueOf(role), linkTypes,
                    parameters(channel.getJsonObject("configuration")), parameters(channel.getJsonObject("values")))));
        }
        // "wired" defaults to false when absent. "listenerMode" is not read here.
        return new DeviceType(json.getInteger("id"), json.getInteger("manufacturerCode"),
                json.getInteger("minFirmwareVersion"), new HMIPDeviceDescription(json.getString("model"), channels),
                json.getBoolean("wired", false));
    }

    private static ConfigurationDescription parameters(JsonObject json) {
        List<ConfigurationParameter> parameters = new ArrayList<>();
        // Each default keeps the type the JSON parser produced for it. Nothing is converted to the
        // parameter's type.
        for (String name : json.fieldNames()) {
            parameters.add(new ConfigurationParameter(name, json.getValue(name)));
        }
        return new ConfigurationDescription(parameters);
    }
}
