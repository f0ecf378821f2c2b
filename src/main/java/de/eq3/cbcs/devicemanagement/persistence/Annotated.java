package de.eq3.cbcs.devicemanagement.persistence;

import de.eq3.cbcs.devicemanagement.HMIPDevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The persisted properties of a device, with their values taken when this object is built.
 * <p>
 * {@link #getProperties()} yields them in exactly the order HMIPDeviceSerializer.read consumes
 * (format version 8): deviceID, address, accessPointID, listenerMode (byte code), deviceTypeID,
 * deviceTypeManufacturerCode, firmwareVersion, securityCounter, inclusionState (int code),
 * deviceConfigPending, linkConfigPending, updateState (int code), availableFirmwareVersion,
 * firstInclusionTimestamp, updateID, deliveringFirmwareVersion, otauErrorCount. Enums appear as
 * their numeric codes. The telegram counter is not persisted. Changing this list needs a new
 * serializer version.
 */
public class Annotated {

    /**
     * Insertion order here is the persistence order; an unordered map would scramble the
     * serialized layout.
     */
    private final Map<String, PropertyHolder> properties = new LinkedHashMap<>();
    /**
     * Values may be null, for example accessPointID. They are looked up by name only, so this map
     * needs no order.
     */
    private final Map<String, Object> values = new HashMap<>();

    public Annotated(HMIPDevice device) {
        add("deviceID", "String", device.getID());
        add("address", "String", device.getAddress());
        // A device without an access point persists null here rather than failing.
        add("accessPointID", "String", device.getAccessPoint() == null ? null : device.getAccessPoint().getID());
        // Enums go out as their numeric codes, so renaming a constant keeps the stored form.
        add("listenerMode", "byte", device.getListenerMode().getValue());
        add("deviceTypeID", "int", device.getDeviceType().getId());
        add("deviceTypeManufacturerCode", "int", device.getDeviceType().getManufacturerCode());
        add("firmwareVersion", "int", device.getFirmwareVersion());
        add("securityCounter", "int", device.getSecurityCounter());
        add("inclusionState", "int", device.getInclusionState().getValue());
        add("deviceConfigPending", "boolean", device.isDeviceConfigPending());
        add("linkConfigPending", "boolean", device.isLinkConfigPending());
        add("updateState", "int", device.getUpdateState().getValue());
        add("availableFirmwareVersion", "int", device.getAvailableFirmwareVersion());
        add("firstInclusionTimestamp", "long", device.getFirstInclusionTimestamp());
        add("updateID", "byte", device.getUpdateID());
        add("deliveringFirmwareVersion", "int", device.getDeliveringFirmwareVersion());
        add("otauErrorCount", "int", device.getOtauErrorCount());
    }

    /**
     * Adding a name twice replaces its type and value but keeps its first position in the ordered
     * map.
     */
    private void add(String name, String type, Object value) {
        properties.put(name, new PropertyHolder(name, type));
        values.put(name, value);
    }

    /**
     * @return the properties by name, in persistence order
     */
    public Map<String, PropertyHolder> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    /**
     * @return the value of the property (boxed for primitive types)
     */
    public Object getValue(PropertyHolder property) {
        // Holders are matched by name, so any holder with a known name works; an unknown name
        // gives null.
        return values.get(property.getName());
    }
}
