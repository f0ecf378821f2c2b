package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.NotifyDeviceConfigurationPendingChangedCommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.GetConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.RestoreConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendLinkPendingConfigurationResponseHandler;
import de.eq3.cbcs.server.core.vertx.handler.SendPendingConfigurationResponseHandler;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.shell.DeviceDeleteMode;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The backend commands about devices: the device list, delete, values and the channel
 * configuration (read, set as pending, restore, clone), and the delivery of what is pending when a
 * device is reached. Configuration lives in persistence ("persistence.hmip"); a pending
 * configuration is sent at once to a reachable device and otherwise answered with
 * TRANSMISSION_PENDING.
 */
public class DeviceSubcommandHandler extends AbstractSubcommandHandler {

    /**
     * All state lives in the base handler and the shared data of vertx, so a new instance per
     * command behaves like a reused one.
     */
    public DeviceSubcommandHandler(final Vertx vertx) {
        super(vertx);
    }

    /**
     * Builds the persistence command for one channel of the device. Load commands pass an empty
     * map because only a save carries values.
     */
    private static JsonObject channelCommand(final PersistenceCommandType type, final HMIPDevice device,
            final int channelIndex, final Map<String, Object> values) {
        return new PersistenceDeviceChannelValuesCommandDTO(type, device.getID(), channelIndex, values).toJson();
    }

