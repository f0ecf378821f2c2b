/*
 * Turns the reply to a request for a channel's stored configuration into a restore of that
 * configuration. A failed reply ends with a RESPONSE_NAK notification. Otherwise the reply body
 * and the channel's configuration description fill two maps: pendingConfig holds the values to
 * transmit and defaultConfig holds the baseline saved with SAVE_DEVICE_CONFIGURATION. If any
 * values are pending, the device is flagged, pending-state notifications are published, the values
 * are persisted, and then they are either sent at once or reported as TRANSMISSION_PENDING. If
 * nothing is pending, RESPONSE_ACK is published.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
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
import java.util.Map;

public class RestoreConfigurationResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {
	
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger( RestoreConfigurationResponseHandler.class);
	
	private final Vertx vertx;
	private final IAccessPoint accessPoint;
	private final IDevice device;
	private final int channelIndex;
	/**
	 * callerID and requestID are copied into every acknowledgement this handler publishes, so the
	 * backend can match it to its request.
	 */
	private final String callerID;
	private final int requestID;
	/**
	 * When true, only stored values that differ from the parameter defaults are queued, and
	 * parameters absent from the reply get their default saved. When false, the whole stored body
	 * is queued and every default is saved.
	 */
	private final boolean deltaToDefault;
	
	
	public RestoreConfigurationResponseHandler(Vertx vertx,IAccessPoint accessPoint,IDevice device,int channelIndex,String callerID,int requestID, boolean deltaToDefault){
		
		this.vertx = vertx;
		this.accessPoint = accessPoint;
		this.device = device;
		this.channelIndex = channelIndex;
		this.callerID = callerID;
		this.requestID = requestID;
		this.deltaToDefault = deltaToDefault;
	}
	

	@Override
	public void handle(AsyncResult<Message<JsonObject>> responseMessage) {
		
		// On failure nothing is persisted and the device is not flagged; only the NAK goes out.
		if (responseMessage.failed()) {
			logger.warn("AP {}: device {} channel {}: could not load the stored configuration", accessPoint.getID(),
					device.getID(), channelIndex, responseMessage.cause());
			vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
					callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
			return;
		}
		// Both maps stay empty until a branch below fills them, and their sizes decide which
		// persistence commands and notifications are sent.
		Map<String, Object> pendingConfig = new HashMap<String, Object>();
		Map<String, Object> defaultConfig = new HashMap<String, Object>();
		
		if( deltaToDefault){
		
			ConfigurationDescription configurationDescription = device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();	
			
			for (String key : responseMessage.result().body().fieldNames()) {
				Object value = responseMessage.result().body().getValue(key);
				// Keys in the stored body that the channel's description does not know are dropped
				// in delta mode.
				ConfigurationParameter parameter = configurationDescription.getParameter(key);
				if (parameter != null) {
					Object defaultValue = parameter.getDefaultValue();
					if( isRestoreable(parameter)){
						// Example: stored Integer 5 against default Double 5.0 fails equals but
						// matches in the doubleValue check, so nothing is queued. Stored 7 against
						// default 5 puts 7 in pendingConfig and 5 in defaultConfig. A null on
						// either side falls through to the last branch and is always queued.
						if (defaultValue != null && value != null && value.equals(defaultValue)) {
							// Parameter ist gleich default => nicht versenden
						} else if (defaultValue != null && value != null && defaultValue instanceof Number && value instanceof Number) {
							// zahlen Softvergleich
							if (((Number) defaultValue).doubleValue() != ((Number) value).doubleValue()) {
								pendingConfig.put(key, value);
								defaultConfig.put(key, defaultValue);
							}
						} else {
							// unterschiedlich => immer zum setzen vorbereiten
							pendingConfig.put(key, value);
							defaultConfig.put(key, defaultValue);
						}
					}
					else {
						// For a parameter that is not restoreable, the stored value is ignored and
						// the default is queued, so the device is set back to the default.
						pendingConfig.put(key, defaultValue);
						defaultConfig.put(key, defaultValue);
					}
					
				}
			}
			
			// Falls Parameter fehlen => auf default setzen
			for (ConfigurationParameter configurationParameter : configurationDescription
					.getParameters()) {
				String key = configurationParameter.getName();
				// A missing parameter goes only into defaultConfig. Its default is persisted but
				// not transmitted.
				if (!responseMessage.result().body().containsKey(key)){
					defaultConfig.put( key, configurationParameter.getDefaultValue());
					logger.debug("AP {}: device {} add missing configuration parameter {} with value {}"
							, device.getAccessPoint().getID(), device.getID(), key, configurationParameter.getDefaultValue());
				}
			}
			}
			else {
				// The whole stored body is queued unfiltered, including keys the description does
				// not list, and the default of every described parameter is saved.
				pendingConfig.putAll( responseMessage.result().body().getMap());
				ConfigurationDescription configurationDescription = device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getConfigurationDescription();
				for( ConfigurationParameter parameter : configurationDescription.getParameters()){
					Object defaultValue = parameter.getDefaultValue();
					defaultConfig.put(parameter.getName(), defaultValue);
				}
			}
		
			
			// In delta mode this map can be empty when every described parameter was in the reply
			// with a value equal to its default. In that case no baseline save is sent.
			if( defaultConfig.size() > 0) {
				PersistenceDeviceChannelValuesCommandDTO resetPersistenceCommandDTO = new PersistenceDeviceChannelValuesCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(), channelIndex, defaultConfig);
				vertx.eventBus().send("persistence.hmip", resetPersistenceCommandDTO.toJson());
			}
			
			if (pendingConfig.size() > 0) {
				// The flag is set before the notification is built, because the notification reads
				// isAnyConfigurationTransmissionPending from the device.
				device.setDeviceConfigPending(true);
				DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(accessPoint.getID(),
						device.getID(), "event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED,
						device.isAnyConfigurationTransmissionPending());
				vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());
				
				// These two settings choose the status notification format: per-channel atomic (on
				// by default) and transaction (off by default). Both can be published together.
				// CONFIG_PENDING is always reported on channel 0, whatever channelIndex is.
				Boolean notifyChannelStatusAtomic = Boolean
						.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Atomic", "true"));
				Boolean notifyChannelStatusTransaction = Boolean
						.parseBoolean(ServiceProperties.get("Notify.Channel.Status.Transaction", "false"));
				HashMap<String, Object> changesStatusValues = new HashMap<>();
				changesStatusValues.put("CONFIG_PENDING",
						device.isAnyConfigurationTransmissionPending());
				// The map always holds its single CONFIG_PENDING entry here, so only the settings
				// decide.
				if (changesStatusValues.size() > 0 && notifyChannelStatusAtomic) {
					DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(
							device.getAccessPoint().getID(), device.getID(), 0, "event", -1,
							BackendNotificationType.RECEIVED_STATUS_DATA, changesStatusValues);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}
				if (changesStatusValues.size() > 0 && notifyChannelStatusTransaction) {
					DeviceChannelsValuesNotificationDTO notification = new DeviceChannelsValuesNotificationDTO(
							device.getAccessPoint().getID(), device.getID(), 0, "event", -1,
							BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, changesStatusValues);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}
				
				// Persist new channel values to database including pending information
				PersistenceDeviceChannelValuesCommandDTO commandDTO = new PersistenceDeviceChannelValuesCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION_WITHOUT_OPTIMIZATION,
						device.getID(), channelIndex, pendingConfig);
				// The pending values are persisted before any transmission is attempted, so they
				// are stored whether the device is reachable or not.
				vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
				if (device.isReachable()) {
					// Send the configuration immediately
					SendConfigurationResponseHandler sendConfigurationResponseHandler = new SendConfigurationResponseHandler(vertx,
							(ShareableHMIPAccessPoint) accessPoint, device, callerID, requestID, channelIndex, pendingConfig);
					sendConfigurationResponseHandler.sendConfiguration();
				} else {
					// notify backend that send will be delayed
					AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(), callerID, requestID,
							BackendNotificationType.TRANSMISSION_PENDING);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}
				
				
			} else {
				// nothing differs from the defaults: the restore is done
				vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
						callerID, requestID, BackendNotificationType.RESPONSE_ACK).toJson());
			}
	}
	
	/**
	 * Returns false only for LOGIC_COMBINATION on firmware above 131072 with device type id 262,
	 * 263 or 273. It is called only in delta mode, where such a parameter is reset to its default.
	 */
	private boolean isRestoreable(ConfigurationParameter parameter){
		
		if("LOGIC_COMBINATION".equals( parameter.getName())
				&& device.getFirmwareVersion() > 131072
				&& ( device.getDeviceType().getId() == 262
						|| device.getDeviceType().getId() == 263
						|| device.getDeviceType().getId() == 273)
				)
			return false;
		
		return true;
	}
	
}
