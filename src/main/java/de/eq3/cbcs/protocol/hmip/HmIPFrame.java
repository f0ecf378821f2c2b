package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.devicedescription.ConfigurationDescription;
import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.protocol.hmip.application.StatusDataType;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One over-the-air frame between the server (through an access point's radio module) and a
 * device. This class is the only place of the project that writes the layout; the radio-module
 * stand-in in stubs/ describes it again for the other side.
 * <pre>
 * byte 0..2  sender address (3, big-endian)
 * byte 3..5  receiver address (3, big-endian)
 * byte 6     counter: a request's counter comes back in its answer
 * byte 7     frame type (the constants below)
 * byte 8..   payload
 * </pre>
 * A device that is not included uses the address 000000; FFFFFF is the broadcast. Frames to the
 * access point's own address (the LINK_PARTNER and RESET types) are handled by the radio module.
 * Parameter maps (configuration, service data) travel as UTF-8 JSON objects; channel values as
 * entries [parameter index in the channel's value description (1), status data type (1,
 * {@link StatusDataType}), data (the type's length)], BINARY for booleans (0 or 1) and LEVEL for
 * numbers (0..200 for 0.0..1.0).
 */
public class HmIPFrame {

    /** Payload: SGTIN (12), device type id (2), manufacturer code (2), firmware version (3),
     *  listener mode (1), nonce (13), MIC of the SGTIN under the device key and that nonce (4). */
    public static final byte ANNOUNCE = 0x01;
    /** Payload: SGTIN (12), new address (3), nonce (13), network key encrypted with the device key
     *  (16), MIC of the network key (4). Answered by ACK or NACK from the new address. */
    public static final byte INCLUDE = 0x02;
    /** No payload: the device leaves the network. */
    public static final byte EXCLUDE = 0x03;
    /** Payload: answer data of the request, if any. */
    public static final byte ACK = 0x04;
    /** Payload: reason (1, see the NACK_ constants). */
    public static final byte NACK = 0x05;
    /** Payload: channel (1), value entries. Answered by STATUS. */
    public static final byte SET_VALUE = 0x10;
    /** Payload: channel (1). Answered by STATUS. */
    public static final byte ASK_VALUE = 0x11;
    /** Payload: channel (1), value entries of all values of the channel. Also sent unasked. */
    public static final byte STATUS = 0x12;
    /** Payload: channel (1), JSON. Answered by ACK. */
    public static final byte CONFIG_WRITE = 0x20;
    /** Payload: channel (1). Answered by CONFIG_DATA. */
    public static final byte CONFIG_READ = 0x21;
    /** Payload: channel (1), JSON. */
    public static final byte CONFIG_DATA = 0x22;
    /** Payload: channel (1), partner address (3), partner channel (1). Answered by ACK. */
    public static final byte LINK_ADD = 0x30;
    /** Payload: channel (1), partner address (3), partner channel (1). Answered by ACK. */
    public static final byte LINK_REMOVE = 0x31;
    /** Payload: channel (1), start index (1). Answered by LINK_LIST. */
    public static final byte LINK_ASK = 0x32;
    /** Payload: channel (1), then per link partner address (3), partner channel (1). */
    public static final byte LINK_LIST = 0x33;
    /** Payload: channel (1), partner address (3), partner channel (1), JSON. Answered by ACK. */
    public static final byte LINK_CONFIG_WRITE = 0x34;
    /** Payload: channel (1), partner address (3), partner channel (1). Answered by LINK_CONFIG_DATA. */
    public static final byte LINK_CONFIG_READ = 0x35;
    /** Payload: channel (1), partner address (3), partner channel (1), JSON. */
    public static final byte LINK_CONFIG_DATA = 0x36;
    /** No payload. Answered by SERVICE_DATA. */
    public static final byte SERVICE_ASK = 0x40;
    /** Payload: JSON with the device's statistics. */
    public static final byte SERVICE_DATA = 0x41;
    /** No payload. Answered by ROUTING_DATA. */
    public static final byte ROUTING_ASK = 0x42;
    /** Payload: JSON with the device's routing table. */
    public static final byte ROUTING_DATA = 0x43;
    /** Payload: firmware version (3), image length (4). Answered by ACK. */
    public static final byte UPDATE_START = 0x50;
    /** Payload: offset (4), image bytes. Answered by ACK. */
    public static final byte UPDATE_DATA = 0x51;
    /** No payload: install the delivered image. Answered by ACK with the new firmware version (3). */
    public static final byte UPDATE_APPLY = 0x52;
    /** No payload: drop a delivered image. Answered by ACK. */
    public static final byte UPDATE_CANCEL = 0x53;
    /** To the module's own address. Payload: device address (3). Answered by ACK. */
    public static final byte LINK_PARTNER_ADD = 0x60;
    /** To the module's own address. Payload: device address (3). Answered by ACK. */
    public static final byte LINK_PARTNER_REMOVE = 0x61;
    /** To the module's own address: forget all link partners. Answered by ACK. */
    public static final byte RESET = 0x62;

    /** NACK reason: the key did not match. */
    public static final byte NACK_WRONG_KEY = 0x01;
    /** NACK reason: the request is not valid for this device or channel. */
    public static final byte NACK_INVALID = 0x02;

    public static final String UNASSIGNED = "000000";
    public static final String BROADCAST = "FFFFFF";
    /**
     * 3 address bytes + 3 address bytes + counter + type = 8.
     */
    public static final int HEADER_LENGTH = 8;

    private final String sender;
    private final String receiver;
    private final byte counter;
    private final byte type;
    private final byte[] payload;

    /**
     * @param sender
     *            address as 6 hex digits
     * @param receiver
     *            address as 6 hex digits
     */
    public HmIPFrame(String sender, String receiver, byte counter, byte type, byte[] payload) {
        // Uppercasing makes comparisons with UNASSIGNED and BROADCAST independent of the caller's
        // case.
        this.sender = sender.toUpperCase();
        this.receiver = receiver.toUpperCase();
        this.counter = counter;
        this.type = type;
        // The payload is copied so that later changes to the caller's array do not alter the
        // frame. getPayload copies it again for the same reason.
        this.payload = payload.clone();
    }

    /**
     * @throws IllegalArgumentException
     *             for a frame shorter than the header
     */
    public static HmIPFrame parse(byte[] frame) {
        // A frame of exactly 8 bytes is valid and has an empty payload.
        if (frame.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("Frame too short: " + ByteArrayUtils.getHexString(frame));
        }
        return new HmIPFrame(ByteArrayUtils.getHexString(Arrays.copyOfRange(frame, 0, 3)),
                ByteArrayUtils.getHexString(Arrays.copyOfRange(frame, 3, 6)), frame[6], frame[7],
                Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length));
    }

    public byte[] toBytes() {
        // Only addresses of 6 hex digits give the 3 header bytes each that the layout needs. Their
        // length is not checked here.
        return concat(ByteArrayUtils.getBytes(sender), ByteArrayUtils.getBytes(receiver),
                new byte[] { counter, type }, payload);
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public byte getCounter() {
        return counter;
    }

    public byte getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload.clone();
    }

    /**
     * @return the payload from offset on as JSON object
     */
    public JsonObject getJson(int offset) {
        // The offset skips the leading binary fields. For example, CONFIG_DATA uses 1 to skip the
        // channel byte. Bytes that are not a JSON object make the JsonObject constructor fail.
        return new JsonObject(new String(payload, offset, payload.length - offset, StandardCharsets.UTF_8));
    }

    public static byte[] json(Map<String, Object> values) {
        // The copy keeps the caller's map out of the JsonObject. The JSON keys follow that map's
        // iteration order.
        return new JsonObject(new LinkedHashMap<>(values)).encode().getBytes(StandardCharsets.UTF_8);
    }

    /** @return the arrays one after the other */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Encodes channel values as value entries (see the class comment).
     *
     * @throws IllegalArgumentException
     *             for a parameter the description does not name
     * @throws ConversionException
     *             for a value that is neither boolean nor number
     */
    public static byte[] encodeValues(ConfigurationDescription description, Map<String, Object> values)
            throws ConversionException {
        List<ConfigurationParameter> parameters = description.getParameters();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // The index is the parameter's position in the description's list. A name whose
            // parameter is not in that list gives -1.
            int index = parameters.indexOf(description.getParameter(value.getKey()));
            if (index < 0) {
                throw new IllegalArgumentException("Unknown value parameter " + value.getKey());
            }
            // Only the low 8 bits are written, so indexes 0..255 survive a round trip through
            // decodeValues.
            out.write(index);
            if (value.getValue() instanceof Boolean) {
                out.write(StatusDataType.BINARY.getValue());
                out.write((Boolean) value.getValue() ? 1 : 0);
            } else if (value.getValue() instanceof Number) {
                // Numbers are clamped to 0..1 before scaling. For example, 1.5 becomes 1.0 and
                // gives 200, and 0.333 gives round(66.6) = 67.
                double level = Math.max(0, Math.min(1, ((Number) value.getValue()).doubleValue()));
                out.write(StatusDataType.LEVEL.getValue());
                out.write((int) Math.round(level * 200));
            } else {
                // Entries already written are discarded with the exception.
                throw new ConversionException("Value of " + value.getKey() + " is neither boolean nor number");
            }
        }
        return out.toByteArray();
    }

    /**
     * Decodes the value entries from offset on; types other than BINARY and LEVEL give their data
     * as unsigned big-endian number.
     *
     * @throws InvalidEnumValueException
     *             for an unknown status data type or parameter index, or data cut short
     */
    public static Map<String, Object> decodeValues(ConfigurationDescription description, byte[] data, int offset)
            throws InvalidEnumValueException {
        Map<String, Object> values = new LinkedHashMap<>();
        List<ConfigurationParameter> parameters = description.getParameters();
        int position = offset;
        // A lone trailing byte cannot hold an entry header. It leaves the loop and fails the check
        // after it.
        while (position + 2 <= data.length) {
            int index = data[position] & 0xFF;
            StatusDataType type = StatusDataType.getByValue(data[position + 1]);
            position += 2;
            // Lengths are checked before the data is read, so a short array throws this exception
            // instead of an index error.
            if (index >= parameters.size() || position + type.getDataLength() > data.length) {
                throw new InvalidEnumValueException("Invalid value entry at " + (position - 2));
            }
            long number = 0;
            for (int i = 0; i < type.getDataLength(); i++) {
                // Data is read big-endian. For example, bytes 01 2C give 300.
                number = (number << 8) | (data[position + i] & 0xFF);
            }
            position += type.getDataLength();
            Object value = number;
            if (type == StatusDataType.BINARY) {
                value = number != 0;
            } else if (type == StatusDataType.LEVEL) {
                // For example, 100 gives 0.5. The value is not clamped, so 201..255 give more than
                // 1.0.
                value = number / 200.0;
            }
            // A repeated parameter index overwrites the earlier value but keeps the earlier key
            // position.
            values.put(parameters.get(index).getName(), value);
        }
        // An offset equal to the array length gives an empty map. An offset beyond it also ends up
        // here.
        if (position != data.length) {
            throw new InvalidEnumValueException("Value entries cut short");
        }
        return values;
    }
}
