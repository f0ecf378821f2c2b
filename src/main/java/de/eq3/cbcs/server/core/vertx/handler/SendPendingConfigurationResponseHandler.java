/*
 * Handles the reply carrying a device channel's pending configuration, and either transmits that
 * configuration or reports that nothing is pending. A failed reply publishes RESPONSE_NAK. A
 * non-empty body is passed to SendConfigurationResponseHandler.sendConfiguration, and this handler
 * publishes nothing more. A null or empty body yields RESPONSE_ACK, then
 * DEVICE_CONFIGURATION_PENDING_CHANGED, then CONFIG_PENDING status notifications depending on two
 * service settings. The caller and request ids set by either constructor go into every
 * acknowledgement.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;

public class SendPendingConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>>{

	private final Vertx vertx;
	private final int channelIndex;
	private final IDevice device;
	private final ShareableHMIPAccessPoint accessPoint;
	private final String callerID;
	private final int requestID;
	
	/**
	 * Used for transmissions not triggered by a caller; callerID "pending" and requestID -2 mark
	 * the acknowledgement as such.
	 */
	public SendPendingConfigurationResponseHandler(Vertx vertx, int channelIndex, IDevice device, ShareableHMIPAccessPoint accessPoint) {
		this.vertx = vertx;
		this.channelIndex = channelIndex;
		this.device = device;
		this.accessPoint = accessPoint;
		this.callerID = "pending";
		this.requestID = -2;
	}
	
	/**
	 * Used when a caller requested the transmission; its callerID and requestID are echoed so the
	 * caller can match the acknowledgement.
	 */
	public SendPendingConfigurationResponseHandler(Vertx vertx, int channelIndex, IDevice device, ShareableHMIPAccessPoint accessPoint, String callerID, int requestID) {
		this.vertx = vertx;
		this.channelIndex = channelIndex;
		this.device = device;
		this.accessPoint = accessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
	}
	
	
	
	@Override
	public void handle(final AsyncResult<Message<JsonObject>> message) {
		// A failed reply is answered with RESPONSE_NAK.
		if (message.failed()) {
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
					callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
			return;
		}
		final JsonObject parameters = message.result().body();
		// A null or empty body means no configuration is pending for this channel, which is
		// reported as a successful completion rather than an error.
		if (parameters != null && parameters.size() > 0) {
			// The body's map is passed directly as the set of parameters to transmit on
			// channelIndex.
			SendConfigurationResponseHandler sendConfigurationResponseHandler = new SendConfigurationResponseHandler(vertx,accessPoint, device, callerID, requestID, channelIndex, parameters.getMap());
			sendConfigurationResponseHandler.sendConfiguration();
		} else {
			// Notify backend 
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
					BackendNotificationType.RESPONSE_ACK);
			// The ACK is published before the pending-state notifications, so the caller sees
			// completion first.
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
			
			// The access point id here comes from the device, not from the accessPoint field used
			// for the ACK.
			DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(device.getAccessPoint().getID(),
					device.getID(), "event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
					device.isAnyConfigurationTransmissionPending());
			
			vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());

			// These are the same two settings the restore handler reads: atomic defaults to true
			// and transaction to false. Both notifications can go out together, and both report
			// CONFIG_PENDING on channel 0.
			Boolean notifyChannelStatusAtomic = Boolean
					.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
			Boolean notifyChannelStatusTransaction = Boolean
					.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));
			HashMap<String, Object> changesStatusValues = new HashMap<>();
			changesStatusValues.put("CONFIG_PENDING",
					device.isAnyConfigurationTransmissionPending());
			// The map always holds one entry, so only the settings decide whether each
			// notification is sent.
			if (changesStatusValues.size() > 0 && notifyChannelStatusAtomic) {
				DeviceChannelValuesNotificationDTO notificationConfigPending = new DeviceChannelValuesNotificationDTO(
						device.getAccessPoint().getID(), device.getID(), 0, "event", -1,
						BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
				vertx.eventBus().publish("backend.notification.hmip", notificationConfigPending.toJson());
			}
			if (changesStatusValues.size() > 0 && notifyChannelStatusTransaction) {
				DeviceChannelsValuesNotificationDTO notificationConfigPending = new DeviceChannelsValuesNotificationDTO(
						device.getAccessPoint().getID(), device.getID(), 0, "event", -1,
						BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
				vertx.eventBus().publish("backend.notification.hmip", notificationConfigPending.toJson());
			}
		}
		
	}

	
}
