package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Exchanges an access point (radio module) for a new one: the devices and the security-counter
 * data of the old access point move to the new one, in the shared map
 * "devicemanagement.hmip.accesspoints" and in persistence, and the old one is removed.
 * <p>
 * As a reply handler it receives the old access point's stored network-key backup (reply to
 * LOAD_NETWORK_KEY_EXCHANGE_DATA). Only the module that made the backup can read it, so the backup
 * goes to the KeyServer (KeyServerOperation) with the new module's MIC and nonce (LocalMap
 * "server.hmip.core.access.point.exchange.metadata"), which answers it encrypted for the new
 * module ("jdEncNWK"). That is stored under the new id and the new access point is marked
 * RESTORE_NEEDED, so the adapter start-up writes that key into the new module. Without a backup,
 * or when the KeyServer refuses, the exchange is rejected, because the devices could not talk to
 * the new module.
 * <p>
 * The outcome is published on "backend.notification.hmip" as RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL
 * or RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED for the new access point; nothing else is published
 * before it, since the waiting adapter start-up takes the first notification it sees.
 */
public class GetEncryptedNetworkkeyResponseHandler implements Handler<AsyncResult<Message<JsonObject>>> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(GetEncryptedNetworkkeyResponseHandler.class);

    private final Vertx vertx;
    private final ShareableHMIPAccessPoint oldAccessPoint;
    private final ShareableHMIPAccessPoint newAccessPoint;
    private final String caller;
    private final int requestId;

    public GetEncryptedNetworkkeyResponseHandler(final Vertx vertx, final ShareableHMIPAccessPoint oldAccessPoint,
            final ShareableHMIPAccessPoint newAccessPoint, final String caller, final int requestId) {
        this.vertx = vertx;
        this.oldAccessPoint = oldAccessPoint;
        this.newAccessPoint = newAccessPoint;
        this.caller = caller;
        this.requestId = requestId;
    }

    @Override
    public void handle(final AsyncResult<Message<JsonObject>> reply) {
        EncryptedNetworkKey key = null;
        if (reply.failed()) {
            logger.error("AP {}: could not load the network key backup", oldAccessPoint.getID(), reply.cause());
        } else if (reply.result().body() != null) {
            final AccessPointNetworkKeyExchangeDTO backup = new AccessPointNetworkKeyExchangeDTO();
            backup.init(reply.result().body());
            key = backup.getEncryptedNetworkKey();
        }
        if (key == null) {
            logger.error("AP {}: no network key backup, exchange to {} rejected", oldAccessPoint.getID(),
                    newAccessPoint.getID());
            publishResult(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED);
            return;
        }
        final AccessPointExchangeMetaData metaData = vertx.sharedData()
                .<String, AccessPointExchangeMetaData>getLocalMap("server.hmip.core.access.point.exchange.metadata")
                .get(newAccessPoint.getID());
        final byte[] newSgtin = ByteArrayUtils.getBytes(newAccessPoint.getID());
        new KeyServerOperation(vertx, (operation, result) -> {
            final String newKey = ((KeyServerReplyAndInclusionDataContainer) result).getKeyServerReply().getString("jdEncNWK");
            if (newKey == null) {
                logger.error("AP {}: KeyServer refused the network key for {}, exchange rejected", oldAccessPoint.getID(),
                        newAccessPoint.getID());
                publishResult(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED);
                return;
            }
            final PersistenceAccessPointNetworkKeyExchangeCommandDTO saveKey = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, newAccessPoint.getID(),
                    new AccessPointNetworkKeyExchangeDTO(new EncryptedNetworkKey(ByteArrayUtils.getBytes(newKey))));
            vertx.eventBus().send("persistence.hmip", saveKey.toJson());
            handleNetworkKeyExchange(true);
        }).execute(oldAccessPoint.getID(), null, newSgtin, metaData == null ? null : metaData.getNonce(),
                metaData == null ? null : metaData.getMic(), key.getKey(), null, 0, null);
    }

    /**
     * Moves the old access point's devices and data to the new access point and publishes
     * RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL.
     *
     * @param networkKeyMoved
     *            true when the old network-key backup was stored under the new id; the new access
     *            point is then marked RESTORE_NEEDED. False when the new module keeps its own key
     *            (for example a configured network key).
     */
    public void handleNetworkKeyExchange(final boolean networkKeyMoved) {
        final String oldID = oldAccessPoint.getID();
        final String newID = newAccessPoint.getID();
        logger.info("Moving devices of access point {} to {}", oldID, newID);

        // The adapter start-up derives the security counter of an exchanged module from these two.
        newAccessPoint.setFirstConnectTimestamp(oldAccessPoint.getFirstConnectTimestamp());
        newAccessPoint.setSecurityCounterOffset(oldAccessPoint.getSecurityCounterOffset());
        if (networkKeyMoved) {
            newAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
        }

        // An entry under the access point's own address stays behind. The devices are put into
        // the live map, not added: addDevice would reset their cyclic timeout to the default.
        final List<HMIPDevice> devices = new ArrayList<HMIPDevice>();
        for (final Map.Entry<String, HMIPDevice> entry : oldAccessPoint.getDeviceMap().entrySet()) {
            if (!entry.getKey().equals(oldAccessPoint.getAddress())) {
                final HMIPDevice device = entry.getValue();
                device.setAccessPoint(newAccessPoint);
                newAccessPoint.getDeviceMap().put(entry.getKey(), device);
                devices.add(device);
            }
        }

        final LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
                .getLocalMap("devicemanagement.hmip.accesspoints");
        oldAccessPoint.setConnected(false);
        accessPoints.remove(oldID);
        accessPoints.put(newID, newAccessPoint);

        // The new access point is stored before its devices point to it; the old one goes last.
        vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, newID).toJson());
        for (final HMIPDevice device : devices) {
            vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
        }
        vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(
                PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, oldID).toJson());

        logger.info("Access point {} exchanged to {} with {} devices", oldID, newID, devices.size());
        publishResult(BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL);
    }

    private void publishResult(final BackendNotificationType type) {
        final AccessPointNotificationDTO notification = new AccessPointNotificationDTO(newAccessPoint.getID(), caller,
                requestId, type);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }
}
