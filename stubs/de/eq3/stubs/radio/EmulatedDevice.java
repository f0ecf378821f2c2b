/*
 * Stand-in for one HmIP device (a battery sender, a mains actuator or a wired actuator of the
 * device descriptions): it answers the over-the-air frames of RadioDevices (layout at the top of that
 * file) from its own state, which RadioDevices stores.
 */
package de.eq3.stubs.radio;

import de.eq3.cbcs.devicedescription.ChannelDescription;
import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.protocol.hmip.HmIPFrame;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * One emulated device (see the top of this file). State keys: sgtin, key, type, manufacturer,
 * firmware, listenerMode, address, central (the access point that included it), networkKey,
 * values and config (channel index to parameter map), links (channel index to a list of address,
 * channel, config), sent and received (frame counts).
 */
class EmulatedDevice {

    private final SecureRandom random = new SecureRandom();
    private final JsonObject state;
    private final DeviceType type;
    private final RadioDevices radio;
    private final boolean sleeping;
    private JsonObject image;
    private long awakeUntil;
    private byte counter;

    EmulatedDevice(JsonObject state, DeviceType type, RadioDevices radio) {
        this.state = state;
        this.type = type;
        this.radio = radio;
        this.sleeping = ListenerMode.valueOf(state.getString("listenerMode")) == ListenerMode.NONE;
        state.put("address", state.getString("address", HmIPFrame.UNASSIGNED));
        if (!state.containsKey("values")) {
            reset();
        }
    }

    JsonObject getState() {
        return state;
    }

    /** @return true if the device is on the wired bus (its type is wired), false if on the air */
    boolean isWired() {
        return type.isWired();
    }

    /** Back to the state of a new device: no address, no links, default values and configuration. */
    private void reset() {
        JsonObject values = new JsonObject();
        JsonObject config = new JsonObject();
        for (ChannelDescription channel : type.getDeviceDescription().getChannelDescriptions()) {
            values.put(key(channel.getIndex()), defaults(channel.getChannelTypeDescription().getValueDescription()));
            config.put(key(channel.getIndex()), defaults(channel.getChannelTypeDescription().getConfigurationDescription()));
        }
        state.put("address", HmIPFrame.UNASSIGNED).put("central", (String) null).put("networkKey", (String) null)
                .put("values", values).put("config", config).put("links", new JsonObject()).put("sent", 0)
                .put("received", 0);
    }

    private static JsonObject defaults(ConfigurationDescription description) {
        JsonObject defaults = new JsonObject();
        for (ConfigurationParameter parameter : description.getParameters()) {
            defaults.put(parameter.getName(), parameter.getDefaultValue());
        }
        return defaults;
    }

    private static String key(int channelIndex) {
        return Integer.toString(channelIndex);
    }

    private String address() {
        return state.getString("address");
    }

