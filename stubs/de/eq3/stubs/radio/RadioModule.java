/*
 * Stand-in for the HmIP radio module (the coprocessor of a local radio adapter or of an access
 * point): its side of the messages, on message bytes only. RadioModuleStub carries them over a
 * serial line (a socat pseudo terminal); the access-point stand-in carries the same messages in
 * WebSocket frames.
 *
 * Messages in both directions are [subsystem, sequence number, command byte, data...] (the
 * project's SubSystem). An answer repeats subsystem and sequence number, then RESPONSE 0x80, a
 * response type (LowLevelMacResponseType) and the reply data. Served here:
 * - coprocessor 0x00: every command of the table in CoprocessorSubsystem, with the data layouts
 *   written there, and the IDENTIFY_EVENT sent after START_APPLICATION;
 * - low level MAC 0x03 and wired 0x07 (LowLevelMacCommand): every command is answered with ACK, a
 *   transmission raises the security counter by one; the transmitted frame goes to the emulated
 *   devices of RadioDevices (the over-the-air frame layout is written there) on the radio (TX
 *   0x03) or the wired bus (TX 0x07), whose frames come back as RX events of the same subsystem:
 *   radio [timestamp (2), options, rssi, frame], wired [options, frame].
 * After power-on (start of the stand-in) the module is in its bootloader ("HMIP_TRX_Bl"): it serves
 * GET_SGTIN, IDENTIFY, GET_BOOTLOADER_VERSION and START_APPLICATION, and answers every other
 * command with SUBSYSTEM_NOT_SUPPORTED until START_APPLICATION starts the application
 * ("HMIP_TRX_App"). A command with data of the wrong length gets INVALID_INPUT.
 *
 * The network-key backup (GET_/SET_ENCRYPTED_NETWORK_KEY) is nonce (13) || network key encrypted
 * with the module's own device key (16) || MIC (4), both by CbcMacAes: only the module that made
 * it can restore it. GET_ADAPTER_MIC answers the MIC of the SGTIN under a fresh nonce.
 *
 * The state (device key, network key, radio address, security counter, duty cycle and its limit,
 * send attempts, link partners) lives in a properties file and is written on every change, so a
 * restarted stand-in is the same module. Edit the file while the stand-in is stopped to preset a
 * value, e.g. dutyCycle=37 (steps of 0.5 %).
 */
package de.eq3.stubs.radio;

import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.CoprocessorSubsystem;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.LowLevelMacResponseType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * The emulated radio module (see the top of this file).
 */
public class RadioModule {

    static final String BOOTLOADER_IDENTIFY = "HMIP_TRX_Bl";
    static final String APPLICATION_IDENTIFY = "HMIP_TRX_App";
    private static final byte[] BOOTLOADER_VERSION = { 1, 4, 2 };
    private static final byte[] APPLICATION_VERSION = { 2, 8, 6 };
    private static final String MCU_TYPE = "EFR32";
    private static final int NONCE_LENGTH = 13;
    private static final byte RESPONSE = (byte) 0x80;

    private final SecureRandom random = new SecureRandom();
    private final byte[] sgtin;
    private final File stateFile;
    private final Consumer<byte[]> output;
    private final Properties state = new Properties();
    private boolean application;
    /** The emulated devices on the air. */
    private final RadioDevices devices;

    /**
     * @param output sends one message to the host
     */
    public RadioModule(byte[] sgtin, File stateFile, Consumer<byte[]> output) throws IOException {
        this.sgtin = sgtin.clone();
        this.stateFile = stateFile;
        this.output = output;
        if (stateFile.exists()) {
            try (InputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            }
        }
        state.putIfAbsent("deviceKey", ByteArrayUtils.getHexString(randomBytes(16)));
        state.putIfAbsent("networkKey", ByteArrayUtils.getHexString(randomBytes(16)));
        state.putIfAbsent("address", "000000");
        state.putIfAbsent("securityCounter", "0");
        state.putIfAbsent("dutyCycle", "0");
        state.putIfAbsent("dutyCycleLimit", "200");
        state.putIfAbsent("sendAttempts", "3");
        state.putIfAbsent("linkPartners", "");
        save();
        devices = new RadioDevices(new File(stateFile.getPath() + ".devices.json"), state::getProperty, this::set,
                this::received);
    }

    /** Stops the emulated devices, whose frames have nowhere to go any more. */
    public void stop() {
        devices.stop();
    }

