package de.eq3.cbcs.server.core.vertx.backendhandler;

import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The backend commands about access points: the list, the blacklist, loading one access point
 * from persistence, the exchange of an access point, and loading a device firmware.
 */
public class AccessPointSubcommandHandler extends AbstractSubcommandHandler {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointSubcommandHandler.class);

    public AccessPointSubcommandHandler(final Vertx vertx) {
        super(vertx);
    }

    /**
     * Fetched on every call, so each command sees the current shared map.
     */
    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints() {
        return vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
    }

    /**
     * Answers RESPONSE_ACCESS_POINT_LIST with every access point of the object model.
     */
    public void handleGetAllAccessPointsCommand(final String callerID, final int requestID) {
        final List<AccessPointListNotificationDTO.AccessPointEntry> entries = new ArrayList<>();
        // An empty object model still gets an answer, with an empty list.
        for (final ShareableHMIPAccessPoint accessPoint : accessPoints().values()) {
            entries.add(new AccessPointListNotificationDTO.AccessPointEntry(accessPoint.getID(), accessPoint.getAddress(),
                    accessPoint.isConnected()));
        }
        sendBackendResponseObject(new AccessPointListNotificationDTO(callerID, requestID,
                BackendNotificationType.RESPONSE_ACCESS_POINT_LIST, entries).toJson());
    }

    /**
     * Puts the access point on the blacklist, so that it is refused when it connects, and closes its
     * connection when it is connected.
     */
    public void handleAddToBlacklistCommand(final String callerID, final int requestID, final String accessPointID) {
        final LocalMap<String, ShareableAccessPointBlackListItem> blacklist = vertx.sharedData()
                .getLocalMap("server.hmip.core.access.point.blacklist");
        // Keys are stored upper-cased, so the refusal matches the SGTIN whatever its case.
        // accessPointID must not be null here.
        blacklist.put(accessPointID.toUpperCase(), new ShareableAccessPointBlackListItem("backend command from " + callerID));
        final ShareableHMIPAccessPoint accessPoint = accessPoints().get(accessPointID);
        // Only a connected access point gets a terminate request. One that is not connected is
        // refused when it next connects.
        if (accessPoint != null && accessPoint.isConnected()) {
            // AccessPointCommDevice closes the WebSocket of this SGTIN.
            vertx.eventBus().publish("access.point.connection.terminate", new JsonObject()
                    .put("AccessPointId", accessPointID)
                    .put("connectionTerminateEventOrigin", "connectionTerminateReasonAdapterBackendCommand"));
        }
        logger.info("AP {}: blacklisted by {}", accessPointID, callerID);
        answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
    }

    /**
     * Takes the access point off the blacklist; RESPONSE_NAK when it was not on it.
     */
    public void handleRemoveFromBlacklistCommand(final String callerID, final int requestID, final String accessPointID) {
        final LocalMap<String, ShareableAccessPointBlackListItem> blacklist = vertx.sharedData()
                .getLocalMap("server.hmip.core.access.point.blacklist");
        // The ID is upper-cased the same way as when it was added, so the lookup matches. The
        // removed value shows whether an entry was there.
        final boolean listed = blacklist.remove(accessPointID.toUpperCase()) != null;
        answer(accessPointID, callerID, requestID,
                listed ? BackendNotificationType.RESPONSE_ACK : BackendNotificationType.RESPONSE_NAK);
    }

    /**
     * Asks the persistence to load the stored access point into "devicemanagement.hmip.accesspoints";
     * RESPONSE_ACK once it is there, RESPONSE_NAK when it is not stored.
     */
    public void handleLoadCommand(final String callerID, final int requestID, final String accessPointID) {
        sendPersistenceCommandObject(new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_ACESS_POINT, accessPointID).toJson(), reply -> {
                    // A successful reply alone is not enough. ACK is sent only when the access
                    // point is in the object model after the reply, so a LOAD of an unstored ID
                    // ends in NAK.
                    final boolean loaded = reply.succeeded() && accessPoints().get(accessPointID) != null;
                    answer(accessPointID, callerID, requestID,
                            loaded ? BackendNotificationType.RESPONSE_ACK : BackendNotificationType.RESPONSE_NAK);
                });
    }

    /**
     * Prepares the exchange of an access point. The exchange itself runs when the new adapter
     * starts (HMIPTRXInitialResponseListener): it takes over the devices of the one access point
     * known before it, when exchange is allowed (one local adapter, no remote access points; see
     * LocalServerAdapterInitialization). So the object model already records the old access point
     * when it is the only one known and the new one is not known yet: RESPONSE_ACK. Otherwise the
     * exchange cannot run: RESPONSE_NAK.
     */
    public void handleExchangeInitCommand(final String callerID, final int requestID, final String oldAccessPointID,
            final String newAccessPointID) {
        final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = accessPoints();
        // Every condition must hold: both IDs are given, the old one is known and the new one is
        // not, and it is the only access point known. The two property checks stand for one local
        // adapter and no remote access points.
        final boolean possible = oldAccessPointID != null && newAccessPointID != null
                && accessPoints.get(oldAccessPointID) != null && accessPoints.get(newAccessPointID) == null
                && accessPoints.size() == 1 && !ServiceProperties.getBool("Adapter.Remote.Enabled", false)
                && !ServiceProperties.has("Adapter.{0}.Type", 2);
        logger.info("AP {}: exchange to {} {}", oldAccessPointID, newAccessPointID,
                possible ? "runs when the new adapter starts" : "is not possible");
        // The answer carries the old ID, since the new one is not known to the server yet.
        answer(oldAccessPointID, callerID, requestID,
                possible ? BackendNotificationType.RESPONSE_ACK : BackendNotificationType.RESPONSE_NAK);
    }

    /**
     * Loads the firmware file "DEVICETYPE_MANUFACTURER.bin" (decimal numbers) of the folder named by
     * "Firmware.Directory" into the LocalMap "server.hmip.core.device.firmware" (key
     * {@link DeviceTypeMapKey}, value the file's bytes), where the device update takes it from.
     * RESPONSE_ACK when loaded, RESPONSE_NAK when the file cannot be read.
     */
    public void handleLoadFirmwareCommand(final String callerID, final int requestID, final int deviceTypeID,
            final int manufacturerCode) {
        // The name joins the decimal type and manufacturer code. For example, type 42 and
        // manufacturer 1 give "42_1.bin" in "data/firmware" when "Firmware.Directory" is not set.
        final File file = new File(ServiceProperties.get("Firmware.Directory", "data/firmware"),
                deviceTypeID + "_" + manufacturerCode + ".bin");
        // The result starts as ACK; only a read failure turns it into NAK.
        BackendNotificationType result = BackendNotificationType.RESPONSE_ACK;
        try {
            // The whole file is read into memory before it is stored.
            final byte[] firmware = Files.readAllBytes(file.toPath());
            final LocalMap<DeviceTypeMapKey, byte[]> firmwares = vertx.sharedData()
                    .getLocalMap("server.hmip.core.device.firmware");
            // The key takes the manufacturer first, the reverse of the order in the file name.
            // Loading again replaces the firmware stored for that type.
            firmwares.put(new DeviceTypeMapKey(manufacturerCode, deviceTypeID), firmware);
            logger.info("Firmware {} loaded ({} bytes)", file, firmware.length);
        } catch (final IOException e) {
            logger.warn("Firmware {} cannot be read: {}", file, e.toString());
            result = BackendNotificationType.RESPONSE_NAK;
        }
        // A firmware belongs to a device type, not to an access point, so no access point ID is
        // sent.
        answer(null, callerID, requestID, result);
    }
}
