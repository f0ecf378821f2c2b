/*
 * Runs the radio side of each access point: one transaction at a time, matched with its answer,
 * plus inclusion of new devices and delivery of pending work to devices that send. A request
 * leaves through runNext and transmit and is tracked in the active map until finish ends it,
 * through a matching frame, a NACK, a timeout or a failed send; runNext is then called again for
 * the next one. Inclusion state lives in inclusions and is tied to its include transactions
 * through includeTransactions, so finish can end a single-device inclusion. The maps here are
 * plain HashMaps touched only by this verticle's handlers, while the access points and devices
 * come from the shared maps filled by the persistence verticle.
 */
package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.HmIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.backendhandler.DeviceSubcommandHandler;
import de.eq3.cbcs.server.core.vertx.dto.ts.TransactionSubsystemCommandType;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.server.local.base.internal.ShareableHomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The radio-out worker: runs the transaction queue of each access point, one transaction at a
 * time, and takes the frames the access points receive.
 * <ul>
 * <li>"rf.out.hmip" (StartWorkerDTO, "accessPointID"): work off the access point's queue. A
 * request goes out through the access point's adapter (its LowLevelMacSubsystem, for a wired
 * device its LowLevelMacWiredSubsystem); its answer is the frame from the addressed device with
 * the request's counter. A NACK, no answer within "Transaction.ResponseTimeout" ms or a failed
 * send ends the transaction as failed.</li>
 * <li>"transaction.subsystem" (see TransactionSubsystemCommandType): link configuration reads and
 * the inclusion mode of an access point (ends after "Inclusion.Timeout" seconds).</li>
 * <li>"rf.in.hmip" ("accessPointID", "frame" hex, from HMIPTRXListener): answers, announcements
 * of devices to include (the network key they get is "Network.Key", or the content of the file
 * "Network.Key.File"; without one inclusion is refused), and frames of known devices, which make
 * them reachable, publish their status and get what is pending for them (exclusion, links,
 * configuration, firmware).</li>
 * </ul>
 */