    /**
     * Handles one message from the host and sends the answer (and any event) to the output.
     */
    public synchronized void handle(byte[] message) {
        if (message.length < 3) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(message, 3, message.length - 3);
        byte subsystem = message[0];
        byte command = message[2];
        if (subsystem == CoprocessorSubsystem.SUBSYSTEM) {
            coprocessor(message[1], command, data);
        } else if ((subsystem == 0x03 || subsystem == 0x07) && application) {
            LowLevelMacCommand macCommand = LowLevelMacCommand.fromValue(command);
            if (macCommand == LowLevelMacCommand.TX_WITH_RX_MODE_SET || macCommand == LowLevelMacCommand.TX) {
                set("securityCounter", Long.toString(getLong("securityCounter") + 1));
            }
            answer(subsystem, message[1], LowLevelMacResponseType.ACK);
            if (macCommand == LowLevelMacCommand.TX_WITH_RX_MODE_SET || macCommand == LowLevelMacCommand.TX) {
                devices.transmit(subsystem == 0x07,
                        Arrays.copyOfRange(message, macCommand == LowLevelMacCommand.TX ? 4 : 6, message.length));
            }
        } else {
            answer(subsystem, message[1], LowLevelMacResponseType.SUBSYSTEM_NOT_SUPPORTED);
        }
    }

    private void coprocessor(byte sequence, byte command, ByteBuffer data) {
        byte[] reply;
        switch (command) {
        case CoprocessorSubsystem.GET_SGTIN:
            reply = sgtin;
            break;
        case CoprocessorSubsystem.IDENTIFY:
            reply = (application ? APPLICATION_IDENTIFY : BOOTLOADER_IDENTIFY).getBytes(StandardCharsets.US_ASCII);
            break;
        case CoprocessorSubsystem.GET_BOOTLOADER_VERSION:
            reply = BOOTLOADER_VERSION;
            break;
        case CoprocessorSubsystem.START_APPLICATION:
            application = true;
            answer(CoprocessorSubsystem.SUBSYSTEM, sequence, LowLevelMacResponseType.ACK);
            send(CoprocessorSubsystem.SUBSYSTEM, (byte) 0, CoprocessorSubsystem.IDENTIFY_EVENT,
                    APPLICATION_IDENTIFY.getBytes(StandardCharsets.US_ASCII));
            return;
        default:
            if (!application) {
                answer(CoprocessorSubsystem.SUBSYSTEM, sequence, LowLevelMacResponseType.SUBSYSTEM_NOT_SUPPORTED);
                return;
            }
            try {
                reply = application(command, data);
            } catch (InvalidParameterLengthException e) {
                answer(CoprocessorSubsystem.SUBSYSTEM, sequence, LowLevelMacResponseType.INVALID_INPUT);
                return;
            }
            if (reply == null) {
                answer(CoprocessorSubsystem.SUBSYSTEM, sequence, LowLevelMacResponseType.ERROR);
                return;
            }
        }
        answer(CoprocessorSubsystem.SUBSYSTEM, sequence, LowLevelMacResponseType.ACK, reply);
    }

