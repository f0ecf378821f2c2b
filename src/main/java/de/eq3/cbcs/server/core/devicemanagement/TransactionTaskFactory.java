/*
 * Builds RadioTransaction objects, each pairing one request frame with an answer handler that
 * checks the answer type, updates the object model, sends commands to "persistence.hmip" and
 * publishes results on "backend.notification.hmip". The builders only create transactions; callers
 * queue them on the access point's transaction manager, though some answer handlers queue
 * follow-up module transactions themselves. Shared shapes are built by link and moduleTransaction,
 * and every answer handler goes through expect, so an answer of the wrong type throws and
 * RadioTransaction turns it into a failure. Multi-step work such as a firmware update comes back
 * as an ordered list whose steps share state.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.LinkState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.protocol.hmip.HmIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.backend.DeviceNotFoundException;
import de.eq3.cbcs.server.core.backend.WrongAccessPointException;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceChannelValuesCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceLinkValuesCommandDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelLinksNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelsValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceListNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.objects.LinkPartnerDTO;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the over-the-air transactions that are queued on an access point's transaction manager
 * (frames: {@link HmIPFrame}). A built transaction answers its caller (callerID, requestID) itself
 * when it ends: RESPONSE_ACK or the data asked for, RESPONSE_NAK when the device refuses or does
 * not answer. Caller "event" gets no answer.
 */
public final class TransactionTaskFactory {

    /**
     * The partner id given to links whose other end is the access point itself; link lists also
     * map the access point's own address back to it.
     */
    private static final String CENTRAL_DEVICE = "CENTRAL_DEVICE";
    /**
     * Bytes of image per UPDATE_DATA frame; a 300-byte image gives blocks at offsets 0, 128 and
     * 256 with lengths 128, 128 and 44.
     */
    private static final int UPDATE_BLOCK_SIZE = 128;

    /**
     * Only static builders exist, so no instance is ever made.
     */
    private TransactionTaskFactory() {
    }

