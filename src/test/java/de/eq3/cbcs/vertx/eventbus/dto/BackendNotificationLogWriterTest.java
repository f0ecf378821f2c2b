package de.eq3.cbcs.vertx.eventbus.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusCommandShell;

import io.vertx.core.json.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.objenesis.ObjenesisStd;

/**
 * The notification path of the command shell: JSON from the event bus, two-stage DTO init, text
 * from the log writer, device SGTINs parsed back by the shell.
 */
public class BackendNotificationLogWriterTest {

    private static final String ACCESS_POINT = "3014F711A0000000000000AB";
    private static final String FIRST_DEVICE = "3014F711A0001F5A4993C4F2";
    private static final String SECOND_DEVICE = "3014F711A0001F5A4993C4F3";

    @Test
    public void deviceListTextGivesTheShellItsSgtins() throws Exception {
        // Free-text values holding the word "device" must not split the list.
        List<DeviceListNotificationDTO.DeviceEntry> devices = Arrays.asList(
                new DeviceListNotificationDTO.DeviceEntry(FIRST_DEVICE, "HmIP-SMI", "12A4B1"),
                new DeviceListNotificationDTO.DeviceEntry(SECOND_DEVICE, "test device", "12A4B2"));
        // The caller name also holds the word "device", so the parse must not split on free text
        // anywhere in the notification.
        DeviceListNotificationDTO sent = new DeviceListNotificationDTO(ACCESS_POINT, "device caller", 7,
                BackendNotificationType.RESPONSE_DEVICE_LIST, devices);
        INotificationDTO received = receive(sent.toJson());

        // Both the multi-line and the single-line text must give the shell the same devices.
        for (boolean multiLine : new boolean[] {true, false}) {
            String text = new BackendNotificationLogWriter(multiLine).getText(received);
            assertTrue(text, text.contains("RESPONSE_DEVICE_LIST"));
            // The SGTINs must come back in list order, with none added from the free-text values.
            assertEquals(text, Arrays.asList(FIRST_DEVICE, SECOND_DEVICE), parseDevicesWithShell(text));
        }
    }

    @Test
    public void typeGivesADtoThatRebuildsTheNotification() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("CONFIG_PENDING", true);
        values.put("LEVEL", 0.5);
        // A null value must survive the JSON round trip; the final toJson comparison includes it.
        values.put("NAME", null);
        DeviceChannelValuesNotificationDTO sent = new DeviceChannelValuesNotificationDTO(ACCESS_POINT, FIRST_DEVICE, 1, "event",
                -1, BackendNotificationType.RECEIVED_STATUS_DATA, values);

        INotificationDTO received = receive(sent.toJson());

        assertSame(DeviceChannelValuesNotificationDTO.class, received.getClass());
        assertSame(BackendNotificationType.RECEIVED_STATUS_DATA, received.getNotificationType());
        // Equal JSON means every field, including the null value, survived both init stages.
        assertEquals(sent.toJson(), received.toJson());
    }

    /**
     * What the shell's notification handler does with a message body (sent through JSON text, as
     * over a clustered event bus).
     */
    private static INotificationDTO receive(JsonObject sent) {
        // Encoding and parsing again leaves only plain JSON types, not the objects the sender put
        // in, as a clustered event bus would.
        JsonObject body = new JsonObject(sent.encode());
        INotificationDTO notification = new BaseNotificationDTO();
        // The first stage reads the body only to learn the notification type.
        notification.init(body);
        notification = notification.getNotificationType().getNotificationDTO();
        // The same body is read again by the type's own DTO, so init must not change or use up the
        // body.
        notification.init(body);
        return notification;
    }

    /**
     * Runs the shell's own parseDevices. The shell is a JFrame, whose constructors need a display,
     * so the instance is made without running them; parseDevices only uses the deviceIDs field.
     */
    @SuppressWarnings("unchecked")
    private static List<String> parseDevicesWithShell(String text) throws Exception {
        // Objenesis skips every constructor, so all fields of the shell keep their default values.
        EventBusCommandShell shell = new ObjenesisStd().newInstance(EventBusCommandShell.class);
        Method parseDevices = EventBusCommandShell.class.getDeclaredMethod("parseDevices", String.class);
        parseDevices.setAccessible(true);
        parseDevices.invoke(shell, text);
        Field deviceIDs = EventBusCommandShell.class.getDeclaredField("deviceIDs");
        deviceIDs.setAccessible(true);
        // This is the shell's own list, not a copy, read after parseDevices filled it.
        return (List<String>) deviceIDs.get(shell);
    }
}