public class HMIPTransactionWorkerVerticle extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTransactionWorkerVerticle.class);

    /**
     * The lowest address address() hands out; a new device gets one above the highest address
     * already in use.
     */
    private static final int FIRST_DEVICE_ADDRESS = 0x100001;

    /** Transaction id of the sends; the module's answer to them is only logged (HMIPAdapterResponseListener). */
    private static final int TRANSACTION_ID_TRANSMIT = 102;

    /** The running transaction of an access point. */
    private static class Active {
        /**
         * The transaction that answers or fails once its frame arrives or the timer fires.
         */
        Transaction transaction;
        /**
         * The address a matching answer must come from: the transaction's device, or else the
         * access point's own address.
         */
        String address;
        /**
         * The counter the request was built with; only a frame carrying the same counter completes
         * the transaction.
         */
        byte counter;
        /**
         * Vert.x timer ID of the response timeout, cancelled in finish.
         */
        long timer;
    }

    /** The inclusion mode of an access point. */
    private static class Inclusion {
        /**
         * Null means any announcing device may be included; otherwise only this ID, and the mode
         * then ends after its first attempt.
         */
        String deviceID;
        InclusionKeyMode keyMode;
        byte[] key;
        /**
         * callerID and requestID carry the inclusion result back in answer().
         */
        String callerID;
        int requestID;
        long timer;
        /**
         * IDs of devices whose inclusion is under way, so a repeated announcement does not start a
         * second one.
         */
        final Set<String> running = new HashSet<>();
    }

    /**
     * Source of the random nonces used in the key exchange.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * At most one running transaction per access point ID; an entry here makes runNext wait.
     */
    private final Map<String, Active> active = new HashMap<>();
    /**
     * The last counter used per access point; see runNext for how it wraps.
     */
    private final Map<String, Integer> counters = new HashMap<>();
    private final Map<String, Inclusion> inclusions = new HashMap<>();
    /**
     * Maps each include transaction to the device ID it includes, so finish can clear the
     * inclusion state.
     */
    private final Map<Transaction, String> includeTransactions = new HashMap<>();
    /**
     * Include transactions of wired device types, sent on the wired bus although the device is not
     * yet known to the access point.
     */
    private final Set<Transaction> wiredInclusions = new HashSet<>();
    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
    private LocalMap<String, ShareableHMIPDevice> devices;

    @Override
    public void start() {
        accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        // Any message on this address only triggers the queue check; nothing but the access point
        // ID is read from its body.
        vertx.eventBus().<JsonObject>consumer("rf.out.hmip", message -> runNext(message.body().getString("accessPointID")));
        vertx.eventBus().<JsonObject>consumer("transaction.subsystem", this::handleCommand);
        vertx.eventBus().<JsonObject>consumer("rf.in.hmip", this::handleFrame);
    }

    private void runNext(String accessPointID) {
        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointID);
        // Returns when a transaction is already running; it will call runNext again when it ends.
        if (accessPoint == null || active.containsKey(accessPointID)) {
            return;
        }
        Transaction transaction = accessPoint.getTransactionManager().nextTransaction();
        if (transaction == null) {
            return;
        }
        Active running = new Active();
        running.transaction = transaction;
        running.address = transaction.getDeviceAddress() != null ? transaction.getDeviceAddress() : accessPoint.getAddress();
        // The first transaction of an access point gets counter 1; after 255 the sum 256 masked
        // with 0xFF gives 0, so counters run 1..255, 0, 1.
        running.counter = (byte) (int) counters.merge(accessPointID, 1, (a, b) -> (a + b) & 0xFF);
        // Registered before sending, so finish in the failure branch has an entry to remove.
        active.put(accessPointID, running);
        try {
            HmIPFrame request = transaction.createRequest(accessPoint.getAddress(), running.counter);
            transmit(accessPoint, transaction, request);
        } catch (Exception e) {
            // On a failed send the transaction fails at once and the next queued one is tried.
            finish(accessPointID, running);
            transaction.failed(vertx, "not sent: " + e);
            runNext(accessPointID);
            return;
        }
        // The default timeout is 3000 ms. The timer is set after the send, which is safe because
        // no frame is handled until this handler returns.
        running.timer = vertx.setTimer(ServiceProperties.getInt("Transaction.ResponseTimeout", 3000), id -> {
            // The identity check ignores a timer whose transaction has already ended and been
            // replaced by another.
            if (active.get(accessPointID) == running) {
                finish(accessPointID, running);
                transaction.failed(vertx, "no answer from " + running.address);
                runNext(accessPointID);
            }
        });
    }

    private void finish(String accessPointID, Active running) {
        active.remove(accessPointID);
        vertx.cancelTimer(running.timer);
        // Clears the inclusion bookkeeping whatever the outcome; in single-device mode the end of
        // the include transaction also ends the inclusion mode.
        String deviceID = includeTransactions.remove(running.transaction);
        wiredInclusions.remove(running.transaction);
        Inclusion inclusion = inclusions.get(accessPointID);
        if (deviceID != null && inclusion != null) {
            inclusion.running.remove(deviceID);
            if (inclusion.deviceID != null) {
                stopInclusion(accessPointID);
            }
        }
    }

    /**
     * Sends a frame through the access point's adapter: on the wired bus for a wired device (also
     * while it is being included), else by radio.
     */
    private void transmit(ShareableHMIPAccessPoint accessPoint, Transaction transaction, HmIPFrame frame) throws Exception {
        // The adapter map is filled elsewhere; a missing adapter throws, which runNext turns into
        // a failed transaction.
        Object adapter = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(accessPoint.getID());
        if (!(adapter instanceof ShareableHomeMaticIPTRXCommAdapter)) {
            throw new IllegalStateException("no adapter for access point " + accessPoint.getID());
        }
        HMIPDevice device = accessPoint.getDevice(frame.getReceiver());
        // A receiver not known to the access point goes by radio unless its include transaction
        // was marked as wired.
        boolean wired = wiredInclusions.contains(transaction) || device != null && device.getDeviceType().isWired();
        logger.debug("AP {}: TX{} {}", accessPoint.getID(), wired ? " wired" : "", ByteArrayUtils.getHexString(frame.toBytes()));
        ((ShareableHomeMaticIPTRXCommAdapter) adapter).transmit(frame.toBytes(), wired, TRANSACTION_ID_TRANSMIT);
    }

    private void handleCommand(Message<JsonObject> message) {
        JsonObject command = message.body();
        String accessPointID = command.getString("accessPointID");
        String callerID = command.getString("callerID");
        // Without a requestID, -1 is passed on in the answer.
        int requestID = command.getInteger("requestID", -1);
        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointID);
        // An unknown access point gets RESPONSE_NAK, whatever the command.
        if (accessPoint == null) {
            answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
            return;
        }
        switch (TransactionSubsystemCommandType.valueOf(command.getString("commandType"))) {
        case DYNAMIC_TRANSACTION_COMMAND_START_LINKCONFIG:
            HMIPDevice device = devices.get(command.getString("deviceID"));
            int channelIndex = command.getInteger("channelIndex");
            LinkPartner partner = device == null ? null : TransactionTaskFactory.findPartner(device, channelIndex,
                    command.getString("linkPartnerID"), command.getInteger("linkPartnerChannelIndex"));
            // RESPONSE_NAK when the device is unknown or has no such link partner; otherwise the
            // answer comes later from the queued transaction.
            if (partner == null) {
                answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_NAK);
                return;
            }
            queue(accessPoint, TransactionTaskFactory.createLinkConfigReadTransaction(accessPoint, device, channelIndex,
                    partner, callerID, requestID));
            break;
        case INCLUSION_MODE_START:
            // A running inclusion mode is ended first so its timer is cancelled before the new one
            // replaces it.
            stopInclusion(accessPointID);
            Inclusion inclusion = new Inclusion();
            inclusion.deviceID = command.getString("deviceID");
            inclusion.keyMode = InclusionKeyMode.valueOf(command.getString("keyType"));
            inclusion.key = ByteArrayUtils.getBytes(command.getString("key"));
            inclusion.callerID = callerID;
            inclusion.requestID = requestID;
            // With the default of 60 seconds the timer is 60000 ms; the long literal keeps large
            // settings from overflowing int.
            inclusion.timer = vertx.setTimer(ServiceProperties.getInt("Inclusion.Timeout", 60) * 1000L,
                    id -> stopInclusion(accessPointID));
            inclusions.put(accessPointID, inclusion);
            logger.info("AP {}: inclusion mode for {} ({})", accessPointID,
                    inclusion.deviceID != null ? inclusion.deviceID : "all devices", inclusion.keyMode);
            answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
            break;
        case INCLUSION_MODE_STOP:
            stopInclusion(accessPointID);
            answer(accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
            break;
        }
    }

    /**
     * Safe to call when no inclusion is running. Include transactions already queued still run;
     * only new announcements are ignored.
     */
    private void stopInclusion(String accessPointID) {
        Inclusion inclusion = inclusions.remove(accessPointID);
        if (inclusion != null) {
            vertx.cancelTimer(inclusion.timer);
            logger.info("AP {}: inclusion mode ended", accessPointID);
        }
    }

    private void queue(ShareableHMIPAccessPoint accessPoint, Transaction transaction) {
        // runNext is triggered only when the transaction manager accepted the transaction.
        if (accessPoint.getTransactionManager().addTransaction(transaction)) {
            runNext(accessPoint.getID());
        }
    }

    private void handleFrame(Message<JsonObject> message) {
        String accessPointID = message.body().getString("accessPointID");
        ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointID);
        HmIPFrame frame;
        try {
            // Malformed frames are dropped before the access point lookup, so they are logged even
            // for an unknown access point.
            frame = HmIPFrame.parse(ByteArrayUtils.getBytes(message.body().getString("frame")));
        } catch (RuntimeException e) {
            logger.warn("AP {}: frame dropped: {}", accessPointID, e.getMessage());
            return;
        }
        if (accessPoint == null) {
            return;
        }
        logger.debug("AP {}: RX {}", accessPointID, ByteArrayUtils.getHexString(frame.toBytes()));
        HMIPDevice device = accessPoint.getDevice(frame.getSender());
        // Any frame from a known device marks it as heard, including answers and announcements.
        if (device != null) {
            device.messageReceived(System.currentTimeMillis());
        }
        Active running = active.get(accessPointID);
        // An answer must match both the running transaction's address and its counter; any other
        // frame is handled as unsolicited.
        if (running != null && running.address.equals(frame.getSender()) && running.counter == frame.getCounter()) {
            finish(accessPointID, running);
            if (frame.getType() == HmIPFrame.NACK) {
                running.transaction.failed(vertx, "refused by " + frame.getSender());
            } else {
                running.transaction.answered(vertx, frame);
            }
            // The next queued transaction starts as soon as the current one ends.
            runNext(accessPointID);
        } else if (frame.getType() == HmIPFrame.ANNOUNCE) {
            announced(accessPoint, frame);
        } else if (device != null) {
            // Only STATUS frames are published; a failure there is logged and does not stop the
            // delivery of pending work below.
            if (frame.getType() == HmIPFrame.STATUS) {
                try {
                    TransactionTaskFactory.statusReceived(vertx, accessPoint, device, frame, "event", -1);
                } catch (Exception e) {
                    logger.warn("AP {}: status of {} dropped: {}", accessPointID, device.getID(), e.toString());
                }
            }
            // Answers to a running transaction and announcements do not reach this call; any other
            // frame from a known device does.
            deviceReached(accessPoint, device);
        }
    }

    /**
     * Delivers what waits for a device that just sent: its exclusion, its link changes, its
     * configuration (DeviceSubcommandHandler.handleDeviceReached) and a firmware update, unless
     * something for it is already queued or running.
     */
    private void deviceReached(ShareableHMIPAccessPoint accessPoint, HMIPDevice device) {
        Active running = active.get(accessPoint.getID());
        // Delivers nothing while the transaction manager already holds a transaction for the
        // device or one is running for it, so repeated frames do not queue the same work twice.
        if (accessPoint.getTransactionManager().hasTransactionFor(device.getAddress())
                || (running != null && running.address.equals(device.getAddress()))) {
            return;
        }
        // An exclusion is queued alone; nothing else is delivered to a device that is to be
        // excluded.
        if (device.getInclusionState() == InclusionState.TO_BE_EXCLUDED) {
            queue(accessPoint, TransactionTaskFactory.createExcludeTransaction(accessPoint, device, "pending", -2));
            return;
        }
        if (device.getUpdateState() == HMIPDeviceFirmwareUpdateState.DELIVERING_FIRMWARE) {
            // The update is queued and the method goes on, so configuration and links may still
            // follow.
            startUpdate(vertx, accessPoint, device, "pending", -2);
        }
        if (!device.isAnyConfigurationTransmissionPending()) {
            return;
        }
        for (IChannel channel : device.getChannelList()) {
            int channelIndex = channel.getChannelDescription().getIndex();
            for (LinkPartner partner : channel.getLinkPartners()) {
                try {
                    // "CENTRAL_DEVICE" partners get the central link transaction even though they
                    // are not in the device map.
                    boolean central = "CENTRAL_DEVICE".equals(partner.getLinkPartnerID());
                    HMIPDevice partnerDevice = devices.get(partner.getLinkPartnerID());
                    if (partner.getState() == LinkState.TO_BE_REMOVED) {
                        queue(accessPoint, TransactionTaskFactory.createRemoveLinkTransaction(vertx, accessPoint, device,
                                channelIndex, partner, "pending", -2));
                    } else if (partner.getState() == LinkState.TO_BE_ADDED && central) {
                        queue(accessPoint, TransactionTaskFactory.createCreateCentralDeviceLinkTransaction(vertx,
                                accessPoint, device, channelIndex, partner.getChannelIndex(), "pending", -2,
                                partner.getState()));
                    } else if (partner.getState() == LinkState.TO_BE_ADDED && partnerDevice != null) {
                        queue(accessPoint, TransactionTaskFactory.createCreateLinkTransaction(vertx, accessPoint, device,
                                channelIndex, partnerDevice, partner.getChannelIndex(), "pending", -2,
                                partner.getState()));
                    }
                } catch (Exception e) {
                    // A failure on one link is logged and the loop goes on with the others.
                    logger.warn("AP {}: link of {} not delivered: {}", accessPoint.getID(), device.getID(), e.toString());
                }
            }
        }
        // Called last, after the links have been queued.
        new DeviceSubcommandHandler(vertx).handleDeviceReached(accessPoint, device);
    }

    /**
     * Queues the update of a device to the firmware loaded for its type (LocalMap
     * "server.hmip.core.device.firmware"): RESPONSE_NAK when none is loaded or it is not newer.
     */
    public static void startUpdate(io.vertx.core.Vertx vertx, ShareableHMIPAccessPoint accessPoint, HMIPDevice device,
            String callerID, int requestID) {
        // Firmware images are keyed by manufacturer code and type ID, like the device
        // descriptions.
        LocalMap<DeviceTypeMapKey, byte[]> firmwares = vertx.sharedData().getLocalMap("server.hmip.core.device.firmware");
        byte[] firmware = firmwares.get(new DeviceTypeMapKey(device.getDeviceType().getManufacturerCode(),
                device.getDeviceType().getId()));
        try {
            // The first three bytes of the image are read as its version. The update goes ahead
            // only when that version is above the device's firmware version; an equal or lower
            // one, or no image at all, gives RESPONSE_NAK.
            if (firmware == null || ByteArrayUtils.readInt(firmware, 0, 3) <= device.getFirmwareVersion()) {
                throw new IllegalStateException("no newer firmware loaded");
            }
            // The steps go straight into the manager, bypassing queue(); as a static method
            // without the worker instance, it starts the queue through an "rf.out.hmip" message.
            for (Transaction step : TransactionTaskFactory.createUpdateTransactions(accessPoint, device, firmware,
                    callerID, requestID)) {
                accessPoint.getTransactionManager().addTransaction(step);
            }
            vertx.eventBus().send("rf.out.hmip", new JsonObject().put("accessPointID", accessPoint.getID()));
        } catch (Exception e) {
            logger.warn("AP {}: device {} not updated: {}", accessPoint.getID(), device.getID(), e.toString());
            vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(),
                    callerID, requestID, BackendNotificationType.RESPONSE_NAK).toJson());
        }
    }

    /**
     * A device in inclusion mode announced itself: with its local key the network key goes to it
     * encrypted; with the master key the KeyServer is asked to do that.
     */
    private void announced(ShareableHMIPAccessPoint accessPoint, HmIPFrame announce) {
        Inclusion inclusion = inclusions.get(accessPoint.getID());
        byte[] data = announce.getPayload();
        // Frames outside inclusion mode, or whose payload is not 37 bytes, are ignored.
        if (inclusion == null || data.length != 37) {
            return;
        }
        // The first 12 payload bytes are the device's SGTIN; their hex form is its device ID.
        byte[] sgtin = Arrays.copyOf(data, 12);
        String deviceID = ByteArrayUtils.getHexString(sgtin);
        // The comparison ignores case. add returns false for an ID already running, which drops
        // the repeated announcement.
        if ((inclusion.deviceID != null && !inclusion.deviceID.equalsIgnoreCase(deviceID))
                || !inclusion.running.add(deviceID)) {
            return;
        }
        // The nonce is payload bytes 20 to 32 and the MIC bytes 33 to 36.
        byte[] nonce = Arrays.copyOfRange(data, 20, 33);
        byte[] mic = Arrays.copyOfRange(data, 33, 37);
        try {
            ShareableDeviceTypeList types = vertx.sharedData()
                    .<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicedescriptions.hmip.devicetypes")
                    .get(new DeviceTypeMapKey(ByteArrayUtils.readInt(data, 14, 2), ByteArrayUtils.readInt(data, 12, 2)));
            if (types == null) {
                throw new IllegalStateException("unknown device type");
            }
            DeviceType deviceType = types.getDeviceTypeByVersion(ByteArrayUtils.readInt(data, 16, 3));
            byte[] networkKey = ByteArrayUtils.getBytes(ServicePropertyHelper.get("Network.Key", "Network.Key.File", ""));
            // A network key that is not 16 bytes throws here and refuses the inclusion.
            ByteArrayUtils.validateParameterLength(networkKey, 16, "Network.Key");
            // A device included before keeps its address.
            String address = address(deviceID);
            if (inclusion.keyMode == InclusionKeyMode.MASTER_KEY) {
                // With the master key the KeyServer answers later; the local-key check below is
                // skipped.
                askKeyServer(accessPoint, announce, deviceType, address, networkKey, inclusion);
                return;
            }
            // The device proves it holds the inclusion key: its MIC over SGTIN and nonce must
            // match one computed with that key.
            if (!Arrays.equals(mic, CbcMacAes.calculateMIC(inclusion.key, sgtin, nonce))) {
                throw new IllegalStateException("wrong device key");
            }
            // A new 13-byte nonce for each inclusion; the network key is encrypted and given a MIC
            // with the inclusion key and this nonce.
            byte[] keyNonce = new byte[13];
            random.nextBytes(keyNonce);
            include(accessPoint, TransactionTaskFactory.createIncludeTransaction(accessPoint, announce, deviceType,
                    address, keyNonce, CbcMacAes.encryptOrDecrypt(inclusion.key, networkKey, keyNonce),
                    CbcMacAes.calculateMIC(inclusion.key, networkKey, keyNonce), inclusion.keyMode, inclusion.key,
                    inclusion.callerID, inclusion.requestID), deviceID, deviceType);
        } catch (Exception e) {
            // Every failure ends in inclusionFailed, which frees the device ID for a later
            // announcement and answers RESPONSE_NAK.
            inclusionFailed(accessPoint.getID(), deviceID, inclusion, e.getMessage());
        }
    }

    private void include(ShareableHMIPAccessPoint accessPoint, Transaction transaction, String deviceID,
            DeviceType deviceType) {
        // Recorded before queueing, since queue may start and even end the transaction at once.
        includeTransactions.put(transaction, deviceID);
        if (deviceType.isWired()) {
            wiredInclusions.add(transaction);
        }
        queue(accessPoint, transaction);
    }

    private void inclusionFailed(String accessPointID, String deviceID, Inclusion inclusion, String reason) {
        logger.warn("AP {}: device {} not included: {}", accessPointID, deviceID, reason);
        // Frees the ID so the device can announce again while the mode lasts; a single-device mode
        // ends here.
        inclusion.running.remove(deviceID);
        if (inclusion.deviceID != null) {
            stopInclusion(accessPointID);
        }
        answer(accessPointID, inclusion.callerID, inclusion.requestID, BackendNotificationType.RESPONSE_NAK);
    }

    /**
     * The KeyServer gets the device's announcement and the network key encrypted with the
     * server's own key (Crrfd.Key); it answers the network key encrypted for the device (jdEncNWK,
     * jdEncNWKMIC, nonceKS, hex) or refuses.
     */
    private void askKeyServer(ShareableHMIPAccessPoint accessPoint, HmIPFrame announce, DeviceType deviceType,
            String address, byte[] networkKey, Inclusion inclusion) throws Exception {
        byte[] data = announce.getPayload();
        // The server key comes from the setting "Crrfd.Key" and encrypts the network key for the
        // KeyServer with a fresh 13-byte nonce.
        byte[] serverKey = ByteArrayUtils.getBytes(ServiceProperties.get("Crrfd.Key"));
        byte[] serverNonce = new byte[13];
        random.nextBytes(serverNonce);
        String deviceID = ByteArrayUtils.getHexString(Arrays.copyOf(data, 12));
        // execute sends the SGTIN, nonce, MIC and firmware version from the announcement along
        // with the encrypted network key. The callback runs later, after announced has returned,
        // so its failures are handled here and not by the caller's catch.
        new KeyServerOperation(vertx, (operation, result) -> {
            JsonObject reply = ((KeyServerReplyAndInclusionDataContainer) result).getKeyServerReply();
            // Any missing field counts as a refusal.
            if (!reply.containsKey("jdEncNWK") || !reply.containsKey("jdEncNWKMIC") || !reply.containsKey("nonceKS")) {
                inclusionFailed(accessPoint.getID(), deviceID, inclusion, "KeyServer refused");
                return;
            }
            try {
                include(accessPoint, TransactionTaskFactory.createIncludeTransaction(accessPoint, announce, deviceType,
                        address, ByteArrayUtils.getBytes(reply.getString("nonceKS")),
                        ByteArrayUtils.getBytes(reply.getString("jdEncNWK")),
                        ByteArrayUtils.getBytes(reply.getString("jdEncNWKMIC")), InclusionKeyMode.MASTER_KEY, null,
                        inclusion.callerID, inclusion.requestID), deviceID, deviceType);
            } catch (Exception e) {
                inclusionFailed(accessPoint.getID(), deviceID, inclusion, e.toString());
            }
        }).execute(accessPoint.getID(), serverNonce, Arrays.copyOf(data, 12), Arrays.copyOfRange(data, 20, 33),
                Arrays.copyOfRange(data, 33, 37), CbcMacAes.encryptOrDecrypt(serverKey, networkKey, serverNonce),
                CbcMacAes.calculateMIC(serverKey, networkKey, serverNonce), ByteArrayUtils.readInt(data, 16, 3), null);
    }

    /**
     * @return the address the device had, else the next free one from 100001 on
     */
    private String address(String deviceID) {
        ShareableHMIPDevice known = devices.get(deviceID);
        if (known != null) {
            return known.getAddress();
        }
        int next = FIRST_DEVICE_ADDRESS;
        // Example: addresses "100001" and "100005" in use give max(0x100001, 0x100002, 0x100006),
        // so "100006".
        for (ShareableHMIPDevice device : devices.values()) {
            next = Math.max(next, Integer.parseInt(device.getAddress(), 16) + 1);
        }
        // Formats the address as six upper-case hex digits.
        return String.format("%06X", next);
    }

    private void answer(String accessPointID, String callerID, int requestID, BackendNotificationType type) {
        // Published, so every listener on "backend.notification.hmip" gets the answer.
        vertx.eventBus().publish("backend.notification.hmip",
                new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson());
    }
}