    /**
     * Creates a link from a device channel to a partner channel on the device (state is the
     * partner's state in the object model).
     */
    public static Transaction createCreateLinkTransaction(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final IDevice partnerDevice, final int partnerChannelIndex,
            final String callerID, final int requestID, final LinkState state)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // The frame carries the partner's radio address, while the partner id is kept only so the
        // answer handler can find the entry in the object model.
        return link(accessPoint, device, channelIndex, partnerDevice.getID(), partnerDevice.getAddress(),
                partnerChannelIndex, HmIPFrame.LINK_ADD, callerID, requestID);
    }

    /**
     * Removes a link partner from a device channel on the device.
     */
    public static Transaction createRemoveLinkTransaction(final Vertx vertx, final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final LinkPartner partner, final String callerID,
            final int requestID) throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // The stored partner supplies the address and channel, so the device is told to drop
        // exactly the pair that the object model lists.
        return link(accessPoint, device, channelIndex, partner.getLinkPartnerID(), partner.getAddress(),
                partner.getChannelIndex(), HmIPFrame.LINK_REMOVE, callerID, requestID);
    }

    /**
     * Creates a link from a device channel to a channel of the central device (the access point).
     */
    public static Transaction createCreateCentralDeviceLinkTransaction(final Vertx vertx,
            final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex,
            final int centralChannelIndex, final String callerID, final int requestID, final LinkState state)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        // The central device has no entry of its own, so it is addressed by the access point's
        // radio address under the id CENTRAL_DEVICE.
        return link(accessPoint, device, channelIndex, CENTRAL_DEVICE, accessPoint.getAddress(), centralChannelIndex,
                HmIPFrame.LINK_ADD, callerID, requestID);
    }

    /**
     * Removes the link from a device channel to a channel of the central device.
     */
    public static Transaction createRemoveCentralDeviceLinkTransaction(final Vertx vertx,
            final ShareableHMIPAccessPoint accessPoint, final IDevice device, final int channelIndex,
            final int centralChannelIndex, final String callerID, final int requestID)
            throws DeviceNotFoundException, WrongAccessPointException, InvalidParameterLengthException {
        return link(accessPoint, device, channelIndex, CENTRAL_DEVICE, accessPoint.getAddress(), centralChannelIndex,
                HmIPFrame.LINK_REMOVE, callerID, requestID);
    }

    /**
     * Reads the link list of a device channel from the device, starting at startIndex; answered
     * with RESPONSE_LINK_LIST (partners the server does not know are named by their address).
     */
    public static Transaction createRequestLinksTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final String callerID, final int requestID,
            final byte startIndex) throws DeviceNotFoundException, WrongAccessPointException {
        // The result is discarded; the lookup runs only so an unknown channel index fails while
        // the transaction is built, not after the radio exchange.
        device.getChannel(channelIndex);
        // Payload: the channel index byte followed by the list position to start reading from.
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.LINK_ASK,
                new byte[] { (byte) channelIndex, startIndex }, callerID, requestID, (vertx, answer) -> {
                    byte[] data = expect(answer, HmIPFrame.LINK_LIST);
                    List<LinkPartnerDTO> links = new ArrayList<>();
                    // The first payload byte is skipped, followed by 4-byte entries (3 address
                    // bytes, 1 channel byte); with 10 bytes, entries start at 1 and 5, and the
                    // last byte is ignored because 9 + 4 > 10.
                    for (int i = 1; i + 4 <= data.length; i += 4) {
                        String address = ByteArrayUtils.getHexString(Arrays.copyOfRange(data, i, i + 3));
                        HMIPDevice partner = accessPoint.getDevice(address);
                        // Resolution order: the access point's own address becomes CENTRAL_DEVICE,
                        // a known device gives its id, and anything else stays as the hex address.
                        String id = address.equals(accessPoint.getAddress()) ? CENTRAL_DEVICE
                                : partner != null ? partner.getID() : address;
                        // The mask reads the channel byte as unsigned, so byte -1 becomes channel
                        // 255.
                        links.add(new LinkPartnerDTO(id, data[i + 3] & 0xFF));
                    }
                    publish(vertx, new DeviceChannelLinksNotificationDTO(accessPoint.getID(), device.getID(), channelIndex,
                            callerID, requestID, BackendNotificationType.RESPONSE_LINK_LIST, links).toJson());
                });
    }

    /**
     * Makes a known device a link partner of the access point's radio module again (the module
     * does not list it). With answerCaller true the caller is answered, with false (adapter start-up) not.
     */
    public static Transaction createReallocateDeviceTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final String callerID, final boolean answerCaller) {
        // With answerCaller false the caller is replaced by "event", which answer() skips, so no
        // notification goes out.
        return moduleTransaction(accessPoint.getID(), HmIPFrame.LINK_PARTNER_ADD,
                ByteArrayUtils.getBytes(device.getAddress()), answerCaller ? callerID : "event", -1);
    }

    /**
     * Removes an address that the server does not know from the radio module's link partners.
     */
    public static Transaction createRemoveLinkPartnerTransaction(final String deviceAddress, final String callerID,
            final int requestID) {
        // Built with a null access point id, so its log lines and any notification carry null
        // there; the null device address sends the frame to the radio module.
        return moduleTransaction(null, HmIPFrame.LINK_PARTNER_REMOVE, ByteArrayUtils.getBytes(deviceAddress), callerID,
                requestID);
    }

    /**
     * Makes the radio module forget all its link partners (factory reset of its pairing data).
     */
    public static Transaction createResetCoprocessorTransaction(final ShareableHMIPAccessPoint accessPoint,
            final String callerID, final int requestID) {
        // An empty payload; moduleTransaction sends it to the access point's own address.
        return moduleTransaction(accessPoint.getID(), HmIPFrame.RESET, new byte[0], callerID, requestID);
    }

    /**
     * Readds every device of the access point to the radio module; the last one answers the
     * caller.
     */
    public static List<Transaction> createReaddLinkPartnerTransactions(final ShareableHMIPAccessPoint accessPoint,
            final String callerID, final int requestID) {
        List<Transaction> transactions = new ArrayList<>();
        // The device map values are copied, so the list stays fixed even if the map changes while
        // the transactions are being built.
        List<HMIPDevice> devices = new ArrayList<>(accessPoint.getDeviceMap().values());
        for (int i = 0; i < devices.size(); i++) {
            // Only the last transaction carries the real caller; the others use "event" and stay
            // silent. With no devices the list is empty and the caller gets no answer.
            transactions.add(moduleTransaction(accessPoint.getID(), HmIPFrame.LINK_PARTNER_ADD,
                    ByteArrayUtils.getBytes(devices.get(i).getAddress()), i == devices.size() - 1 ? callerID : "event",
                    requestID));
        }
        return transactions;
    }

    /**
     * Sets values of a device channel; the device answers with its new status, published as
     * RECEIVED_STATUS_DATA.
     *
     * @param sender
     *            a deviant sender address, or null
     * @throws IllegalArgumentException
     *             for a value the channel does not describe
     */
    public static Transaction createSetValueTransaction(final ShareableHMIPAccessPoint accessPoint, final IDevice device,
            final int channelIndex, final Map<String, Object> values, final String sender, final String callerID,
            final int requestID) throws ConversionException {
        // Values are encoded at build time, so a conversion error or an unknown value name is
        // thrown to the caller before anything is queued.
        byte[] entries = HmIPFrame.encodeValues(valueDescription(device, channelIndex), values);
        // Payload: the channel index byte followed by the encoded value entries; the answer
        // handler expects a STATUS frame.
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), sender, HmIPFrame.SET_VALUE,
                HmIPFrame.concat(new byte[] { (byte) channelIndex }, entries), callerID, requestID,
                (vertx, answer) -> statusReceived(vertx, accessPoint, device, answer, callerID, requestID));
    }

    /**
     * Asks a device channel for its values, published as RECEIVED_STATUS_DATA.
     */
    public static Transaction createAskValueTransaction(final ShareableHMIPAccessPoint accessPoint, final IDevice device,
            final int channelIndex, final String callerID, final int requestID) {
        // The channel is looked up only so an unknown index fails here, at build time.
        device.getChannel(channelIndex);
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.ASK_VALUE,
                new byte[] { (byte) channelIndex }, callerID, requestID,
                (vertx, answer) -> statusReceived(vertx, accessPoint, device, answer, callerID, requestID));
    }

    /**
     * Keeps the values of a STATUS frame on the channel (IChannel.putValues) and publishes them as
     * RECEIVED_STATUS_DATA (and, with Notify.Channel.Status.Transaction, as
     * RECEIVED_STATUS_DATA_TRANSACTION).
     */
    public static void statusReceived(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
            HmIPFrame status, String callerID, int requestID) throws Exception {
        // The channel index is taken from the STATUS frame itself, not from the request, and the
        // values are decoded from payload offset 1 with that channel's value description.
        byte[] data = expect(status, HmIPFrame.STATUS);
        int channelIndex = data[0] & 0xFF;
        Map<String, Object> values = HmIPFrame.decodeValues(valueDescription(device, channelIndex), data, 1);
        // Values are stored on the channel before publishing, so listeners that read the object
        // model on the notification already see them.
        device.getChannel(channelIndex).putValues(values);
        publish(vertx, new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex, callerID,
                requestID, BackendNotificationType.RECEIVED_STATUS_DATA, values).toJson());
        // The second notification is off unless the service property is set; the default is false.
        if (ServiceProperties.getBool("Notify.Channel.Status.Transaction", false)) {
            publish(vertx, new DeviceChannelsValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex,
                    callerID, requestID, BackendNotificationType.RECEIVED_STATUS_DATA_TRANSACTION, values).toJson());
        }
    }

    /**
     * Writes configuration parameters to a device channel. On the device's ACK they become the
     * stored configuration, leave the pending configuration, and the device's config-pending flag
     * is recomputed and notified.
     */
    public static Transaction createConfigWriteTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final Map<String, Object> parameters, final String callerID,
            final int requestID) {
        // Payload: the channel index byte followed by the parameters as JSON.
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.CONFIG_WRITE,
                HmIPFrame.concat(new byte[] { (byte) channelIndex }, HmIPFrame.json(parameters)), callerID, requestID,
                (vertx, answer) -> {
                    // A non-ACK answer throws here; RadioTransaction catches it and answers
                    // RESPONSE_NAK, so nothing below is persisted.
                    expect(answer, HmIPFrame.ACK);
                    // The written values become the stored configuration, and the empty map that
                    // follows clears that channel's pending configuration.
                    persist(vertx, new PersistenceDeviceChannelValuesCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(),
                            channelIndex, parameters).toJson());
                    persist(vertx, new PersistenceDeviceChannelValuesCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_PENDING_CONFIGURATION, device.getID(),
                            channelIndex, Collections.<String, Object>emptyMap()).toJson());
                    // Answers the caller only after the pending state of every channel has been
                    // reloaded, so this handler itself sends no ACK.
                    refreshConfigPending(vertx, accessPoint, device, callerID, requestID);
                });
    }

    /**
     * Reads the configuration of a device channel: stored, and answered as RESPONSE_CONFIGURATION.
     */
    public static Transaction createConfigReadTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final String callerID, final int requestID) {
        // The channel is looked up only so an unknown index fails at build time.
        device.getChannel(channelIndex);
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.CONFIG_READ,
                new byte[] { (byte) channelIndex }, callerID, requestID, (vertx, answer) -> {
                    expect(answer, HmIPFrame.CONFIG_DATA);
                    // The configuration is read as JSON starting at payload offset 1, after the
                    // echoed channel byte.
                    Map<String, Object> values = answer.getJson(1).getMap();
                    // It is stored before it is published, so a reader reacting to the
                    // notification finds the persisted configuration.
                    persist(vertx, new PersistenceDeviceChannelValuesCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, device.getID(),
                            channelIndex, values).toJson());
                    publish(vertx, new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex,
                            callerID, requestID, BackendNotificationType.RESPONSE_CONFIGURATION, values).toJson());
                });
    }

    /**
     * Writes the configuration of one link to the device; on ACK the parameters become the link's
     * stored configuration and leave its pending one, and the link partner is established.
     */
    public static Transaction createLinkConfigWriteTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final LinkPartner partner, final Map<String, Object> parameters,
            final String callerID, final int requestID) {
        // Payload: the link header from linkPayload followed by the parameters as JSON.
        byte[] payload = HmIPFrame.concat(linkPayload(channelIndex, partner.getAddress(), partner.getChannelIndex()),
                HmIPFrame.json(parameters));
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.LINK_CONFIG_WRITE, payload,
                callerID, requestID, (vertx, answer) -> {
                    expect(answer, HmIPFrame.ACK);
                    persist(vertx, new PersistenceDeviceLinkValuesCommandDTO(
                            PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_LINK, device.getID(), channelIndex,
                            partner.getLinkPartnerID(), partner.getChannelIndex(), parameters).toJson());
                    // Only an entry in TO_BE_CONFIGURED moves to ESTABLISHED; a missing entry or
                    // any other state is left as it is, but the link is still persisted and
                    // acknowledged.
                    LinkPartner stored = findPartner(device, channelIndex, partner.getLinkPartnerID(),
                            partner.getChannelIndex());
                    if (stored != null && stored.getState() == LinkState.TO_BE_CONFIGURED) {
                        stored.setState(LinkState.ESTABLISHED);
                    }
                    // Recomputes and notifies the device's link-pending state before the caller
                    // gets RESPONSE_ACK.
                    linkChanged(vertx, device);
                    answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
                });
    }

    /**
     * Reads the configuration of one link from the device, answered as RESPONSE_CONFIGURATION.
     */
    public static Transaction createLinkConfigReadTransaction(final ShareableHMIPAccessPoint accessPoint,
            final IDevice device, final int channelIndex, final LinkPartner partner, final String callerID,
            final int requestID) {
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.LINK_CONFIG_READ,
                linkPayload(channelIndex, partner.getAddress(), partner.getChannelIndex()), callerID, requestID,
                (vertx, answer) -> {
                    expect(answer, HmIPFrame.LINK_CONFIG_DATA);
                    publish(vertx, new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), channelIndex,
                            callerID, requestID, BackendNotificationType.RESPONSE_CONFIGURATION,
                            answer.getJson(5).getMap()).toJson());
                });
    }

    /**
     * Asks the device for its statistics (SERVICE_ASK) or its routing table (ROUTING_ASK),
     * answered as RESPONSE_VALUES of channel 0.
     */
    public static Transaction createServiceTransaction(final ShareableHMIPAccessPoint accessPoint, final IDevice device,
            final byte askType, final String callerID, final int requestID) {
        // Any ask type other than SERVICE_ASK is expected to be answered with ROUTING_DATA.
        final byte answerType = askType == HmIPFrame.SERVICE_ASK ? HmIPFrame.SERVICE_DATA : HmIPFrame.ROUTING_DATA;
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, askType, new byte[0], callerID,
                requestID, (vertx, answer) -> {
                    expect(answer, answerType);
                    // Always reported as channel 0, with the JSON read from payload offset 0.
                    publish(vertx, new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), 0, callerID,
                            requestID, BackendNotificationType.RESPONSE_VALUES, answer.getJson(0).getMap()).toJson());
                });
    }

    /**
     * Excludes a device from the network: on its ACK it leaves the object model and persistence,
     * and the radio module forgets it.
     */
    public static Transaction createExcludeTransaction(final ShareableHMIPAccessPoint accessPoint, final IDevice device,
            final String callerID, final int requestID) {
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.EXCLUDE, new byte[0],
                callerID, requestID, (vertx, answer) -> {
                    expect(answer, HmIPFrame.ACK);
                    // The access point's device map is keyed by address, while the shared device
                    // map on the next line is keyed by device id.
                    accessPoint.getDeviceMap().remove(device.getAddress());
                    vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").remove(device.getID());
                    persist(vertx, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE,
                            device.getID()).toJson());
                    // The follow-up module removal runs as "event", so the caller is answered
                    // once, by the line below.
                    accessPoint.getTransactionManager()
                            .addTransaction(createRemoveLinkPartnerTransaction(device.getAddress(), "event", -1));
                    answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
                });
    }

    /**
     * Includes an announced device with the network key encrypted for it. On its ACK the device
     * joins the object model with the device type of the descriptions and its default
     * configuration, is stored, becomes a link partner of the radio module, and DEVICE_INCLUDED is
     * published.
     *
     * @param announce
     *            the ANNOUNCE frame of the device
     * @param nonce
     *            the nonce the network key was encrypted with
     */
    public static Transaction createIncludeTransaction(final ShareableHMIPAccessPoint accessPoint,
            final HmIPFrame announce, final DeviceType deviceType, final String address, final byte[] nonce,
            final byte[] encryptedNetworkKey, final byte[] mic, final InclusionKeyMode keyMode, final byte[] key,
            final String callerID, final int requestID) throws Exception {
        final byte[] data = announce.getPayload();
        // ANNOUNCE layout used here: bytes 0 to 11 form the device id as hex, bytes 16 to 18 the
        // firmware version, and byte 19 the listener mode; bytes 12 to 15 are not read.
        final String deviceID = ByteArrayUtils.getHexString(Arrays.copyOf(data, 12));
        final int firmwareVersion = ByteArrayUtils.readInt(data, 16, 3);
        final ListenerMode listenerMode = ListenerMode.getByValue(data[19]);
        // INCLUDE payload: the 12 id bytes, the new radio address, the nonce, the encrypted
        // network key and the MIC, in that order.
        byte[] payload = HmIPFrame.concat(Arrays.copyOf(data, 12), ByteArrayUtils.getBytes(address), nonce,
                encryptedNetworkKey, mic);
        // The frame goes to the address given for the device, which then becomes its address in
        // the object model.
        return new RadioTransaction(accessPoint.getID(), address, null, HmIPFrame.INCLUDE, payload, callerID, requestID,
                (vertx, answer) -> {
                    expect(answer, HmIPFrame.ACK);
                    // A new device starts with security counter 0 and telegram counter 0.
                    ShareableHMIPDevice device = new ShareableHMIPDevice(deviceID, deviceType.getDeviceDescription(),
                            address, firmwareVersion, 0, (byte) 0, listenerMode, deviceType);
                    device.setAccessPoint(accessPoint);
                    device.setInclusionMetaData(new InclusionMetadata(deviceID, keyMode, key));
                    // The device is registered in the shared id map and on the access point before
                    // anything is persisted, so the save commands refer to a device that already
                    // exists.
                    vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices")
                            .put(deviceID, device);
                    accessPoint.addDevice(device);
                    persist(vertx, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                            deviceID).toJson());
                    // For each channel, a configuration of every parameter's description default,
                    // keyed by parameter name, is stored under the channel's own index.
                    for (IChannel channel : device.getChannelList()) {
                        Map<String, Object> defaults = new HashMap<>();
                        for (ConfigurationParameter parameter : channel.getChannelDescription().getChannelTypeDescription()
                                .getConfigurationDescription().getParameters()) {
                            defaults.put(parameter.getName(), parameter.getDefaultValue());
                        }
                        persist(vertx, new PersistenceDeviceChannelValuesCommandDTO(
                                PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE_CONFIGURATION, deviceID,
                                channel.getChannelDescription().getIndex(), defaults).toJson());
                    }
                    // Queued as "event" with answerCaller false, so the module pairing produces no
                    // second answer.
                    accessPoint.getTransactionManager()
                            .addTransaction(createReallocateDeviceTransaction(accessPoint, device, "event", false));
                    // On success DEVICE_INCLUDED is the caller's only answer; no RESPONSE_ACK is
                    // sent.
                    publish(vertx, new DeviceListNotificationDTO(accessPoint.getID(), callerID, requestID,
                            BackendNotificationType.DEVICE_INCLUDED,
                            Collections.singletonList(new DeviceListNotificationDTO.DeviceEntry(deviceID,
                                    deviceType.getDeviceDescription().getModel(), address)))
                            .toJson());
                });
    }

    /**
     * Delivers a firmware image (version (3) followed by the image bytes, as loaded by loadFirmware)
     * and installs it: UPDATE_START, UPDATE_DATA blocks, UPDATE_APPLY. The update state follows
     * the steps; the first failing step answers the caller and silences the rest.
     */
    public static List<Transaction> createUpdateTransactions(final ShareableHMIPAccessPoint accessPoint,
            final HMIPDevice device, final byte[] firmware, final String callerID, final int requestID)
            throws InvalidParameterLengthException {
        // The first 3 bytes are the version and the rest is the image; 259 input bytes give a
        // 256-byte image, sent as 2 blocks.
        final int version = ByteArrayUtils.readInt(firmware, 0, 3);
        final byte[] image = Arrays.copyOfRange(firmware, 3, firmware.length);
        // One flag shared by the failure handlers of all steps, so only the first failure reports.
        final AtomicBoolean aborted = new AtomicBoolean();
        List<Transaction> steps = new ArrayList<>();
        // UPDATE_START announces a 3-byte version and a 4-byte image length; its ACK sets the
        // state but answers no one.
        steps.add(new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.UPDATE_START,
                HmIPFrame.concat(ByteArrayUtils.getBytes(version, 3), ByteArrayUtils.getBytes(image.length, 4)), callerID,
                requestID, (vertx, answer) -> {
                    expect(answer, HmIPFrame.ACK);
                    device.setUpdateState(HMIPDeviceFirmwareUpdateState.DELIVERING_FIRMWARE);
                    device.setDeliveringFirmwareVersion(version);
                }));
        for (int offset = 0; offset < image.length; offset += UPDATE_BLOCK_SIZE) {
            byte[] block = Arrays.copyOfRange(image, offset, Math.min(image.length, offset + UPDATE_BLOCK_SIZE));
            // Each block carries its 4-byte byte offset within the image; the last block may be
            // shorter than 128.
            steps.add(new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.UPDATE_DATA,
                    HmIPFrame.concat(ByteArrayUtils.getBytes(offset, 4), block), callerID, requestID,
                    (vertx, answer) -> expect(answer, HmIPFrame.ACK)));
        }
        steps.add(new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.UPDATE_APPLY,
                new byte[0], callerID, requestID, (vertx, answer) -> {
                    // The version is read from the first 3 bytes of the ACK payload;
                    // firmwareStateChanged with UP_TO_DATE then sends the only RESPONSE_ACK.
                    device.setFirmwareVersion(ByteArrayUtils.readInt(expect(answer, HmIPFrame.ACK), 0, 3));
                    firmwareStateChanged(vertx, accessPoint, device, HMIPDeviceFirmwareUpdateState.UP_TO_DATE, callerID,
                            requestID);
                }));
        for (Transaction step : steps) {
            ((RadioTransaction) step).onFailure((vertx, reason) -> {
                // getAndSet lets only the first failure reset the state and answer RESPONSE_NAK;
                // later failures are only logged by RadioTransaction.
                if (!aborted.getAndSet(true)) {
                    firmwareStateChanged(vertx, accessPoint, device, HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE,
                            callerID, requestID);
                    answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_NAK);
                }
            });
        }
        return steps;
    }

    /**
     * Makes the device drop a firmware image it may hold from a broken delivery; the update state
     * goes back to NEW_FIRMWARE_AVAILABLE.
     */
    public static Transaction createUpdateCancelTransaction(final ShareableHMIPAccessPoint accessPoint,
            final HMIPDevice device, final String callerID, final int requestID) {
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, HmIPFrame.UPDATE_CANCEL, new byte[0],
                callerID, requestID, (vertx, answer) -> {
                    expect(answer, HmIPFrame.ACK);
                    // firmwareStateChanged answers only for UP_TO_DATE, so the ACK for the cancel
                    // is sent explicitly on the line below.
                    firmwareStateChanged(vertx, accessPoint, device, HMIPDeviceFirmwareUpdateState.NEW_FIRMWARE_AVAILABLE,
                            callerID, requestID);
                    answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
                });
    }

    /**
     * Sets the update state (clearing the delivering version) and stores the device; UP_TO_DATE
     * (an installed update) answers RESPONSE_ACK.
     */
    public static void firmwareStateChanged(Vertx vertx, ShareableHMIPAccessPoint accessPoint, HMIPDevice device,
            HMIPDeviceFirmwareUpdateState state, String callerID, int requestID) {
        device.setUpdateState(state);
        // The delivering version is reset to 0 on every state change, so it holds a value only
        // between UPDATE_START and the end of the update.
        device.setDeliveringFirmwareVersion(0);
        persist(vertx, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID()).toJson());
        if (state == HMIPDeviceFirmwareUpdateState.UP_TO_DATE) {
            answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
        }
    }

    private static RadioTransaction link(ShareableHMIPAccessPoint accessPoint, IDevice device, int channelIndex,
            String partnerID, String partnerAddress, int partnerChannelIndex, byte type, String callerID, int requestID) {
        return new RadioTransaction(accessPoint.getID(), device.getAddress(), null, type,
                linkPayload(channelIndex, partnerAddress, partnerChannelIndex), callerID, requestID, (vertx, answer) -> {
                    expect(answer, HmIPFrame.ACK);
                    LinkPartner partner = findPartner(device, channelIndex, partnerID, partnerChannelIndex);
                    // A partner is removed only on LINK_REMOVE while it is marked TO_BE_REMOVED;
                    // TO_BE_ADDED becomes ESTABLISHED, and TO_BE_ADDED_AND_CONFIGURED becomes
                    // TO_BE_CONFIGURED until a link configuration write finishes it.
                    if (partner != null && type == HmIPFrame.LINK_REMOVE
                            && partner.getState() == LinkState.TO_BE_REMOVED) {
                        device.getChannel(channelIndex).getLinkPartners().remove(partner);
                    } else if (partner != null && partner.getState() == LinkState.TO_BE_ADDED) {
                        partner.setState(LinkState.ESTABLISHED);
                    } else if (partner != null && partner.getState() == LinkState.TO_BE_ADDED_AND_CONFIGURED) {
                        partner.setState(LinkState.TO_BE_CONFIGURED);
                    }
                    // Runs even when no entry matched, so the pending flag is recomputed and the
                    // caller acknowledged in every ACK case.
                    linkChanged(vertx, device);
                    answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
                });
    }

    private static RadioTransaction moduleTransaction(String accessPointID, byte type, byte[] payload,
            String callerID, int requestID) {
        // The null device address makes createRequest address the frame to the access point
        // itself; any ACK counts as success.
        return new RadioTransaction(accessPointID, null, null, type, payload, callerID, requestID, (vertx, answer) -> {
            expect(answer, HmIPFrame.ACK);
            answer(vertx, accessPointID, callerID, requestID, BackendNotificationType.RESPONSE_ACK);
        });
    }

    private static byte[] linkPayload(int channelIndex, String partnerAddress, int partnerChannelIndex) {
        // Layout: the channel byte, the partner address bytes, then the partner channel byte;
        // indices are cut to a byte, so 200 is sent as -56 and read back as 200 when masked.
        return HmIPFrame.concat(new byte[] { (byte) channelIndex }, ByteArrayUtils.getBytes(partnerAddress),
                new byte[] { (byte) partnerChannelIndex });
    }

    /** @return the link partner entry of the channel, or null */
    public static LinkPartner findPartner(IDevice device, int channelIndex, String partnerID, int partnerChannelIndex) {
        List<LinkPartner> partners = device.getChannel(channelIndex).getLinkPartners();
        // Finds the first entry equal to a probe built from the partner id and channel index; the
        // match follows LinkPartner.equals.
        int index = partners.indexOf(new LinkPartner(partnerID, partnerChannelIndex, null));
        return index < 0 ? null : partners.get(index);
    }

    private static void linkChanged(Vertx vertx, IDevice device) {
        // Recomputes the flag before notifying, and the device is persisted after the notification
        // goes out.
        device.updateLinkConfigPending();
        new NotifyDeviceConfigurationPendingChangedCommand(vertx, device).executeCommand();
        persist(vertx, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID()).toJson());
    }

    /**
     * Sets the device's config-pending flag from the stored pending configuration of all its
     * channels, stores the device, notifies the change and answers RESPONSE_ACK.
     */
    private static void refreshConfigPending(Vertx vertx, ShareableHMIPAccessPoint accessPoint, IDevice device,
            String callerID, int requestID) {
        List<IChannel> channels = ((HMIPDevice) device).getChannelList();
        // Counts outstanding replies, one per channel; the reply that brings it to zero applies
        // the result, so answering depends on every reply arriving.
        AtomicInteger open = new AtomicInteger(channels.size());
        AtomicBoolean pending = new AtomicBoolean();
        for (IChannel channel : channels) {
            vertx.eventBus().<JsonObject>send("persistence.hmip", new PersistenceDeviceChannelValuesCommandDTO(
                    PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_DEVICE_PENDING_CONFIGURATION, device.getID(),
                    channel.getChannelDescription().getIndex(), Collections.<String, Object>emptyMap()).toJson(), reply -> {
                        // A failed reply counts as pending, as does a non-empty stored pending
                        // configuration; one such channel is enough to set the flag.
                        if (reply.failed() || !reply.result().body().isEmpty()) {
                            pending.set(true);
                        }
                        if (open.decrementAndGet() == 0) {
                            device.setDeviceConfigPending(pending.get());
                            persist(vertx, new PersistenceDeviceCommandDTO(
                                    PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID()).toJson());
                            new NotifyDeviceConfigurationPendingChangedCommand(vertx, device).executeCommand();
                            answer(vertx, accessPoint.getID(), callerID, requestID, BackendNotificationType.RESPONSE_ACK);
                        }
                    });
        }
    }

    private static ConfigurationDescription valueDescription(IDevice device, int channelIndex) {
        return device.getChannel(channelIndex).getChannelDescription().getChannelTypeDescription().getValueDescription();
    }

    /**
     * @return the answer's payload
     * @throws IllegalStateException
     *             when the answer is of another type
     */
    private static byte[] expect(HmIPFrame answer, byte type) {
        // For example, an answer of type 0x02 where 0x01 was expected throws "answer type 0x02
        // instead of 0x01", which RadioTransaction.answered turns into a failure.
        if (answer.getType() != type) {
            throw new IllegalStateException(String.format("answer type 0x%02X instead of 0x%02X", answer.getType(), type));
        }
        return answer.getPayload();
    }

    private static void publish(Vertx vertx, JsonObject notification) {
        // Published to every consumer on the address, not sent to one.
        vertx.eventBus().publish("backend.notification.hmip", notification);
    }

    private static void persist(Vertx vertx, JsonObject command) {
        // A point-to-point send with no reply handler: persistence failures are not seen here.
        vertx.eventBus().send("persistence.hmip", command);
    }

    private static void answer(Vertx vertx, String accessPointID, String callerID, int requestID,
            BackendNotificationType type) {
        // The caller "event" marks internal follow-up work, which must not produce notifications.
        if (!"event".equals(callerID)) {
            publish(vertx, new AccessPointNotificationDTO(accessPointID, callerID, requestID, type).toJson());
        }
    }
}
