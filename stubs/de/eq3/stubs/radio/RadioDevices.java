/*
 * Stand-in for the radio devices behind a HmIP radio module: the air and the wired bus between the
 * module and a few emulated devices (EmulatedDevice), which answer from their own state.
 * RadioModule hands every frame the host transmits (low level MAC TX, radio or wired) to
 * transmit(); a frame reaches only the devices on that medium (a device of a wired type is on the
 * bus), and what they send comes back to the host as RX events of the same medium.
 *
 * Over-the-air frame (written in the project by de.eq3.cbcs.protocol.hmip.HmIPFrame):
 *   sender address (3) | receiver address (3) | counter (1) | frame type (1) | payload
 * An answer carries the counter of its request. 000000 is a device that is not included, FFFFFF
 * the broadcast. Frame types and payloads:
 *   01 ANNOUNCE    SGTIN (12), type id (2), manufacturer (2), firmware (3), listener mode (1),
 *                  nonce (13), MIC of the SGTIN under the device key (4); sent to FFFFFF by a
 *                  device that is not included
 *   02 INCLUDE     SGTIN (12), new address (3), nonce (13), network key encrypted with the device
 *                  key (16), its MIC (4) -> ACK, or NACK 01 for a wrong key (from the new address)
 *   03 EXCLUDE     -> ACK; the device forgets address, network key, links and configuration
 *   04 ACK         answer data      05 NACK   reason (01 wrong key, 02 invalid request)
 *   10 SET_VALUE   channel, entries -> STATUS     11 ASK_VALUE channel -> STATUS
 *   12 STATUS      channel, entries of all values; also sent unasked (cyclic, key press)
 *                  entry: parameter index in the channel's values (1), StatusDataType (1), data;
 *                  BINARY 0/1 for booleans, LEVEL 0..200 for numbers 0.0..1.0
 *   20 CONFIG_WRITE channel, JSON -> ACK   21 CONFIG_READ channel -> 22 CONFIG_DATA channel, JSON
 *   30 LINK_ADD / 31 LINK_REMOVE  channel, partner address (3), partner channel -> ACK
 *   32 LINK_ASK    channel, start index -> 33 LINK_LIST channel, (address (3), channel)...
 *   34 LINK_CONFIG_WRITE channel, partner address, partner channel, JSON -> ACK
 *   35 LINK_CONFIG_READ  channel, partner address, partner channel -> 36 LINK_CONFIG_DATA (same + JSON)
 *   40 SERVICE_ASK -> 41 SERVICE_DATA JSON     42 ROUTING_ASK -> 43 ROUTING_DATA JSON
 *   50 UPDATE_START version (3), length (4) -> ACK   51 UPDATE_DATA offset (4), bytes -> ACK
 *   52 UPDATE_APPLY -> ACK version (3)               53 UPDATE_CANCEL -> ACK
 *   60 LINK_PARTNER_ADD / 61 LINK_PARTNER_REMOVE address (3), 62 RESET: to the module's own
 *                  address, served here on the module's "linkPartners" -> ACK from the module
 *
 * A device whose listener mode is NONE (battery) hears frames only for "stub.device.awake" ms
 * (default 2000) after it sent one. Every "stub.device.period" ms (default 10000) each device
 * sends: ANNOUNCE while it is not included, else its cyclic STATUS (the battery sender: a key
 * press of channel 1, also to its link partners, whose actuators toggle and report).
 *
 * The devices' state is a JSON file beside the module's state file; without it, four devices are
 * made (see DEFAULT_DEVICES): a battery sender, a mains actuator, a mains actuator with the
 * default key (16 zero bytes, for "incall") and a wired switch actuator.
 */
package de.eq3.stubs.radio;

import de.eq3.cbcs.protocol.hmip.HmIPFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.persistence.DeviceDescriptionLoader;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The air and the emulated devices (see the top of this file).
 */
public class RadioDevices {

    /** SGTIN, key, device type id, listener mode of the devices made when there is no state file. */
    static final String[][] DEFAULT_DEVICES = {
            { "3014F711A0000000000000B1", "00112233445566778899AABBCCDDEEFF", "1", "NONE" },
            { "3014F711A0000000000000A2", "FFEEDDCCBBAA99887766554433221100", "2", "ALWAYS" },
            { "3014F711A0000000000000A3", "00000000000000000000000000000000", "2", "ALWAYS" },
            { "3014F711A0000000000000C4", "0123456789ABCDEF0123456789ABCDEF", "3", "ALWAYS" } };

