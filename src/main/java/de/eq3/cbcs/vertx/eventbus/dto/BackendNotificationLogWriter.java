package de.eq3.cbcs.vertx.eventbus.dto;

import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Map;

/**
 * Renders backend notifications as readable text for the command shell.
 * <p>
 * The text starts with the notification type name, followed by the fields of the notification's
 * JSON as "key: value". A RESPONSE_DEVICE_LIST is written so that the shell can read the SGTINs
 * back from it: each device entry is one fragment starting with the lowercase word "device",
 * directly followed by " id:" and the SGTIN ("device id:3014F711A0001F5A4993C4F2 type: ...").
 * No other lowercase "device" appears in that text; one inside a free-text value (caller ID,
 * type name, ...) is written as "Device".
 */
public class BackendNotificationLogWriter {

    private final String separator;

    /**
     * @param multiLine
     *            <code>true</code>: every field and every list entry on a line of its own,
     *            indented below the type name; <code>false</code>: the whole notification on one
     *            line, separated by blanks
     */
    public BackendNotificationLogWriter(boolean multiLine) {
        // In multi-line mode a field line is indented by two blanks and an array element by four.
        this.separator = multiLine ? "\n  " : " ";
    }

    /**
     * @return the text for one initialised notification, without a trailing line break
     */
    public String getText(INotificationDTO notification) {
        // Written separately because the shell parses this text back.
        if (notification instanceof DeviceListNotificationDTO) {
            return getDeviceListText((DeviceListNotificationDTO) notification);
        }
        StringBuilder text = new StringBuilder(notification.getNotificationType().name());
        for (Map.Entry<String, Object> field : notification.toJson()) {
            // The type name already leads the text.
            if ("notificationType".equals(field.getKey())) {
                continue;
            }
            text.append(separator).append(field.getKey()).append(':');
            if (field.getValue() instanceof JsonArray) {
                for (Object element : (JsonArray) field.getValue()) {
                    // In one-line mode the elements follow three blanks apart, e.g. "values:   1
                    // 2".
                    text.append(separator).append("  ").append(element);
                }
            } else {
                // A null value is written as the word null.
                text.append(' ').append(field.getValue());
            }
        }
        return text.toString();
    }

    private String getDeviceListText(DeviceListNotificationDTO notification) {
        JsonObject json = notification.toJson();
        StringBuilder text = new StringBuilder(notification.getNotificationType().name());
        text.append(separator).append("accessPointID: ").append(withoutDeviceWord(json.getString("accessPointID")));
        text.append(separator).append("callerID: ").append(withoutDeviceWord(json.getString("callerID")));
        text.append(separator).append("requestID: ").append(json.getInteger("requestID"));
        text.append(separator).append("count: ").append(notification.getDevices().size());
        for (DeviceListNotificationDTO.DeviceEntry entry : notification.getDevices()) {
            text.append(separator).append("device id:").append(entry.getDeviceID());
            text.append(" type: ").append(withoutDeviceWord(entry.getDeviceType()));
            text.append(" address: ").append(withoutDeviceWord(entry.getAddress()));
        }
        return text.toString();
    }

    /**
     * Keeps the shell's device-list parser from splitting inside a value.
     */
    private static String withoutDeviceWord(String value) {
        // Case-sensitive: only lowercase "device" is changed, also inside longer words ("devices"
        // becomes "Devices"). Null stays null and is appended as "null".
        return value == null ? null : value.replace("device", "Device");
    }
}
