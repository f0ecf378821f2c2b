package de.eq3.cbcs.vertx.eventbus.shell;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Sends the command shell's backend commands to "backend.command.hmip", fire-and-forget. The
 * backend answers with notifications on "backend.notification.hmip" carrying the same requestID.
 * <p>
 * Every command is the JSON of {@link AccessPointCommandDTO}: "commandType", "accessPointID",
 * "callerID" (always "EventBusCommandShell") and "requestID". The method comments list the further
 * keys. Device and access point IDs are SGTIN strings, byte arrays are upper-case hex, parameter
 * maps are JSON objects (parameter name to value).
 */
public class EventBusLowLevelAPI {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(EventBusLowLevelAPI.class);

    /**
     * Sent as "callerID" in every command this class builds; notifications answering a command
     * carry the caller ID back.
     */
    private static final String CALLER_ID = "EventBusCommandShell";

    /**
     * The local key that "inc" sends when no key was entered: 16 zero bytes.
     */
    public static final byte[] DEFAULT_DEVICE_LOCAL_KEY = new byte[16];

    /**
     * The kind of key sent with INCLUSION_MODE_ENABLE (JSON key "keyType", the constant name).
     */
    public enum KeyType {
        /** The device's own local key ("key" holds it). */
        LOCALKEY,
        /** No device key: the device is included with the master key ("key" is null). */
        MASTERKEY,
        /** The default device key, not asked from the user. */
        DEFAULT
    }

    /**
     * How the user writes a device key in the shell.
     */
    public enum NumberSystem {
        HEX,
        BASE32
    }

    /**
     * One generator shared by all instances; java.util.Random is thread-safe, so concurrent calls
     * to nextRequestID need no lock.
     */
    private static final Random random = new Random();

    private final Vertx vertx;

    public EventBusLowLevelAPI(Vertx vertx) {
        this.vertx = vertx;
    }

    /**
     * @return a random request ID from 0 to Integer.MAX_VALUE - 1 (IDs may repeat)
     */
    public static int nextRequestID() {
        // nextInt(bound) returns 0 to bound - 1, so an ID is never negative. It therefore never
        // equals -1, the request ID of notifications that answer no command. With bound 2147483647
        // the largest ID is 2147483646.
        return random.nextInt(Integer.MAX_VALUE);
    }

    /** ACCESS_POINT_GET_ALL, "accessPointID" null; answered by RESPONSE_ACCESS_POINT_LIST. */
    public void getAllAccessPoints(int requestID) {
        // The access point is null because the answer lists every access point.
        send(command(null, requestID, BackendCommandType.ACCESS_POINT_GET_ALL));
    }

    /**
     * INCLUSION_MODE_ENABLE for one device: "deviceID", "key" (hex, null when there is none) and
     * "keyType" ({@link KeyType} name).
     */
    public void enableInclusionMode(String accessPointID, String deviceSGTIN, int requestID, byte[] key, KeyType keyType) {
        // "key" and "keyType" must agree: MASTERKEY goes with no key, LOCALKEY with the device's
        // own key. keyType must not be null, since name() on null throws NullPointerException.
        send(deviceCommand(accessPointID, deviceSGTIN, requestID, BackendCommandType.INCLUSION_MODE_ENABLE)
                .put("key", ByteArrayUtils.getHexString(key))
                .put("keyType", keyType.name()));
    }

