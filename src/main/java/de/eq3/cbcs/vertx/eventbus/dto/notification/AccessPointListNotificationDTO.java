/*
 * Carries the list of access points in a notification: entries come either from the constructor or
 * from the "accessPoints" array in init(JsonObject), and toJson() rebuilds that array from the
 * entries. Entries cannot change after creation and are read only here, through their private
 * fields.
 */
package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * All access points the server knows (RESPONSE_ACCESS_POINT_LIST), the answer to the shell's
 * "lap". Adds the JSON key "accessPoints": an array of objects with "accessPointID" (SGTIN),
 * "address" (hex radio address) and "connected" (boolean).
 */
public class AccessPointListNotificationDTO extends BaseNotificationDTO {

    /**
     * One access point of the list.
     */
    public static class AccessPointEntry {

        private final String accessPointID;
        private final String address;
        private final boolean connected;

        public AccessPointEntry(String accessPointID, String address, boolean connected) {
            this.accessPointID = accessPointID;
            this.address = address;
            this.connected = connected;
        }
    }

    /**
     * Starts empty so that toJson() on an instance made by the no-argument constructor writes an
     * empty array.
     */
    private List<AccessPointEntry> accessPoints = new ArrayList<>();

    public AccessPointListNotificationDTO() {
    }

    public AccessPointListNotificationDTO(String callerID, int requestID, BackendNotificationType type,
            List<AccessPointEntry> accessPoints) {
        super(callerID, requestID, type);
        // Copies the list, so the caller adding to or clearing its own list later does not change
        // this notification.
        this.accessPoints = new ArrayList<>(accessPoints);
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A fresh list makes a second init() replace the entries instead of adding to them.
        this.accessPoints = new ArrayList<>();
        // Without the key the list stays empty; an entry lacking "connected" reads as not
        // connected.
        JsonArray array = json.getJsonArray("accessPoints", new JsonArray());
        for (int i = 0; i < array.size(); i++) {
            JsonObject entry = array.getJsonObject(i);
            accessPoints.add(new AccessPointEntry(entry.getString("accessPointID"), entry.getString("address"),
                    entry.getBoolean("connected", false)));
        }
    }

    @Override
    public JsonObject toJson() {
        JsonArray array = new JsonArray();
        for (AccessPointEntry entry : accessPoints) {
            array.add(new JsonObject()
                    .put("accessPointID", entry.accessPointID)
                    .put("address", entry.address)
                    .put("connected", entry.connected));
        }
        return super.toJson().put("accessPoints", array);
    }
}
