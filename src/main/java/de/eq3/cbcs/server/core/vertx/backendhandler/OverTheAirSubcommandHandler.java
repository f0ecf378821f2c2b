/*
 * Turns one backend command into over-the-air work, in two stages: commands that need no device
 * (inclusion mode, coprocessor reset, re-adding the radio module's link partners, access point
 * update) are handled and return first, and only then is the device named by "deviceID" looked up
 * for the device commands. Most device commands queue a transaction on the access point's
 * transaction manager and start the worker only when the manager accepts it. Firmware update and
 * update cancel decide from the device's reachability whether to act over the air now or to store
 * a state for later. Errors leave through the declared exceptions, so answering them is left to
 * the caller.
 */
package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.HmIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.ParameterNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.HMIPTransactionWorkerVerticle;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusLowLevelAPI;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * The backend commands that go over the air: inclusion mode, values, configuration read, link and
 * link configuration read (through LinkSubcommandHandler), service and routing data, firmware updates and the radio module's link partners. Each queues its
 * transactions (TransactionTaskFactory) on the access point and starts the worker on
 * "rf.out.hmip"; the transaction answers the caller. Inclusion mode goes to the worker on
 * "transaction.subsystem".
 */
public class OverTheAirSubcommandHandler extends AbstractSubcommandHandler {

    public OverTheAirSubcommandHandler(final Vertx vertx) {
        super(vertx);
    }

    /**
     * Handles one of the over-the-air commands of {@link BackendCommandType}.
     */
    public void handle(final BackendCommandType type, final JsonObject command, final String accessPointID,
            final String callerID, final int requestID)
            throws DeviceNotFoundException, WrongAccessPointException, ParameterNotFoundException, ConversionException {
        // Resolved once before both switches so every branch shares it; a command without
        // "channelIndex" gets -1.
        final ShareableHMIPAccessPoint accessPoint = accessPoint(accessPointID);
        final int channelIndex = command.getInteger("channelIndex", -1);
        switch (type) {
        case INCLUSION_MODE_ENABLE:
        case INCLUSION_MODE_ENABLE_ALL_DEVICES:
            // Only keyType "MASTERKEY" selects master-key inclusion, which sends no key; every
            // other keyType uses a local key.
            final boolean master = "MASTERKEY".equals(command.getString("keyType"));
            String key = command.getString("key");
            // For all-devices inclusion or keyType "DEFAULT", any key given in the command is
            // replaced by the default device local key as hex.
            if (type == BackendCommandType.INCLUSION_MODE_ENABLE_ALL_DEVICES || "DEFAULT".equals(command.getString("keyType"))) {
                key = ByteArrayUtils.getHexString(EventBusLowLevelAPI.DEFAULT_DEVICE_LOCAL_KEY);
            }
            // A local key is 16 bytes written as hex, so 32 characters: a 15-byte key gives 30
            // characters and is rejected, as is a missing key. The master-key case skips this
            // check because its key is dropped anyway.
            if (!master && (key == null || key.length() != 32)) {
                throw new ConversionException("a local key has 16 bytes");
            }
            // Inclusion is not queued as a transaction; the subsystem worker gets the device ID,
            // the key mode as an enum name and, in master mode, a null key.
            vertx.eventBus().send("transaction.subsystem", subsystemCommand(accessPointID, callerID, requestID,
                    TransactionSubsystemCommandType.INCLUSION_MODE_START)
                    .put("deviceID", command.getString("deviceID"))
                    .put("keyType", (master ? InclusionKeyMode.MASTER_KEY : InclusionKeyMode.LOCAL_KEY).name())
                    .put("key", master ? null : key));
            return;
        case INCLUSION_MODE_STOP:
            vertx.eventBus().send("transaction.subsystem", subsystemCommand(accessPointID, callerID, requestID,
                    TransactionSubsystemCommandType.INCLUSION_MODE_STOP));
            return;
        case COPROCESSOR_RESET:
            queue(accessPoint, TransactionTaskFactory.createResetCoprocessorTransaction(accessPoint, callerID, requestID));
            return;
        case COPROCESSOR_READD_LINK_PARTNER:
            // With an empty device map the caller is answered RESPONSE_ACK here, and the
            // transactions the factory returns are still queued afterwards.
            if (accessPoint.getDeviceMap().isEmpty()) {
                answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
            }
            for (Transaction transaction : TransactionTaskFactory.createReaddLinkPartnerTransactions(accessPoint,
                    callerID, requestID)) {
                queue(accessPoint, transaction);
            }
            return;
        case ACCESS_POINT_UPDATE:
            updateAccessPoint(accessPoint, callerID, requestID);
            return;
        default:
            break;
        }
        // Only device commands reach this point, since every access-point command above returns.
        final HMIPDevice device = device(accessPointID, command.getString("deviceID"));
        switch (type) {
        case DEVICE_SET_VALUE:
            try {
                // Missing "values" become an empty map; "deviantAddress" is passed on as given,
                // possibly null.
                queue(accessPoint, TransactionTaskFactory.createSetValueTransaction(accessPoint, device, channelIndex,
                        command.getJsonObject("values", new JsonObject()).getMap(), command.getString("deviantAddress"),
                        callerID, requestID));
            } catch (IllegalArgumentException e) {
                // If the channel lookup throws, its exception is raised instead of
                // ParameterNotFoundException.
                device.getChannel(channelIndex);
                throw new ParameterNotFoundException(e.getMessage());
            }
            break;
        case LINK_ASK_ALL:
            new LinkSubcommandHandler(vertx).handleAskLinksCommand(callerID, requestID, accessPoint, device, channelIndex);
            break;
        case LINK_ASK_CONFIG:
            // The channel is looked up first, so an exception from that lookup is raised before
            // the link handler runs.
            device.getChannel(channelIndex);
            new LinkSubcommandHandler(vertx).handleAskLinkConfigCommand(callerID, requestID, accessPoint, device,
                    channelIndex, command.getString("linkPartnerID"), command.getInteger("linkPartnerChannelIndex", -1));
            break;
        case DEVICE_ASK_VALUE:
            queue(accessPoint, TransactionTaskFactory.createAskValueTransaction(accessPoint, device, channelIndex,
                    callerID, requestID));
            break;
        case DEVICE_ASK_CONFIG:
            queue(accessPoint, TransactionTaskFactory.createConfigReadTransaction(accessPoint, device, channelIndex,
                    callerID, requestID));
            break;
        case DEVICE_ASK_SERVICE_PARAMETER:
            queue(accessPoint, TransactionTaskFactory.createServiceTransaction(accessPoint, device, HmIPFrame.SERVICE_ASK,
                    callerID, requestID));
            break;
        case DEVICE_ASK_ROUTING_TABLE:
            queue(accessPoint, TransactionTaskFactory.createServiceTransaction(accessPoint, device, HmIPFrame.ROUTING_ASK,
                    callerID, requestID));
            break;
        case DEVICE_UPDATE:
            // A reachable device starts the update at once; any other device is marked
            // DELIVERING_FIRMWARE and saved, so that state outlives a restart of this handler.
            if (device.isReachable()) {
                HMIPTransactionWorkerVerticle.startUpdate(vertx, accessPoint, device, callerID, requestID);
            } else {
                // delivered when the device next sends
                device.setUpdateState(HMIPDeviceFirmwareUpdateState.DELIVERING_FIRMWARE);
                saveDevice(device);
                answer(accessPointID, callerID, requestID, BackendNotificationType.TRANSMISSION_PENDING);
            }
            break;
        // Cancel is refused with RESPONSE_NAK unless the device is in DELIVERING_FIRMWARE and the
        // transaction manager holds no transaction for its address, which would mean the update is
        // already running.
        default: // DEVICE_UPDATE_CANCEL: only an update that waits for the device, not a running one
            if (device.getUpdateState() != HMIPDeviceFirmwareUpdateState.DELIVERING_FIRMWARE
                    || accessPoint.getTransactionManager().hasTransactionFor(device.getAddress())) {
                answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
            } else if (device.isReachable()) {
                queue(accessPoint, TransactionTaskFactory.createUpdateCancelTransaction(accessPoint, device, callerID,
                        requestID));
            } else {
                TransactionTaskFactory.firmwareStateChanged(vertx, accessPoint, device,
                        HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE, callerID, requestID);
                answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
            }
        }
    }

