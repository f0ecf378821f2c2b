/*
 * Carries the device list of one access point. The constructor or init fills a private list of
 * immutable DeviceEntry objects, getDevices hands out a read-only view of it, and toJson writes
 * each entry as an object with "deviceID", "deviceType" and "address" after the inherited keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The devices of one access point (RESPONSE_DEVICE_LIST), the answer to the shell's "ldev". Adds
 * the JSON key "devices": an array of objects with "deviceID" (SGTIN), "deviceType" (type name)
 * and "address" (hex radio address).
 */
public class DeviceListNotificationDTO extends AccessPointNotificationDTO {

    /**
     * One device of the list.
     */
    public static class DeviceEntry {

        private final String deviceID;
        private final String deviceType;
        private final String address;

        public DeviceEntry(String deviceID, String deviceType, String address) {
            this.deviceID = deviceID;
            this.deviceType = deviceType;
            this.address = address;
        }

        public String getDeviceID() {
            return deviceID;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Starts empty so getDevices and toJson work on a DTO that was never filled.
     */
    private List<DeviceEntry> devices = new ArrayList<>();

    public DeviceListNotificationDTO() {
    }

    public DeviceListNotificationDTO(String accessPointID, String callerID, int requestID, BackendNotificationType type,
            List<DeviceEntry> devices) {
        super(accessPointID, callerID, requestID, type);
        // Copies the list so later changes to the caller's list leave this DTO unchanged; a null
        // list throws here.
        this.devices = new ArrayList<>(devices);
    }

    public List<DeviceEntry> getDevices() {
        // Callers cannot add or remove entries through this view, but it follows a later init,
        // which replaces the list.
        return Collections.unmodifiableList(devices);
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A fresh list on each call, so a second init does not keep the devices of the first body.
        this.devices = new ArrayList<>();
        // A body without "devices" gives an empty list, not an error.
        JsonArray array = json.getJsonArray("devices", new JsonArray());
        for (int i = 0; i < array.size(); i++) {
            JsonObject entry = array.getJsonObject(i);
            // An entry missing one of its keys gets a null field, and toJson writes that key back
            // as null.
            devices.add(new DeviceEntry(entry.getString("deviceID"), entry.getString("deviceType"), entry.getString("address")));
        }
    }

    @Override
    public JsonObject toJson() {
        JsonArray array = new JsonArray();
        for (DeviceEntry entry : devices) {
            array.add(new JsonObject()
                    .put("deviceID", entry.getDeviceID())
                    .put("deviceType", entry.getDeviceType())
                    .put("address", entry.getAddress()));
        }
        return super.toJson().put("devices", array);
    }
}
