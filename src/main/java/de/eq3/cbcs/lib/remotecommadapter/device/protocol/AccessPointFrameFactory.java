package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang.ArrayUtils;

/**
 * Builds outgoing HAP frames and reads fields out of incoming ones. The layout assumed is a 1-byte
 * type, a 12-byte SGTIN, a 4-byte counter and a 4-byte MIC, which makes a 21-byte header followed
 * by the payload.
 */
public class AccessPointFrameFactory {

	/**
	 * These are indexes into each two-element list in DATA_STRUCTURE: the start is inclusive and
	 * the end is exclusive.
	 */
	private final static int START_POS = 0;
	private final static int END_POS = 1;

	/**
	 * Maps each field constant to its byte range in the frame.
	 */
	private static HashMap<Integer, ArrayList<Integer>> DATA_STRUCTURE = initStruct();

	/**
	 * Both settings are read once, when the class loads. Both are written into every accept frame.
	 */
	private static String fwUpdateURL = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
	private static int fwCheckInterval = ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12);
	private static SecureRandom random = new SecureRandom();

	/*** Frame Types of Hap Frames ***/

	public final static int HAP_FRAME_CONNECTION_REQUEST = 0x01;
	public final static int HAP_FRAME_CONNECTION_ACCEPT = 0x02;
	public final static int HAP_FRAME_CONNECTION_CONFIRM = 0x03;
	public final static int HAP_FRAME_KEY_VISUAL_PRESS = 0x04;
	public final static int HAP_FRAME_FIRMWARE_INFO = 0x05;
	public final static int HAP_FRAME_PERFORM_UPDATE = 0x06;
	public final static int HAP_FRAME_PING = 0x20;
	public final static int HAP_FRAME_PONG = 0x22;
	public final static int HAP_FRAME_PROTOCOL = 0xFF;
	public final static int HAP_FRAME_UNKNOWN = 0x00;

	/*** DATA STRUCTURE INIT PARTS ***/

	/* Header Data fields */
	public final static int HEADER_DATA_FRAME_TYPE = 0xA1;
	public final static int HEADER_DATA_MIC = 0xA2;

	/* HAP Frame in Access Point connection Request fields */
	public final static int FRAME_DATA_NONCE_HAP = 0xB1;
	public final static int FRAME_DATA_HAP_MIC = 0xB2;

	/* HAP Frame in Access Point connection Accept fields */
	public final static int FRAME_DATA_ENC_WSKEY = 0xC1;
	public final static int FRAME_DATA_MIC_WSKEY = 0xC2;
	public final static int FRAME_DATA_NONCE_KS = 0xC3;
	public final static int FRAME_DATA_MIC_OTKEY = 0xC4;
	public final static int FRAME_DATA_OTKEY = 0xC5;
	public final static int FRAME_DATA_SGTIN_RFD = 0xC6;

	/* HAP Frame in Access Point connection Confirm fields */
	public final static int FRAME_DATA_CONFIRM = 0xD1;

	/* other HAP Frames without differentiated data fields */
	public final static int FRAME_DATA_PROTOCOL = 0xE1;
	public final static int FRAME_DATA_KEYPRESS = 0xF1;
	public final static int FRAME_DATA_FWINFO = 0xF2;
	public final static int FRAME_DATA_UPDATE = 0xF3;
	public final static int FRAME_DATA_PING = 0xF4;
	public final static int FRAME_DATA_PONG = 0xF5;

	/*** Initiate HashMap for keeping byte structure of each frame ***/
	private static HashMap<Integer, ArrayList<Integer>> initStruct() {
		HashMap<Integer, ArrayList<Integer>> dataStructure = new HashMap<>();

		// The type byte is byte 0. The MIC ends at 21, which matches 1 type + 12 SGTIN + 4 counter
		// + 4 MIC.
		dataStructure.put(AccessPointFrameFactory.HEADER_DATA_FRAME_TYPE, keyList(0, 1));
		// 1 + 12 + 4 = 17 is where the header MIC starts.
		dataStructure.put(AccessPointFrameFactory.HEADER_DATA_MIC, keyList(17, 21));

		/* Access Point Connection Request Frame Data */
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_NONCE_HAP, keyList(21, 34));
		// The request payload is a 13-byte nonce at 21 to 33, followed by a 4-byte MIC at 34 to
		// 37.
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_HAP_MIC, keyList(34, 38));

		/* Access Point Connection Accept Frame Data */
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_ENC_WSKEY, keyList(21, 37));
		// These ranges follow the order in which createAccessPointAcceptFrame concatenates its
		// arguments. Changing one side without the other breaks parsing.
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_MIC_WSKEY, keyList(37, 41));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_NONCE_KS, keyList(41, 54));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_MIC_OTKEY, keyList(54, 58));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_OTKEY, keyList(58, 74));
		// The RfD SGTIN is 12 bytes, at 74 to 85. The interval byte and the update URL follow from
		// byte 86 on and have no entry here.
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_SGTIN_RFD, keyList(74, 86));

		/* Access Point Connection Confirm Frame Data */
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_CONFIRM, keyList(21, 40));

		/* other Frame Data structures are direct mapped in the frame data reader */
		/* but their start position has to be kept in HashMap too */
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_PROTOCOL, keyList(21, 99));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_KEYPRESS, keyList(21, 22));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_FWINFO, keyList(21, 37));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_UPDATE, keyList(21, 37));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_PING, keyList(21, 37));
		dataStructure.put(AccessPointFrameFactory.FRAME_DATA_PONG, keyList(21, 37));
		return dataStructure;
	}

	/* NO MIC VALUE */
	public static final byte[] NOMIC = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

	/**
	 * This constant is not used by any method in this class.
	 */
	public static final byte[] PING = { 0x0F, (byte) 0xFF, 0x0F, (byte) 0xFF };

	/*** HEADER PART ***/
	/**
	 * Wrap frame payload by generating a frame header for Access Point.
	 *
	 * @param frameTypeInt
	 *            int of the frame type
	 * @param sgtin
	 *            Sgtin of the Access Point Partner
	 * @return completed frame header of non encrypted frames
	 */
	public byte[] createFrameHeader(int frameTypeInt, byte[] sgtin, byte[] counter, byte[] mic) {
		// The int type is mapped to its wire byte, so callers pass the HAP_FRAME_* constants and
		// not raw bytes.
		byte[] frameType = new byte[] { getFrameType(frameTypeInt) };
		byte[] firstPart = ArrayUtils.addAll(frameType, sgtin);
		byte[] secondPart = ArrayUtils.addAll(counter, mic);
		// The header is type, SGTIN, counter, MIC, in that order. Its length follows directly from
		// the arrays passed in, and nothing checks it.
		return ArrayUtils.addAll(firstPart, secondPart);
	}

	/**
	 * Create data frame for Access Point to establish a connection (INCLUSION
	 * MODE).
	 *
	 * @param sgtinAP
	 *            Sgtin to identify the Access Point
	 * @param nonceA
	 *            nonce of the joining device
	 * @param nonceB
	 *            nonce of the joining device for authentication
	 *            (session key generation)
	 * @return completed frame header of non encrypted frames and payload
	 */
	public byte[] createAccessPointRequestFrame(byte[] sgtinAP, byte[] nonceA, byte[] nonceB) {
		// A request carries no counter or MIC yet, so the NOMIC filler is used for both.
		byte[] header = createFrameHeader(HAP_FRAME_CONNECTION_REQUEST, sgtinAP, NOMIC, NOMIC);

		// The order of the nonces must match FRAME_DATA_NONCE_HAP and FRAME_DATA_HAP_MIC, which
		// are read from 21 and 34.
		byte[] payload = ArrayUtils.addAll(nonceA, nonceB);

		byte[] frame = ArrayUtils.addAll(header, payload);
		return frame;
	}

	/**
	 * Create data frame for Authentication Key Server to respond to Access
	 * Point Connection Request.
	 *
	 * @param sgtinAP
	 *            Sgtin to identify the Access Point partner
	 * @param wskey
	 *            WebSocketKey decrypted by KeyServer
	 * @param wskeyByteMic
	 *            MIC to verify the validity of the decoded wskey
	 * @param keyserverNonce
	 *            generated nonce of the keyserver
	 * @param oneTimeKeyMic
	 *            MIC to generate the one time key
	 * @param oneTimeKey
	 *            Encrypted one time key generated by the KeyServer
	 * @param sgtinRFD
	 *            SGTIN Of the communicating RFD Device
	 * @return completed frame header of non encrypted frames and payload
	 */
	public byte[] createAccessPointAcceptFrame(byte[] sgtinAP, byte[] wskey, byte[] wskeyByteMic,
			byte[] keyserverNonce, byte[] oneTimeKeyMic, byte[] oneTimeKey, byte[] sgtinRFD) {
		// As with the request, there is no counter and no MIC in the header.
		byte[] header = createFrameHeader(HAP_FRAME_CONNECTION_ACCEPT, sgtinAP, NOMIC, NOMIC);

		byte[] payloadA = ArrayUtils.addAll(wskey, wskeyByteMic);
		byte[] payloadB = ArrayUtils.addAll(keyserverNonce, oneTimeKeyMic);
		byte[] payloadC = ArrayUtils.addAll(oneTimeKey, sgtinRFD);
		byte[] payloadFirstPart = ArrayUtils.addAll(payloadA, ArrayUtils.addAll(payloadB, payloadC));

		// The check interval is written into a width of one byte.
		byte[] interval = ByteArrayUtils.getBytes(fwCheckInterval, 1);

		// The URL bytes use the platform default charset and have no length prefix, so they run to
		// the end of the frame.
		byte[] payloadSecondPart = ArrayUtils.addAll(interval, fwUpdateURL.getBytes());
		byte[] payloadAllParts = ArrayUtils.addAll(payloadFirstPart, payloadSecondPart);

		byte[] frame = ArrayUtils.addAll(header, payloadAllParts);
		return frame;
	}

	/**
	 * Creates data frame for Access Point to confirm a connection.
	 *
	 * @param sgtinAP
	 *            Sgtin to identify the Access Point partner
	 * @param payload
	 *            encrypted one time key byte array
	 * @param receiverCounter
	 *            frame counter of the receiver
	 * @param mic
	 *            MIC to verify the payload information and generated nonces
	 *            with one time key
	 * @return completed frame header and payload
	 */
	public byte[] createAccessPointConfirmFrame(byte[] sgtinAP, byte[] payload, byte[] receiverCounter, byte[] mic) {
		byte[] header = createFrameHeader(HAP_FRAME_CONNECTION_CONFIRM, sgtinAP, receiverCounter, mic);
		return ArrayUtils.addAll(header, payload);
	}

	/**
	 * Creates data frame with AP specific payload for data transmission.
	 *
	 * @param sgtinAP
	 *            Sgtin to identify the Access Point partner
	 * @param payload
	 *            the payload data
	 * @param receiverCounter
	 *            frame counter of the receiver
	 * @param mic
	 *            MIC to verify the payload information and generated nonces
	 *            with one time key
	 * @return completed frame
	 */
	public byte[] createAccessPointProtocolFrame(byte[] sgtinAP, byte[] payload, byte[] receiverCounter, byte[] mic) {
		byte[] header = createFrameHeader(HAP_FRAME_PROTOCOL, sgtinAP, receiverCounter, mic);
		byte[] frame = ArrayUtils.addAll(header, payload);
		return frame;
	}

	/**
	 * Creates data frame with an AP specific payload to send updates.
	 *
	 * @param sgtinAP
	 *            Sgtin to identify the Access Point partner
	 * @param payload
	 *            the payload data
	 * @param receiverCounter
	 *            frame counter of the receiver
	 * @param mic
	 *            MIC to verify the payload information and generated nonces
	 *            with one time keys
	 * @return completed frame
	 */
	public byte[] createAccessPointUpdateFirmwareFrame(byte[] sgtinAP, byte[] payload, byte[] receiverCounter,
			byte[] mic) {
		byte[] header = createFrameHeader(HAP_FRAME_PERFORM_UPDATE, sgtinAP, receiverCounter, mic);
		return ArrayUtils.addAll(header, payload);
	}

	/**
	 * Creates a ping frame with an AP specific paylaod.
	 *
	 * @param sgtinAP
	 *            Sgtin to identify the Access Point partner
	 * @param payload
	 *            the payload data
	 * @param receiverCounter
	 *            frame counter of the receiver
	 * @param mic
	 *            MIC to verify the payload information and generated nonces
	 *            with one time keys
	 * @return completed frame
	 */
	public byte[] createAccessPointPingFrame(byte[] sgtinAP, byte[] payload, byte[] receiverCounter, byte[] mic) {
		byte[] header = createFrameHeader(HAP_FRAME_PING, sgtinAP, receiverCounter, mic);
		return ArrayUtils.addAll(header, payload);
	}

	/**
	 * Checks if the received data indicates an connection request frame
	 *
	 * @param receivedFrame
	 *            data received from socket
	 * @return true when frame type is ACCESS POINT REQUEST
	 */
	public static boolean isAccessPointConnectionRequest(byte[] receivedFrame) {
		// The byte overload is chosen here, because receivedFrame[0] is a byte. A zero-length
		// frame throws ArrayIndexOutOfBoundsException.
		int frameType = getFrameType(receivedFrame[0]);
		if (frameType == AccessPointFrameFactory.HAP_FRAME_CONNECTION_REQUEST) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the received data indicates an confirm after connection
	 * establishment frame
	 *
	 * @param receivedFrame
	 *            data received from socket
	 * @return true when frame type is ACCESS POINT CONFIRM
	 */
	public static boolean isAccessPointConnectionConfirm(byte[] receivedFrame) {
		int frameType = getFrameType(receivedFrame[0]);
		if (frameType == AccessPointFrameFactory.HAP_FRAME_CONNECTION_CONFIRM) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the received data indicates an Access Point Protocol Frame
	 *
	 * @param receivedFrame
	 *            data received from socket
	 * @return true when frame type is PROTOCOL Frame
	 */
	public static boolean isAccessPointProtocolFrame(byte[] receivedFrame) {
		int frameType = getFrameType(receivedFrame[0]);
		if (frameType == AccessPointFrameFactory.HAP_FRAME_PROTOCOL) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the received data indicates an Access Point Key Visual Press
	 *
	 * @param receivedFrame
	 *            data received from socket
	 * @return true when frame type is KEYVISUAL PRESS
	 */
	public static boolean isAccessPointKeyVisualPress(byte[] receivedFrame) {
		int frameType = getFrameType(receivedFrame[0]);
		if (frameType == AccessPointFrameFactory.HAP_FRAME_KEY_VISUAL_PRESS) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the received data indicates an Access Point Firmware Info Data
	 *
	 * @param receivedFrame
	 *            data received from socket
	 * @return true when frame type is FIRMWARE INFO
	 */
	public static boolean isAccessPointFirmwareInfoFrame(byte[] receivedFrame) {
		int frameType = getFrameType(receivedFrame[0]);
		if (frameType == AccessPointFrameFactory.HAP_FRAME_FIRMWARE_INFO) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if the received data indicates an Access Point Pong Frame
	 *
	 * @param receivedFrame
	 *            data received from socket
	 * @return true when frame type is PONG PROTOCOL
	 */
	public static boolean isAccessPointPongFrame(byte[] receivedFrame) {
		int frameType = getFrameType(receivedFrame[0]);
		if (frameType == AccessPointFrameFactory.HAP_FRAME_PONG) {
			return true;
		}
		return false;
	}

	/**
	 * @param receivedFrame
	 *            data received from AP
	 * @param dataType
	 *            which particular data should be returned from the frame
	 * @return extracted data from HAP frame
	 */
	public static byte[] getDataFromFrame(byte[] receivedFrame, int dataType) {

		// A dataType that has no entry makes get return null, and the unboxing then throws
		// NullPointerException.
		int startPos = DATA_STRUCTURE.get(dataType).get(START_POS);
		int endPos;
		// protocol frames differ in length, so their data reaches up to the
		// end of the received frame
		if (dataType == FRAME_DATA_PROTOCOL) {
			endPos = receivedFrame.length;
		} else {
			endPos = DATA_STRUCTURE.get(dataType).get(END_POS);
		}

		// If endPos passes the frame length, the copy is padded with zeros. If startPos is greater
		// than the length, it throws.
		byte[] extractedData = Arrays.copyOfRange(receivedFrame, startPos, endPos);

		return extractedData;
	}

	/**
	 * get byte value from frame type
	 *
	 * @param type
	 *            Integer of frameType
	 * @return Byte representation of frame type
	 */
	public static byte getFrameType(int type) {
		// Internal ids are translated to wire bytes, for example CONNECTION_REQUEST 0x01 becomes
		// 0x02. Any unknown id goes out as 0xFF.
		Byte frameType;
		switch (type) {
		case HAP_FRAME_CONNECTION_REQUEST:
			frameType = 0x02;
			break;
		case HAP_FRAME_CONNECTION_ACCEPT:
			frameType = 0x04;
			break;
		case HAP_FRAME_CONNECTION_CONFIRM:
			frameType = 0x07;
			break;
		case HAP_FRAME_KEY_VISUAL_PRESS:
			frameType = 0x09;
			break;
		case HAP_FRAME_FIRMWARE_INFO:
			frameType = 0x11;
			break;
		case HAP_FRAME_PERFORM_UPDATE:
			frameType = 0x0B;
			break;
		case HAP_FRAME_PING:
			frameType = 0x0D;
			break;
		case HAP_FRAME_PONG:
			frameType = 0x0F;
			break;
		case HAP_FRAME_PROTOCOL:
			frameType = (byte) 0xC7;
			break;
		default:
			frameType = (byte) 0xFF;
			break;
		}
		return frameType;
	}

	/**
	 * get integer value from byte frame type
	 *
	 * @param type
	 *            byte frameType
	 * @return Integer representation of frame type
	 */
	public static int getFrameType(byte type) {
		int frameType;
		// This is the reverse of the mapping above. Unrecognised bytes become HAP_FRAME_UNKNOWN
		// (0x00) rather than throwing.
		switch (type) {
		case 0x02:
			frameType = HAP_FRAME_CONNECTION_REQUEST;
			break;
		case 0x04:
			frameType = HAP_FRAME_CONNECTION_ACCEPT;
			break;
		case 0x07:
			frameType = HAP_FRAME_CONNECTION_CONFIRM;
			break;
		case 0x09:
			frameType = HAP_FRAME_KEY_VISUAL_PRESS;
			break;
		case 0x11:
			frameType = HAP_FRAME_FIRMWARE_INFO;
			break;
		case 0x0B:
			frameType = HAP_FRAME_PERFORM_UPDATE;
			break;
		case 0x0D:
			frameType = HAP_FRAME_PING;
			break;
		case 0x0F:
			frameType = HAP_FRAME_PONG;
			break;
		// The cast is needed because 0xC7 is outside the signed byte range, so the case label has
		// to match the negative byte value.
		case (byte) 0xC7:
			frameType = HAP_FRAME_PROTOCOL;
			break;
		default:
			frameType = HAP_FRAME_UNKNOWN;
			break;
		}
		return frameType;
	}

	/**
	 * Simplifies the creation of a key list and hides this functionality from
	 * other classes
	 *
	 * @param startPos
	 *            in which a certain data field starts
	 * @param endPos
	 *            in which a certain data field ends
	 * @return a complete key value mapping
	 */
	private static ArrayList<Integer> keyList(int startPos, int endPos) {
		ArrayList<Integer> values = new ArrayList<>();
		values.add(startPos);
		values.add(endPos);
		return values;
	}

	/**
	 * @return four random bytes followed by the given SGTIN bytes
	 */
	public static byte[] createPINGPayload(String accessPointSgtin, byte[] sgtinCrrfdBytes) {
		// Four fresh random bytes are placed ahead of the SGTIN, so two pings for the same SGTIN
		// differ. accessPointSgtin is not used.
		byte[] ivBytes = new byte[4];
		random.nextBytes(ivBytes);
		return ArrayUtils.addAll(ivBytes, sgtinCrrfdBytes);
	}

	/**
	 * @return a random 12 character placeholder SGTIN
	 */
	public static byte[] createMockedSGTIN() {
		String uuid = UUID.randomUUID().toString();
		// 32 hex digits once the dashes are removed, truncated to 12, so that the result has the
		// length of an SGTIN.
		String uuidMod = uuid.replaceAll("-", "").substring(0, 12);
		return uuidMod.getBytes();
	}

}