    /** The periodic frame: ANNOUNCE while not included, else the cyclic status or key press. */
    void cyclic() {
        synchronized (radio) {
            try {
                if (HmIPFrame.UNASSIGNED.equals(address())) {
                    byte[] sgtin = ByteArrayUtils.getBytes(state.getString("sgtin"));
                    byte[] nonce = new byte[13];
                    random.nextBytes(nonce);
                    send(HmIPFrame.BROADCAST, ++counter, HmIPFrame.ANNOUNCE, HmIPFrame.concat(sgtin,
                            ByteArrayUtils.getBytes(state.getInteger("type"), 2),
                            ByteArrayUtils.getBytes(state.getInteger("manufacturer"), 2),
                            ByteArrayUtils.getBytes(state.getInteger("firmware"), 3),
                            new byte[] { ListenerMode.valueOf(state.getString("listenerMode")).getValue() }, nonce,
                            CbcMacAes.calculateMIC(key(), sgtin, nonce)));
                } else if (sleeping) {
                    JsonObject press = state.getJsonObject("values").getJsonObject("1");
                    press.put("PRESS_SHORT", true);
                    byte[] status = status(1);
                    press.put("PRESS_SHORT", false);
                    ++counter;
                    send(state.getString("central"), counter, HmIPFrame.STATUS, status);
                    for (Object link : links(1)) {
                        send(((JsonObject) link).getString("address"), counter, HmIPFrame.STATUS, status);
                    }
                } else {
                    send(state.getString("central"), ++counter, HmIPFrame.STATUS, status(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A frame on the air. */
    void receive(HmIPFrame frame) {
        boolean include = frame.getType() == HmIPFrame.INCLUDE
                && Arrays.equals(Arrays.copyOf(frame.getPayload(), 12), ByteArrayUtils.getBytes(state.getString("sgtin")));
        if (!include && !frame.getReceiver().equals(address()) || HmIPFrame.UNASSIGNED.equals(frame.getReceiver())
                || sleeping && System.currentTimeMillis() > awakeUntil) {
            return;
        }
        state.put("received", state.getInteger("received") + 1);
        try {
            answer(frame, frame.getPayload());
        } catch (Exception e) {
            reply(frame, HmIPFrame.NACK, new byte[] { HmIPFrame.NACK_INVALID });
        }
        radio.save();
    }

    private void answer(HmIPFrame request, byte[] data) throws Exception {
        int channel = data.length > 0 ? data[0] & 0xFF : 0;
        switch (request.getType()) {
        case HmIPFrame.INCLUDE:
            String address = ByteArrayUtils.getHexString(Arrays.copyOfRange(data, 12, 15));
            byte[] nonce = Arrays.copyOfRange(data, 15, 28);
            byte[] networkKey = CbcMacAes.encryptOrDecrypt(key(), Arrays.copyOfRange(data, 28, 44), nonce);
            if (!Arrays.equals(CbcMacAes.calculateMIC(key(), networkKey, nonce), Arrays.copyOfRange(data, 44, 48))) {
                state.put("address", address);
                reply(request, HmIPFrame.NACK, new byte[] { HmIPFrame.NACK_WRONG_KEY });
                state.put("address", HmIPFrame.UNASSIGNED);
                return;
            }
            state.put("address", address).put("central", request.getSender())
                    .put("networkKey", ByteArrayUtils.getHexString(networkKey));
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.EXCLUDE:
            reply(request, HmIPFrame.ACK, new byte[0]);
            reset();
            return;
        case HmIPFrame.SET_VALUE:
            values(channel).getMap().putAll(HmIPFrame.decodeValues(valueDescription(channel), data, 1));
            reply(request, HmIPFrame.STATUS, status(channel));
            return;
        case HmIPFrame.ASK_VALUE:
            reply(request, HmIPFrame.STATUS, status(channel));
            return;
        case HmIPFrame.CONFIG_WRITE:
            JsonObject config = new JsonObject(new String(data, 1, data.length - 1, "UTF-8"));
            for (String name : config.fieldNames()) {
                if (channel(channel).getChannelTypeDescription().getConfigurationDescription().getParameter(name) == null) {
                    throw new IllegalArgumentException(name);
                }
            }
            state.getJsonObject("config").getJsonObject(key(channel)).mergeIn(config);
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.CONFIG_READ:
            reply(request, HmIPFrame.CONFIG_DATA, HmIPFrame.concat(new byte[] { (byte) channel },
                    HmIPFrame.json(state.getJsonObject("config").getJsonObject(key(channel)).getMap())));
            return;
        case HmIPFrame.LINK_ADD:
            channel(channel);
            if (link(channel, data) == null) {
                links(channel).add(new JsonObject().put("address", partnerAddress(data)).put("channel", data[4] & 0xFF)
                        .put("config", new JsonObject()));
            }
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.LINK_REMOVE:
            links(channel).remove(link(channel, data));
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.LINK_ASK:
            byte[] list = new byte[] { (byte) channel };
            JsonArray links = links(channel);
            for (int i = data[1] & 0xFF; i < links.size(); i++) {
                list = HmIPFrame.concat(list, ByteArrayUtils.getBytes(links.getJsonObject(i).getString("address")),
                        new byte[] { (byte) (int) links.getJsonObject(i).getInteger("channel") });
            }
            reply(request, HmIPFrame.LINK_LIST, list);
            return;
        case HmIPFrame.LINK_CONFIG_WRITE:
            link(channel, data).getJsonObject("config").mergeIn(new JsonObject(new String(data, 5, data.length - 5, "UTF-8")));
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.LINK_CONFIG_READ:
            reply(request, HmIPFrame.LINK_CONFIG_DATA, HmIPFrame.concat(Arrays.copyOf(data, 5),
                    HmIPFrame.json(link(channel, data).getJsonObject("config").getMap())));
            return;
        case HmIPFrame.SERVICE_ASK:
            reply(request, HmIPFrame.SERVICE_DATA, HmIPFrame.json(new JsonObject().put("FIRMWARE_VERSION",
                    String.format("%06X", state.getInteger("firmware"))).put("RECEIVED", state.getInteger("received"))
                    .put("SENT", state.getInteger("sent")).getMap()));
            return;
        case HmIPFrame.ROUTING_ASK:
            JsonArray neighbours = new JsonArray().add(state.getString("central"));
            for (String channelKey : state.getJsonObject("links").fieldNames()) {
                for (Object link : links(Integer.parseInt(channelKey))) {
                    neighbours.add(((JsonObject) link).getString("address"));
                }
            }
            reply(request, HmIPFrame.ROUTING_DATA, HmIPFrame.json(new JsonObject().put("NEIGHBOURS", neighbours).getMap()));
            return;
        case HmIPFrame.UPDATE_START:
            image = new JsonObject().put("version", ByteArrayUtils.readInt(data, 0, 3))
                    .put("length", ByteArrayUtils.readInt(data, 3, 4)).put("received", 0);
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.UPDATE_DATA:
            if (image.getInteger("received") != ByteArrayUtils.readInt(data, 0, 4)) {
                throw new IllegalStateException("block out of order");
            }
            image.put("received", image.getInteger("received") + data.length - 4);
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.UPDATE_APPLY:
            if (!image.getInteger("received").equals(image.getInteger("length"))) {
                throw new IllegalStateException("image incomplete");
            }
            state.put("firmware", image.getInteger("version"));
            image = null;
            reply(request, HmIPFrame.ACK, ByteArrayUtils.getBytes(state.getInteger("firmware"), 3));
            return;
        case HmIPFrame.UPDATE_CANCEL:
            image = null;
            reply(request, HmIPFrame.ACK, new byte[0]);
            return;
        case HmIPFrame.STATUS:
            // a key press of a link partner: a linked actuator channel toggles its first switch value
            for (String channelKey : state.getJsonObject("links").fieldNames()) {
                for (Object link : links(Integer.parseInt(channelKey))) {
                    if (((JsonObject) link).getString("address").equals(request.getSender())) {
                        toggle(Integer.parseInt(channelKey));
                    }
                }
            }
            return;
        default:
            throw new IllegalArgumentException("frame type " + request.getType());
        }
    }

    private void toggle(int channel) throws Exception {
        JsonObject values = values(channel);
        for (String name : values.fieldNames()) {
            if (values.getValue(name) instanceof Boolean) {
                values.put(name, !values.getBoolean(name));
                send(state.getString("central"), ++counter, HmIPFrame.STATUS, status(channel));
                return;
            }
        }
    }

    private void reply(HmIPFrame request, byte type, byte[] payload) {
        send(request.getSender(), request.getCounter(), type, payload);
    }

    private void send(String receiver, byte frameCounter, byte type, byte[] payload) {
        state.put("sent", state.getInteger("sent", 0) + 1);
        awakeUntil = System.currentTimeMillis() + Long.getLong("stub.device.awake", 2000);
        radio.send(this, new HmIPFrame(address(), receiver == null ? HmIPFrame.BROADCAST : receiver, frameCounter, type,
                payload));
    }

    private byte[] status(int channel) throws Exception {
        return HmIPFrame.concat(new byte[] { (byte) channel },
                HmIPFrame.encodeValues(valueDescription(channel), values(channel).getMap()));
    }

    private byte[] key() {
        return ByteArrayUtils.getBytes(state.getString("key"));
    }

    private ChannelDescription channel(int channel) {
        for (ChannelDescription description : type.getDeviceDescription().getChannelDescriptions()) {
            if (description.getIndex() == channel) {
                return description;
            }
        }
        throw new IllegalArgumentException("no channel " + channel);
    }

    private ConfigurationDescription valueDescription(int channel) {
        return channel(channel).getChannelTypeDescription().getValueDescription();
    }

    private JsonObject values(int channel) {
        channel(channel);
        return state.getJsonObject("values").getJsonObject(key(channel));
    }

    private JsonArray links(int channel) {
        JsonObject links = state.getJsonObject("links");
        if (!links.containsKey(key(channel))) {
            links.put(key(channel), new JsonArray());
        }
        return links.getJsonArray(key(channel));
    }

    private static String partnerAddress(byte[] data) {
        return ByteArrayUtils.getHexString(Arrays.copyOfRange(data, 1, 4));
    }

    /** @return the link the request names (channel, partner address, partner channel), or null */
    private JsonObject link(int channel, byte[] data) {
        for (Object link : links(channel)) {
            JsonObject json = (JsonObject) link;
            if (json.getString("address").equals(partnerAddress(data)) && json.getInteger("channel") == (data[4] & 0xFF)) {
                return json;
            }
        }
        return null;
    }
}