    /**
     * Answers RESPONSE_DEVICE_LIST with the devices of the access point (type: the model name).
     */
    public void handleGetAllDevicesCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint) {
        // One entry per device in the access point's device map. The model name from the device
        // description is sent as the entry's type.
        final List<DeviceListNotificationDTO.DeviceEntry> entries = new ArrayList<>();
        for (final HMIPDevice device : accessPoint.getDeviceMap().values()) {
            entries.add(new DeviceListNotificationDTO.DeviceEntry(device.getID(),
                    device.getDeviceType().getDeviceDescription().getModel(), device.getAddress()));
        }
        sendBackendResponseObject(new DeviceListNotificationDTO(accessPoint.getID(), callerID, requestID,
                BackendNotificationType.RESPONSE_DEVICE_LIST, entries).toJson());
    }

    /**
     * Force: the device leaves the object model and persistence at once (RESPONSE_ACK). Normal: the
     * device is marked TO_BE_EXCLUDED and stored, and its exclusion goes over the air (the
     * transaction answers); an unreachable device gets it when it is reached: TRANSMISSION_PENDING.
     */
    public void handleDeleteDeviceCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final DeviceDeleteMode mode) {
        // Force does not wait for the radio. The device map is keyed by address, but the shared
        // map and persistence are keyed by ID. All three must be cleared, or the device would come
        // back from whichever still holds it.
        if (mode == DeviceDeleteMode.Force) {
            accessPoint.getDeviceMap().remove(device.getAddress());
            vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").remove(device.getID());
            sendPersistenceCommandObject(new PersistenceDeviceCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID()).toJson());
            // The ACK goes out right after the delete is sent to persistence, without waiting for
            // its reply.
            answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
            return;
        }
        // The state is set before the save so the stored record already says TO_BE_EXCLUDED.
        device.setInclusionState(InclusionState.TO_BE_EXCLUDED);
        sendPersistenceCommandObject(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID()).toJson());
        // When addTransaction returns false, the worker is not started and this method sends no
        // answer of its own.
        if (!device.isReachable()) {
            answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
        } else if (accessPoint.getTransactionManager()
                .addTransaction(TransactionTaskFactory.createExcludeTransaction(accessPoint, device, callerID, requestID))) {
            startTransaction(accessPoint);
        }
    }

    /**
     * Answers RESPONSE_VALUES with the last values the device reported for the channel (empty
     * until it reports).
     */
    public void handleGetValueCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final int channelIndex) {
        // These are the values held in the object model, so no radio traffic is needed.
        sendBackendResponseObject(new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex,
                callerID, requestID, BackendNotificationType.RESPONSE_VALUES, device.getChannel(channelIndex).getValues())
                .toJson());
    }

    /**
     * Answers RESPONSE_CONFIGURATION with the stored configuration of the channel.
     */
    public void handleGetConfigCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final int channelIndex) {
        // The returned channel is not used. The call only makes whatever getChannel does for this
        // index happen before the load is sent.
        device.getChannel(channelIndex);
        sendPersistenceCommandObject(channelCommand(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
                device, channelIndex, Collections.<String, Object>emptyMap()),
                new GetConfigurationResponseHandler(vertx, accessPoint.getID(), device.getID(), channelIndex, callerID,
                        requestID));
    }

    /**
     * Stores the parameters as pending configuration of the channel, after checking them against
     * its configuration description.
     */
    public void handleSetConfigCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final int channelIndex,
            final Map<String, Object> values) throws ParameterNotFoundException, ConversionException {
        checkValues(device.getChannel(channelIndex), values);
        storePendingConfiguration(callerID, requestID, accessPoint, device, channelIndex, values);
    }

    /**
     * Writes the stored configuration back to a device that was reset to its defaults: only the
     * values that differ from the defaults become pending (RestoreConfigurationResponseHandler).
     */
    public void handleRestoreConfigCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final int channelIndex) {
        // Same as above: the channel is looked up before anything goes to persistence.
        device.getChannel(channelIndex);
        // The final true is passed on to the handler unchanged.
        sendPersistenceCommandObject(channelCommand(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
                device, channelIndex, Collections.<String, Object>emptyMap()),
                new RestoreConfigurationResponseHandler(vertx, accessPoint, device, channelIndex, callerID, requestID,
                        true));
    }

    /**
     * Copies the stored configuration of a channel to the same channel of the target device, as
     * its pending configuration. RESPONSE_NAK when nothing is stored.
     */
    public void handleCloneConfigCommand(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final int channelIndex,
            final HMIPDevice target) {
        // The target channel is looked up now, before the asynchronous load. The callback reuses
        // it, and an index the target lacks meets getChannel before anything is sent.
        device.getChannel(channelIndex);
        final IChannel targetChannel = target.getChannel(channelIndex);
        sendPersistenceCommandObject(channelCommand(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_CONFIGURATION,
                device, channelIndex, Collections.<String, Object>emptyMap()), reply -> {
                    // failed() is tested first because result() is not usable on a failed reply. A
                    // null or empty body means nothing is stored for the source channel.
                    if (reply.failed() || reply.result().body() == null || reply.result().body().isEmpty()) {
                        answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK);
                        return;
                    }
                    // The source's values are checked against the target channel's description,
                    // since the two devices may describe the channel differently. Inside the
                    // callback a checked exception cannot reach the caller, so each error becomes
                    // its own notification.
                    final Map<String, Object> values = reply.result().body().getMap();
                    try {
                        checkValues(targetChannel, values);
                    } catch (final ParameterNotFoundException e) {
                        answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.PARAMETER_NOT_FOUND);
                        return;
                    } catch (final ConversionException e) {
                        answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.CONVERSION_ERROR);
                        return;
                    }
                    // The values are stored as pending for the target device, never for the source
                    // device.
                    storePendingConfiguration(callerID, requestID, accessPoint, target, channelIndex, values);
                });
    }

    /**
     * Delivers the configuration that waits for a device that was just reached (called by the radio
     * side when a frame of the device arrives, after exclusion and link changes): the pending
     * configuration of every channel when the device has one (SendPendingConfigurationResponseHandler),
     * and the pending configuration of every link partner that is to be configured
     * (SendLinkPendingConfigurationResponseHandler). Nobody asked for it, so the answers go to caller
     * "pending" with request ID -2.
     */
    public void handleDeviceReached(final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device) {
        // The pending flag is device-wide, so while it is set the pending configuration of every
        // channel is loaded, one request per channel.
        for (final IChannel channel : device.getChannelList()) {
            final int channelIndex = channel.getChannelDescription().getIndex();
            if (device.isDeviceConfigPending()) {
                sendPersistenceCommandObject(channelCommand(
                        PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device, channelIndex,
                        Collections.<String, Object>emptyMap()),
                        new SendPendingConfigurationResponseHandler(vertx, channelIndex, device, accessPoint));
            }
            // Only partners in these two states have configuration waiting. Partners in every
            // other state are skipped.
            for (final LinkPartner partner : channel.getLinkPartners()) {
                if (partner.getState() == LinkState.TO_BE_CONFIGURED
                        || partner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                    sendPersistenceCommandObject(new PersistenceDeviceLinkCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_LINK, device.getID(), channelIndex,
                            partner.getLinkPartnerID(), partner.getChannelIndex()).toJson(),
                            new SendLinkPendingConfigurationResponseHandler(vertx, device, partner, channelIndex, accessPoint,
                                    "pending", -2));
                }
            }
        }
    }

    /**
     * Marks the device config-pending (notified and stored), stores the values as the channel's
     * pending configuration and, once stored, sends the whole pending configuration to a reachable
     * device or answers TRANSMISSION_PENDING.
     */
    private void storePendingConfiguration(final String callerID, final int requestID,
            final ShareableHMIPAccessPoint accessPoint, final HMIPDevice device, final int channelIndex,
            final Map<String, Object> values) {
        // The flag is set, notified and saved before the values are stored. Reachability is read
        // only inside the callback, when the save has finished.
        device.setDeviceConfigPending(true);
        new NotifyDeviceConfigurationPendingChangedCommand(vertx, device).executeCommand();
        sendPersistenceCommandObject(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID()).toJson());
        sendPersistenceCommandObject(channelCommand(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION,
                device, channelIndex, values), saved -> {
                    if (saved.failed()) {
                        answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK);
                    } else if (device.isReachable()) {
                        // This loads back what persistence now holds as the channel's pending
                        // configuration, rather than sending `values` directly.
                        sendPersistenceCommandObject(channelCommand(
                                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device,
                                channelIndex, Collections.<String, Object>emptyMap()),
                                new SendPendingConfigurationResponseHandler(vertx, channelIndex, device, accessPoint,
                                        callerID, requestID));
                    } else {
                        answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
                    }
                });
    }

    /**
     * Every parameter must be described for the channel, and a value must be of the kind of the
     * parameter's default (number, boolean or text); null values and parameters without a default
     * are taken as they are.
     */
    private static void checkValues(final IChannel channel, final Map<String, Object> values)
            throws ParameterNotFoundException, ConversionException {
        // An empty map passes. The first parameter that fails, in the map's iteration order, is
        // the one reported.
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
            final ConfigurationParameter parameter = channel.getChannelDescription().getChannelTypeDescription()
                    .getConfigurationDescription().getParameter(entry.getKey());
            if (parameter == null) {
                throw new ParameterNotFoundException(entry.getKey());
            }
            final Object defaultValue = parameter.getDefaultValue();
            // Any Number matches a numeric default: default 20 (Integer) accepts 21.5 (Double) or
            // a Long. Other defaults need an instance of their own class: default true accepts
            // only a Boolean, and a text default rejects 1.
            if (defaultValue != null && entry.getValue() != null && !(defaultValue instanceof Number
                    ? entry.getValue() instanceof Number : defaultValue.getClass().isInstance(entry.getValue()))) {
                throw new ConversionException(entry.getKey() + ": " + entry.getValue() + " is not of the kind of "
                        + defaultValue);
            }
        }
    }
}