    /**
     * @return the reply data of a command only the application serves, null for ERROR
     */
    private byte[] application(byte command, ByteBuffer data) throws InvalidParameterLengthException {
        byte[] deviceKey = getBytes("deviceKey");
        switch (command) {
        case CoprocessorSubsystem.SET_NETWORK_KEY:
            set("networkKey", ByteArrayUtils.getHexString(take(data, 16)));
            return new byte[0];
        case CoprocessorSubsystem.SET_DEFAULT_IP:
            set("address", ByteArrayUtils.getHexString(take(data, 3)));
            return new byte[0];
        case CoprocessorSubsystem.GET_DEFAULT_IP:
            return getBytes("address");
        case CoprocessorSubsystem.SET_DEFAULT_SEND_ATTEMPTS:
            set("sendAttempts", Integer.toString(take(data, 1)[0] & 0xFF));
            return new byte[0];
        case CoprocessorSubsystem.GET_VERSIONS:
            return concat(APPLICATION_VERSION, BOOTLOADER_VERSION);
        case CoprocessorSubsystem.GET_MCU_TYPE:
            return MCU_TYPE.getBytes(StandardCharsets.US_ASCII);
        case CoprocessorSubsystem.GET_DUTY_CYCLE:
            // The duty cycle here only reports the stored value, and transmissions never raise it,
            // unlike a real module, whose duty cycle grows with the time it spends sending.
            return new byte[] { (byte) getLong("dutyCycle") };
        case CoprocessorSubsystem.SET_DUTY_CYCLE_LIMIT:
            set("dutyCycleLimit", Integer.toString(take(data, 1)[0] & 0xFF));
            return new byte[0];
        case CoprocessorSubsystem.GET_SECURITY_COUNTER:
            return ByteBuffer.allocate(4).putInt((int) getLong("securityCounter")).array();
        case CoprocessorSubsystem.SET_SECURITY_COUNTER:
            set("securityCounter", Long.toString(ByteBuffer.wrap(take(data, 4)).getInt() & 0xFFFFFFFFL));
            return new byte[0];
        case CoprocessorSubsystem.GET_LINK_PARTNER_LIST:
            return ByteArrayUtils.getBytes(state.getProperty("linkPartners").replace(",", ""));
        case CoprocessorSubsystem.GET_ADAPTER_MIC:
            byte[] nonce = randomBytes(NONCE_LENGTH);
            return concat(CbcMacAes.calculateMIC(deviceKey, sgtin, nonce), nonce);
        case CoprocessorSubsystem.GET_ENCRYPTED_NETWORK_KEY:
            byte[] backupNonce = randomBytes(NONCE_LENGTH);
            byte[] networkKey = getBytes("networkKey");
            return concat(concat(backupNonce, CbcMacAes.encryptOrDecrypt(deviceKey, networkKey, backupNonce)),
                    CbcMacAes.calculateMIC(deviceKey, networkKey, backupNonce));
        case CoprocessorSubsystem.SET_ENCRYPTED_NETWORK_KEY:
            byte[] backup = take(data, NONCE_LENGTH + 16 + 4);
            byte[] keyNonce = Arrays.copyOf(backup, NONCE_LENGTH);
            byte[] key = CbcMacAes.encryptOrDecrypt(deviceKey, Arrays.copyOfRange(backup, NONCE_LENGTH, NONCE_LENGTH + 16), keyNonce);
            if (!Arrays.equals(CbcMacAes.calculateMIC(deviceKey, key, keyNonce), Arrays.copyOfRange(backup, NONCE_LENGTH + 16, backup.length))) {
                return null; // made by another module
            }
            set("networkKey", ByteArrayUtils.getHexString(key));
            return new byte[0];
        default:
            return null;
        }
    }

    /**
     * A frame of an emulated device reaches the host as RX event: radio (timestamp 0, options 0,
     * rssi -60) or wired (options 0).
     */
    private synchronized void received(boolean wired, byte[] frame) {
        if (application) {
            // Every received frame reports an RSSI of -60 in this stub, unlike a real radio, which
            // measures it for each frame it receives.
            send(wired ? (byte) 0x07 : (byte) 0x03, (byte) 0, LowLevelMacCommand.RX_EVENT.getValue(),
                    concat(wired ? new byte[] { 0 } : new byte[] { 0, 0, 0, -60 }, frame));
        }
    }

    private static byte[] take(ByteBuffer data, int length) throws InvalidParameterLengthException {
        if (data.remaining() != length) {
            throw new InvalidParameterLengthException(length + " bytes expected, " + data.remaining() + " received");
        }
        byte[] bytes = new byte[length];
        data.get(bytes);
        return bytes;
    }

    private void answer(byte subsystem, byte sequence, LowLevelMacResponseType type) {
        answer(subsystem, sequence, type, new byte[0]);
    }

    private void answer(byte subsystem, byte sequence, LowLevelMacResponseType type, byte[] reply) {
        send(subsystem, sequence, RESPONSE, concat(new byte[] { type.getValue() }, reply));
    }

    private void send(byte subsystem, byte sequence, byte command, byte[] data) {
        output.accept(concat(new byte[] { subsystem, sequence, command }, data));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private byte[] getBytes(String key) {
        return ByteArrayUtils.getBytes(state.getProperty(key));
    }

    private long getLong(String key) {
        return Long.parseLong(state.getProperty(key));
    }

    private void set(String key, String value) {
        state.setProperty(key, value);
        save();
    }

    private void save() {
        File parent = stateFile.getAbsoluteFile().getParentFile();
        parent.mkdirs();
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "Radio module stand-in " + ByteArrayUtils.getHexString(sgtin));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
