/*
 * Builds notifications about whether a device still has configuration transmissions pending, and
 * publishes them on the "backend.notification.hmip" event-bus address. One device-level notice is
 * always published. The same flag is then sent as a "CONFIG_PENDING" channel value in an atomic
 * form, a transaction form, both or neither, as chosen by two service properties read on each
 * execution.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.Vertx;

import java.util.HashMap;

/**
 * Command that notifies clients about a changed configuration pending state of a device.
 */
public class NotifyDeviceConfigurationPendingChangedCommand extends AbstractObjectModelCommand {

    private final Vertx vertx;
    private final IDevice device;

    /**
     * Creates a new command.
     * 
     * @param vertx
     *            the {@link Vertx} instance to send notification via the event bus
     * @param device
     *            the device, that should be notified about.
     */
    public NotifyDeviceConfigurationPendingChangedCommand(final Vertx vertx, final IDevice device) {
        this.vertx = vertx;
        this.device = device;
    }

    @Override
    public boolean executeCommand() {
        // isAnyConfigurationTransmissionPending is queried here and again for the channel map, so
        // each message carries whatever the device reports at that call.
        DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(
                this.device.getAccessPoint().getID(), this.device.getID(), "event", -1,
                BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
                this.device.isAnyConfigurationTransmissionPending());

        vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());

        // Both flags are read from ServiceProperties on every execution, so a changed property
        // applies to the next command; with neither property set, the defaults "true" and "false"
        // send only the atomic form.
        Boolean notifyChannelStatusAtomic = Boolean.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic",
                "true"));
        Boolean notifyChannelStatusTransaction = Boolean.parseBoolean(ServiceProperties
                .get("Notify.Channel.Status.Transaction", "false"));

        // The map always holds exactly one entry, so each size check below is met and each
        // publication depends only on its property flag; both forms report the value on channel 0.
        HashMap<String, Object> changesStatusValues = new HashMap<>();
        changesStatusValues.put("CONFIG_PENDING", this.device.isAnyConfigurationTransmissionPending());

        if (changesStatusValues.size() > 0 && notifyChannelStatusAtomic) {
            DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(this.device
                    .getAccessPoint().getID(), this.device.getID(), 0, "event", -1,
                    BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        }

        if (changesStatusValues.size() > 0 && notifyChannelStatusTransaction) {
            DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(this.device
                    .getAccessPoint().getID(), this.device.getID(), 0, "event", -1,
                    BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
            vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        }

        // Returns true unconditionally; publish does not wait for any consumer, so nothing here
        // reports a delivery outcome.
        return true;
    }

}