    /**
     * A remote access point gets the PERFORM_UPDATE frame (through "access.point.outgoing") when it
     * reported a newer firmware; a local adapter cannot be updated over the air: RESPONSE_NAK.
     */
    private void updateAccessPoint(final ShareableHMIPAccessPoint accessPoint, final String callerID,
            final int requestID) {
        // An access point without an entry under its ID in this shared map, without a newer
        // version, or without a pack version is answered RESPONSE_NAK.
        final LocalMap<String, Object> connected = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
        final String version = accessPoint.getVersionInformation().getPackVersion();
        if (connected.get(accessPoint.getID()) == null || !accessPoint.getVersionInformation().isNewVersionAvailable()
                || version == null) {
            answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK);
            return;
        }
        // The pack version string's bytes go out as the frame data; RESPONSE_ACK follows as soon
        // as the message is sent, not when the access point confirms it.
        vertx.eventBus().send("access.point.outgoing", new JsonObject().put("AccessPointId", accessPoint.getID())
                .put("FrameData", version.getBytes()).put("PerformFirmwareUpdate", true));
        answer(accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
    }

    /**
     * The worker is started only when the manager accepted the transaction; on false nothing is
     * started here.
     */
    private void queue(final ShareableHMIPAccessPoint accessPoint, final Transaction transaction) {
        if (accessPoint.getTransactionManager().addTransaction(transaction)) {
            startTransaction(accessPoint);
        }
    }

    /**
     * Stores the device under its ID, so a changed update state is kept.
     */
    private void saveDevice(final HMIPDevice device) {
        sendPersistenceCommandObject(new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID()).toJson());
    }

    /**
     * Builds the fields every subsystem message carries, with the command type as its enum name;
     * callers add command-specific fields to the returned object.
     */
    private static JsonObject subsystemCommand(final String accessPointID, final String callerID, final int requestID,
            final TransactionSubsystemCommandType type) {
        return new JsonObject().put("commandType", type.name()).put("accessPointID", accessPointID)
                .put("callerID", callerID).put("requestID", requestID);
    }
}