    private final File stateFile;
    private final Function<String, String> moduleState;
    private final BiConsumer<String, String> setModuleState;
    private final BiConsumer<Boolean, byte[]> toHost;
    private final List<EmulatedDevice> devices = new ArrayList<>();
    private final Timer timer = new Timer("radio-devices", true);

    /**
     * @param moduleState
     *            reads the module's state ("address", "linkPartners")
     * @param setModuleState
     *            writes the module's state
     * @param toHost
     *            delivers a received frame (true: from the wired bus) to the host as RX event
     */
    public RadioDevices(File stateFile, Function<String, String> moduleState, BiConsumer<String, String> setModuleState,
            BiConsumer<Boolean, byte[]> toHost) throws IOException {
        this.stateFile = stateFile;
        this.moduleState = moduleState;
        this.setModuleState = setModuleState;
        this.toHost = toHost;
        Map<DeviceTypeMapKey, ShareableDeviceTypeList> types = DeviceDescriptionLoader.load();
        JsonArray states = new JsonArray();
        if (stateFile.isFile()) {
            states = new JsonArray(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
        } else {
            for (String[] device : DEFAULT_DEVICES) {
                states.add(new JsonObject().put("sgtin", device[0]).put("key", device[1])
                        .put("type", Integer.parseInt(device[2])).put("manufacturer", 1).put("firmware", 0x010000)
                        .put("listenerMode", device[3]));
            }
        }
        for (Object state : states) {
            JsonObject json = (JsonObject) state;
            devices.add(new EmulatedDevice(json, types.get(new DeviceTypeMapKey(json.getInteger("manufacturer"),
                    json.getInteger("type"))).getDeviceTypeByVersion(json.getInteger("firmware")), this));
        }
        save();
        long period = Long.getLong("stub.device.period", 10000);
        for (int i = 0; i < devices.size(); i++) {
            EmulatedDevice device = devices.get(i);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    device.cyclic();
                }
            }, period * (i + 1) / devices.size(), period);
        }
    }

    /** Stops the devices' cyclic sending. */
    public void stop() {
        timer.cancel();
    }

    /**
     * A frame the host transmits by radio or on the wired bus: to the module itself, or to the
     * devices on that medium.
     */
    public synchronized void transmit(boolean wired, byte[] bytes) {
        HmIPFrame frame = HmIPFrame.parse(bytes);
        if (frame.getReceiver().equals(moduleState.apply("address"))) {
            module(frame, wired);
        } else {
            air(frame, null, wired);
        }
    }

    /**
     * A frame a device sends: to the host and to the other devices on its medium.
     */
    synchronized void send(EmulatedDevice sender, HmIPFrame frame) {
        toHost.accept(sender.isWired(), frame.toBytes());
        air(frame, sender, sender.isWired());
    }

    private void air(HmIPFrame frame, EmulatedDevice sender, boolean wired) {
        for (EmulatedDevice device : devices) {
            if (device != sender && device.isWired() == wired) {
                device.receive(frame);
            }
        }
    }

    /** The module's own frames: its link partners. */
    private void module(HmIPFrame frame, boolean wired) {
        Set<String> partners = new LinkedHashSet<>(Arrays.asList(moduleState.apply("linkPartners").split(",")));
        partners.remove("");
        String address = ByteArrayUtils.getHexString(frame.getPayload());
        if (frame.getType() == HmIPFrame.LINK_PARTNER_ADD) {
            partners.add(address);
        } else if (frame.getType() == HmIPFrame.LINK_PARTNER_REMOVE) {
            partners.remove(address);
        } else if (frame.getType() == HmIPFrame.RESET) {
            partners.clear();
        } else {
            return;
        }
        setModuleState.accept("linkPartners", String.join(",", partners));
        toHost.accept(wired, new HmIPFrame(frame.getReceiver(), frame.getSender(), frame.getCounter(), HmIPFrame.ACK,
                new byte[0]).toBytes());
    }

    /** Writes the state of all devices (whole, so that readers never see half a file). */
    synchronized void save() {
        JsonArray states = new JsonArray();
        for (EmulatedDevice device : devices) {
            states.add(device.getState());
        }
        try {
            File parent = stateFile.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            File written = new File(parent, stateFile.getName() + ".new");
            Files.write(written.toPath(), states.encodePrettily().getBytes(StandardCharsets.UTF_8));
            Files.move(written.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
