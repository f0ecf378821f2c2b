/*
 * Receives backend commands as JSON on the event bus and routes each one, by its commandType, to
 * one of five handlers. start builds the handlers, registers the consumer and then fulfils the
 * backend.ready condition. handleCommand reads the common fields and lets handleObjectModelCommand
 * try the access-point, device and link commands first. Only when that returns false does it
 * dispatch the coprocessor and over-the-air commands. Exceptions thrown on the way are mapped in
 * handleCommand to a notification type, published for the same accessPointID, callerID and
 * requestID.
 */
package de.eq3.cbcs.server.core.backend;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.lib.remotecommadapter.adapter.DutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.backendhandler.AccessPointSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.LinkSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.backendhandler.OverTheAirSubcommandHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.shell.DeviceDeleteMode;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

/**
 * The backend: takes the commands sent to "backend.command.hmip" (the JSON of an
 * AccessPointCommandDTO with the command's own fields, see EventBusLowLevelAPI) and answers on
 * "backend.notification.hmip".
 */
@WaitForCondition("persistent.data.loaded")
public class HMIPBackendVerticle extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPBackendVerticle.class);

    /**
     * Each handler is built once in start, before the consumer exists, so handleCommand never sees
     * a null handler.
     */
    private CoprocessorCommandHandler coprocessorCommandHandler;
    private AccessPointSubcommandHandler accessPointHandler;
    private DeviceSubcommandHandler deviceHandler;
    private LinkSubcommandHandler linkHandler;
    private OverTheAirSubcommandHandler overTheAirHandler;

    @Override
    public void start() {
        // The handlers are created before the consumer is registered on the next lines, because a
        // command could arrive as soon as the consumer exists.
        coprocessorCommandHandler = new CoprocessorCommandHandler(vertx);
        accessPointHandler = new AccessPointSubcommandHandler(vertx);
        deviceHandler = new DeviceSubcommandHandler(vertx);
        linkHandler = new LinkSubcommandHandler(vertx);
        overTheAirHandler = new OverTheAirSubcommandHandler(vertx);
        // polls the duty cycle of every connected access point ("Adapter.DutyCyclePeriod")
        new DutyCycleEventListener(vertx);
        // Every message body is expected to be a JSON object carrying at least commandType; the
        // consumer runs on this verticle's context.
        vertx.eventBus().<JsonObject>consumer("backend.command.hmip", this::handleCommand);
        // Runs last, so the backend.ready condition is fulfilled only once commands can actually
        // be received.
        ready();
    }

    @EnsuresCondition("backend.ready")
    private void ready() {
        Condition.fulfilled(this);
    }

    private void handleCommand(Message<JsonObject> message) {
        JsonObject command = message.body();
        BackendCommandType type = BackendCommandType.valueOf(command.getString("commandType"));
        String accessPointID = command.getString("accessPointID");
        String callerID = command.getString("callerID");
        // A missing requestID becomes -1, while callerID and accessPointID stay null when absent;
        // all three are copied unchanged into any answer.
        int requestID = command.getInteger("requestID", -1);
        try {
            // Object-model commands are tried first; a false return means the type is not one of
            // them and the switch below decides.
            if (!handleObjectModelCommand(type, command, accessPointID, callerID, requestID)) {
                switch (type) {
                // Only these two types go to the coprocessor handler; it receives no command body.
                case COPROCESSOR_GET_DUTY_CYCLE:
                case COPROCESSOR_GET_DEFAULT_IP:
                    coprocessorCommandHandler.handle(type, accessPointID, callerID, requestID);
                    break;
                // These types need a radio exchange, and the over-the-air handler gets the full
                // command JSON to read its own fields.
                case INCLUSION_MODE_ENABLE:
                case INCLUSION_MODE_ENABLE_ALL_DEVICES:
                case INCLUSION_MODE_STOP:
                case DEVICE_SET_VALUE:
                case DEVICE_ASK_VALUE:
                case DEVICE_ASK_CONFIG:
                case DEVICE_ASK_SERVICE_PARAMETER:
                case DEVICE_ASK_ROUTING_TABLE:
                case DEVICE_UPDATE:
                case DEVICE_UPDATE_CANCEL:
                case ACCESS_POINT_UPDATE:
                case COPROCESSOR_RESET:
                case COPROCESSOR_READD_LINK_PARTNER:
                case LINK_ASK_ALL:
                case LINK_ASK_CONFIG:
                    overTheAirHandler.handle(type, command, accessPointID, callerID, requestID);
                    break;
                // Any type handled by neither path is logged and answered with RESPONSE_NAK, so
                // the caller still gets a reply.
                default:
                    logger.warn("Backend command {} is not supported", type);
                    answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
                }
            }
        } catch (DeviceNotFoundException e) {
            // The catches are ordered from specific to general, and IllegalArgumentException must
            // come before Exception or it would be reported as a plain NAK.
            answer(accessPointID, callerID, requestID, BackendNotificationType.DEVICE_NOT_FOUND);
        } catch (WrongAccessPointException e) {
            answer(accessPointID, callerID, requestID, BackendNotificationType.WRONG_ACCESS_POINT);
        } catch (ParameterNotFoundException e) {
            answer(accessPointID, callerID, requestID, BackendNotificationType.PARAMETER_NOT_FOUND);
        } catch (ConversionException e) {
            answer(accessPointID, callerID, requestID, BackendNotificationType.CONVERSION_ERROR);
        } catch (IllegalArgumentException e) {
            // the object model's answer to a channel index the device does not have
            answer(accessPointID, callerID, requestID, BackendNotificationType.INVALID_CHANNEL);
        } catch (Exception e) {
            // Checked exceptions not listed above, such as InvalidParameterLengthException, and
            // any other runtime failure end here, logged with the whole command JSON.
            logger.error("Backend command " + command.encode() + " failed", e);
            answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
        }
    }

    /**
     * The commands on the object model: access points, devices, configuration and links.
     *
     * @return false for a command that is not one of them
     */
    private boolean handleObjectModelCommand(BackendCommandType type, JsonObject command, String accessPointID,
            String callerID, int requestID) throws DeviceNotFoundException, WrongAccessPointException,
            ParameterNotFoundException, ConversionException, InvalidParameterLengthException {
        // Both indices default to -1 when absent; they are read for every command but used only by
        // the device and link cases below.
        int channelIndex = command.getInteger("channelIndex", -1);
        int partnerChannelIndex = command.getInteger("linkPartnerChannelIndex", -1);
        switch (type) {
        // First switch: commands that need no device; each returns true right after its handler
        // runs.
        case ACCESS_POINT_GET_ALL:
            accessPointHandler.handleGetAllAccessPointsCommand(callerID, requestID);
            return true;
        case ACCESS_POINT_EXCHANGE_INIT:
            accessPointHandler.handleExchangeInitCommand(callerID, requestID, accessPointID,
                    command.getString("newAccessPointID"));
            return true;
        case ACCESS_POINT_LOAD:
            accessPointHandler.handleLoadCommand(callerID, requestID, accessPointID);
            return true;
        case ACCESS_POINT_ADD_TO_BLACKLIST:
            accessPointHandler.handleAddToBlacklistCommand(callerID, requestID, accessPointID);
            return true;
        case ACCESS_POINT_REMOVE_FROM_BLACKLIST:
            accessPointHandler.handleRemoveFromBlacklistCommand(callerID, requestID, accessPointID);
            return true;
        case FIRMWARE_LOAD:
            accessPointHandler.handleLoadFirmwareCommand(callerID, requestID, command.getInteger("deviceTypeID"),
                    command.getInteger("manufacturerCode"));
            return true;
        case DEVICE_GET_ALL:
            // The access point is resolved through the device handler, so an unknown access point
            // fails with whatever that lookup throws.
            deviceHandler.handleGetAllDevicesCommand(callerID, requestID, deviceHandler.accessPoint(accessPointID));
            return true;
        default:
            break;
        }
        HMIPDevice device;
        // Second switch: resolves the addressed device for every device-bound type and returns
        // false for all other types, so handleCommand falls through to its own switch.
        switch (type) {
        case DEVICE_DELETE:
        case DEVICE_GET_VALUE:
        case DEVICE_GET_CONFIG:
        case DEVICE_SET_CONFIG:
        case DEVICE_RESTORE_CONFIG:
        case DEVICE_CLONE_CONFIG:
        case LINK_CREATE:
        case LINK_REMOVE:
        case LINK_CREATE_CENTRAL_DEVICE:
        case LINK_REMOVE_CENTRAL_DEVICE:
        case LINK_GET_ALL:
        case LINK_SET_CONFIG:
        case LINK_GET_CONFIG:
            // The lookup takes the access point and the deviceID; its declared exceptions
            // propagate to handleCommand, which turns them into DEVICE_NOT_FOUND or
            // WRONG_ACCESS_POINT.
            device = deviceHandler.device(accessPointID, command.getString("deviceID"));
            break;
        default:
            return false;
        }
        // Resolved after the device, so a device error is reported before any access-point error.
        ShareableHMIPAccessPoint accessPoint = deviceHandler.accessPoint(accessPointID);
        switch (type) {
        case DEVICE_DELETE:
            deviceHandler.handleDeleteDeviceCommand(callerID, requestID, accessPoint, device,
                    DeviceDeleteMode.valueOf(command.getString("deleteMode", DeviceDeleteMode.Normal.name())));
            break;
        case DEVICE_GET_VALUE:
            deviceHandler.handleGetValueCommand(callerID, requestID, accessPoint, device, channelIndex);
            break;
        case DEVICE_GET_CONFIG:
            deviceHandler.handleGetConfigCommand(callerID, requestID, accessPoint, device, channelIndex);
            break;
        case DEVICE_SET_CONFIG:
            // A missing values object becomes an empty JSON object, so the handler always gets a
            // non-null map.
            deviceHandler.handleSetConfigCommand(callerID, requestID, accessPoint, device, channelIndex,
                    command.getJsonObject("values", new JsonObject()).getMap());
            break;
        case DEVICE_RESTORE_CONFIG:
            deviceHandler.handleRestoreConfigCommand(callerID, requestID, accessPoint, device, channelIndex);
            break;
        case DEVICE_CLONE_CONFIG:
            deviceHandler.handleCloneConfigCommand(callerID, requestID, accessPoint, device, channelIndex,
                    deviceHandler.device(accessPointID, command.getString("targetDeviceID")));
            break;
        case LINK_CREATE:
            linkHandler.handleCreateLinkCommand(callerID, requestID, accessPoint, device, channelIndex,
                    deviceHandler.device(accessPointID, command.getString("linkPartnerID")), partnerChannelIndex);
            break;
        case LINK_REMOVE:
            linkHandler.handleRemoveLinkCommand(callerID, requestID, accessPoint, device, channelIndex,
                    deviceHandler.device(accessPointID, command.getString("linkPartnerID")), partnerChannelIndex);
            break;
        case LINK_CREATE_CENTRAL_DEVICE:
            linkHandler.handleCreateCentralDeviceLinkCommand(callerID, requestID, accessPoint, device, channelIndex,
                    partnerChannelIndex);
            break;
        case LINK_REMOVE_CENTRAL_DEVICE:
            linkHandler.handleRemoveCentralDeviceLinkCommand(callerID, requestID, accessPoint, device, channelIndex,
                    partnerChannelIndex);
            break;
        case LINK_GET_ALL:
            linkHandler.handleGetLinksCommand(callerID, requestID, accessPoint, device, channelIndex);
            break;
        case LINK_SET_CONFIG:
            linkHandler.handleSetLinkConfigCommand(callerID, requestID, accessPoint, device, channelIndex,
                    deviceHandler.device(accessPointID, command.getString("linkPartnerID")), partnerChannelIndex,
                    command.getJsonObject("values", new JsonObject()).getMap());
            break;
        default: // LINK_GET_CONFIG
            // The channel is looked up first so a bad index fails before the handler, which gets
            // the partner only as a raw id string and not as a resolved device.
            device.getChannel(channelIndex);
            linkHandler.handleGetLinkConfigCommand(callerID, requestID, accessPoint, device, channelIndex,
                    command.getString("linkPartnerID"), partnerChannelIndex);
        }
        // Reached only after one of the third switch's cases has run.
        return true;
    }

    /**
     * Publishes rather than sends, so every listener on the address receives it and picks its own
     * answer by callerID and requestID; unlike the transaction answers, no caller is skipped.
     */
    private void answer(String accessPointID, String callerID, int requestID, BackendNotificationType type) {
        vertx.eventBus().publish("backend.notification.hmip",
                new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson());
    }
}