    /** INCLUSION_MODE_ENABLE_ALL_DEVICES, no further keys. */
    public void enableInclusionModeAllDevices(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.INCLUSION_MODE_ENABLE_ALL_DEVICES));
    }

    /** INCLUSION_MODE_STOP, no further keys. */
    public void stopInclusionMode(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.INCLUSION_MODE_STOP));
    }

    /** DEVICE_GET_ALL, no further keys; answered by RESPONSE_DEVICE_LIST. */
    public void getAllDevices(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.DEVICE_GET_ALL));
    }

    /** DEVICE_DELETE: "deviceID", "deleteMode" ({@link DeviceDeleteMode} name). */
    public void deleteDevice(String accessPointID, String deviceSGTIN, DeviceDeleteMode mode, int requestID) {
        // mode must not be null: name() on null throws NullPointerException.
        send(deviceCommand(accessPointID, deviceSGTIN, requestID, BackendCommandType.DEVICE_DELETE)
                .put("deleteMode", mode.name()));
    }

    /** DEVICE_GET_VALUE (values known to the server): "deviceID", "channelIndex". */
    public void getValue(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_GET_VALUE));
    }

    /** DEVICE_ASK_VALUE (asks the device): "deviceID", "channelIndex". */
    public void askValue(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_ASK_VALUE));
    }

    /** DEVICE_SET_VALUE: "deviceID", "channelIndex", "values". */
    public void setValue(String accessPointID, String deviceSGTIN, int channelIndex, Map<String, Object> values, int requestID) {
        // values must not be null, because the LinkedHashMap copy in toJson throws
        // NullPointerException on it. The copy keeps the caller's iteration order.
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_SET_VALUE)
                .put("values", toJson(values)));
    }

    /**
     * DEVICE_SET_VALUE sent to a deviant radio address: "deviceID", "channelIndex", "values",
     * "deviantAddress" (hex string, e.g. "F00005"; null means the device's own address).
     */
    public void setValue(String accessPointID, String deviceSGTIN, int channelIndex, Map<String, Object> values, int requestID,
            String deviantAddress) {
        // The key is put even when null, so the body always holds "deviantAddress".
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_SET_VALUE)
                .put("values", toJson(values))
                .put("deviantAddress", deviantAddress));
    }

    /** DEVICE_ASK_SERVICE_PARAMETER (the device's statistics): "deviceID". */
    public void askServiceParameter(String accessPointID, String deviceSGTIN, int requestID) {
        send(deviceCommand(accessPointID, deviceSGTIN, requestID, BackendCommandType.DEVICE_ASK_SERVICE_PARAMETER));
    }

    /** DEVICE_ASK_ROUTING_TABLE: "deviceID". */
    public void askRoutingTable(String accessPointID, String deviceSGTIN, int requestID) {
        send(deviceCommand(accessPointID, deviceSGTIN, requestID, BackendCommandType.DEVICE_ASK_ROUTING_TABLE));
    }

    /**
     * LINK_CREATE: "deviceID" (first device), "channelIndex" (its channel), "linkPartnerID"
     * (second device), "linkPartnerChannelIndex".
     */
    public void createLink(String accessPointID, String firstSGTIN, String secondSGTIN, int firstChannel, int secondChannel,
            int requestID) {
        // linkCommand takes the first device and its channel before the partner, while this method
        // lists both devices before both channels. Passing them in the wrong order links the wrong
        // channels without any error.
        send(linkCommand(accessPointID, firstSGTIN, firstChannel, secondSGTIN, secondChannel, requestID,
                BackendCommandType.LINK_CREATE));
    }

    /** LINK_REMOVE: the keys of {@link #createLink}. */
    public void removeLink(String accessPointID, String firstSGTIN, String secondSGTIN, int firstChannel, int secondChannel,
            int requestID) {
        send(linkCommand(accessPointID, firstSGTIN, firstChannel, secondSGTIN, secondChannel, requestID,
                BackendCommandType.LINK_REMOVE));
    }

    /**
     * LINK_CREATE_CENTRAL_DEVICE (link to the access point): "deviceID", "channelIndex",
     * "linkPartnerChannelIndex" (the central device's channel).
     */
    public void createCentralDeviceLink(String accessPointID, String deviceSGTIN, int channelIndex, int centralDeviceChannelIndex,
            int requestID) {
        // A channel command plus only the partner's channel: there is no "linkPartnerID", the
        // partner being the access point named in "accessPointID".
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.LINK_CREATE_CENTRAL_DEVICE)
                .put("linkPartnerChannelIndex", centralDeviceChannelIndex));
    }

    /** LINK_REMOVE_CENTRAL_DEVICE: the keys of {@link #createCentralDeviceLink}. */
    public void removeCentralDeviceLink(String accessPointID, String deviceSGTIN, int channelIndex, int centralDeviceChannelIndex,
            int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.LINK_REMOVE_CENTRAL_DEVICE)
                .put("linkPartnerChannelIndex", centralDeviceChannelIndex));
    }

    /** LINK_GET_ALL (links known to the server): "deviceID", "channelIndex"; answered by RESPONSE_LINK_LIST. */
    public void getLinks(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.LINK_GET_ALL));
    }

    /** LINK_ASK_ALL (asks the device): "deviceID", "channelIndex". */
    public void askLinks(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.LINK_ASK_ALL));
    }

    /** DEVICE_GET_CONFIG (configuration known to the server): "deviceID", "channelIndex". */
    public void getConfig(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_GET_CONFIG));
    }

    /** DEVICE_SET_CONFIG: "deviceID", "channelIndex", "values". */
    public void setConfig(String accessPointID, String deviceSGTIN, int channelIndex, Map<String, Object> values, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_SET_CONFIG)
                .put("values", toJson(values)));
    }

    /** DEVICE_ASK_CONFIG (asks the device): "deviceID", "channelIndex". */
    public void askConfig(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_ASK_CONFIG));
    }

    /**
     * LINK_SET_CONFIG: "deviceID", "channelIndex", "linkPartnerID", "linkPartnerChannelIndex",
     * "values".
     */
    public void setLinkConfig(String accessPointID, String deviceSGTIN, int channelIndex, String partnerSGTIN,
            int partnerChannelIndex, Map<String, Object> values, int requestID) {
        send(linkCommand(accessPointID, deviceSGTIN, channelIndex, partnerSGTIN, partnerChannelIndex, requestID,
                BackendCommandType.LINK_SET_CONFIG).put("values", toJson(values)));
    }

    /** LINK_GET_CONFIG: "deviceID", "channelIndex", "linkPartnerID", "linkPartnerChannelIndex". */
    public void getLinkConfig(String accessPointID, String deviceSGTIN, int channelIndex, String partnerSGTIN,
            int partnerChannelIndex, int requestID) {
        send(linkCommand(accessPointID, deviceSGTIN, channelIndex, partnerSGTIN, partnerChannelIndex, requestID,
                BackendCommandType.LINK_GET_CONFIG));
    }

    /** LINK_ASK_CONFIG (asks the device): the keys of {@link #getLinkConfig}. */
    public void askLinkConfig(String accessPointID, String deviceSGTIN, int channelIndex, String partnerSGTIN,
            int partnerChannelIndex, int requestID) {
        send(linkCommand(accessPointID, deviceSGTIN, channelIndex, partnerSGTIN, partnerChannelIndex, requestID,
                BackendCommandType.LINK_ASK_CONFIG));
    }

    /** DEVICE_RESTORE_CONFIG (the stored configuration sent again to a reset device): "deviceID", "channelIndex". */
    public void restoreConfig(String accessPointID, String deviceSGTIN, int channelIndex, int requestID) {
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_RESTORE_CONFIG));
    }

    /**
     * DEVICE_CLONE_CONFIG (copies the configuration of the first device's channel to the same
     * channel of the second): "deviceID", "channelIndex", "targetDeviceID".
     */
    public void cloneConfig(String accessPointID, String deviceSGTIN, int channelIndex, String secondDeviceSGTIN, int requestID) {
        // The one "channelIndex" applies to both devices; only the target device gets a key of its
        // own.
        send(channelCommand(accessPointID, deviceSGTIN, channelIndex, requestID, BackendCommandType.DEVICE_CLONE_CONFIG)
                .put("targetDeviceID", secondDeviceSGTIN));
    }

    /** DEVICE_UPDATE (device firmware update): "deviceID". */
    public void update(String accessPointID, String deviceSGTIN, int requestID) {
        send(deviceCommand(accessPointID, deviceSGTIN, requestID, BackendCommandType.DEVICE_UPDATE));
    }

    /** DEVICE_UPDATE_CANCEL (cancels a pending firmware update): "deviceID". */
    public void updateCancel(String accessPointID, String deviceSGTIN, int requestID) {
        send(deviceCommand(accessPointID, deviceSGTIN, requestID, BackendCommandType.DEVICE_UPDATE_CANCEL));
    }

    /** ACCESS_POINT_UPDATE (access point firmware update), no further keys. */
    public void updateAP(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.ACCESS_POINT_UPDATE));
    }

    /** COPROCESSOR_RESET (factory reset of the access point's coprocessor), no further keys. */
    public void resetAccessPointCoprocessor(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.COPROCESSOR_RESET));
    }

    /** COPROCESSOR_GET_DEFAULT_IP, no further keys. */
    public void getDefaultIpAccessPointCoprocessor(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.COPROCESSOR_GET_DEFAULT_IP));
    }

    /** COPROCESSOR_READD_LINK_PARTNER (writes the known devices to the coprocessor again), no further keys. */
    public void readdLinkPartnerAccessPointCoprocessor(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.COPROCESSOR_READD_LINK_PARTNER));
    }

    /**
     * FIRMWARE_LOAD: "accessPointID" null, a fresh requestID, "deviceTypeID", "manufacturerCode".
     */
    public void loadFirmware(int deviceTypeId, int manufacturerCode) {
        // The request ID is drawn here and not returned, so the caller cannot match an answer to
        // this command by requestID.
        send(command(null, nextRequestID(), BackendCommandType.FIRMWARE_LOAD)
                .put("deviceTypeID", deviceTypeId)
                .put("manufacturerCode", manufacturerCode));
    }

    /**
     * ACCESS_POINT_EXCHANGE_INIT: "accessPointID" is the old access point, "newAccessPointID" the
     * one that replaces it.
     */
    public void accessPointExchangeInit(String oldAccessPointID, String newAccessPointID, int requestID) {
        // The old access point fills the common "accessPointID" key; only the replacement needs a
        // key of its own.
        send(command(oldAccessPointID, requestID, BackendCommandType.ACCESS_POINT_EXCHANGE_INIT)
                .put("newAccessPointID", newAccessPointID));
    }

    /** ACCESS_POINT_LOAD (loads one access point from the persistence), no further keys. */
    public void accessPointLoad(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.ACCESS_POINT_LOAD));
    }

    /** ACCESS_POINT_ADD_TO_BLACKLIST, no further keys. */
    public void addAccessPointToBlacklist(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.ACCESS_POINT_ADD_TO_BLACKLIST));
    }

    /** ACCESS_POINT_REMOVE_FROM_BLACKLIST, no further keys. */
    public void removeAccessPointFromBlacklist(String accessPointID, int requestID) {
        send(command(accessPointID, requestID, BackendCommandType.ACCESS_POINT_REMOVE_FROM_BLACKLIST));
    }

    /**
     * Every builder starts here, so every command carries the same callerID. Each layer below puts
     * further keys on the returned JsonObject; put returns that same object, which allows
     * chaining.
     */
    private static JsonObject command(String accessPointID, int requestID, BackendCommandType type) {
        return new AccessPointCommandDTO(accessPointID, CALLER_ID, requestID, type).toJson();
    }

    private static JsonObject deviceCommand(String accessPointID, String deviceID, int requestID, BackendCommandType type) {
        return command(accessPointID, requestID, type).put("deviceID", deviceID);
    }

    /**
     * Builds on deviceCommand, so a channel command always holds "deviceID" as well.
     */
    private static JsonObject channelCommand(String accessPointID, String deviceID, int channelIndex, int requestID,
            BackendCommandType type) {
        return deviceCommand(accessPointID, deviceID, requestID, type).put("channelIndex", channelIndex);
    }

    /**
     * Builds on channelCommand; the partner keys come on top of the first device's "deviceID" and
     * "channelIndex".
     */
    private static JsonObject linkCommand(String accessPointID, String deviceID, int channelIndex, String linkPartnerID,
            int linkPartnerChannelIndex, int requestID, BackendCommandType type) {
        return channelCommand(accessPointID, deviceID, channelIndex, requestID, type)
                .put("linkPartnerID", linkPartnerID)
                .put("linkPartnerChannelIndex", linkPartnerChannelIndex);
    }

    /**
     * The caller's map is copied, so changing it after the call does not alter the command;
     * parameter order follows the caller's map. A null map throws NullPointerException.
     */
    private static JsonObject toJson(Map<String, Object> values) {
        return new JsonObject(new LinkedHashMap<>(values));
    }

    private void send(JsonObject command) {
        logger.debug("Sending backend command {}", command);
        // send is point-to-point to one handler and is given no reply handler, so a failed
        // delivery is not reported to the caller. Answers arrive separately as notifications
        // carrying the same requestID.
        vertx.eventBus().send("backend.command.hmip", command);
    }
}
