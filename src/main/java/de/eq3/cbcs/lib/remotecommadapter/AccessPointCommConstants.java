package de.eq3.cbcs.lib.remotecommadapter;

/**
 * Generic AccessPointCommunication constants which can be used for several services
 */
public interface AccessPointCommConstants {

	/**
	 * Name of the queue used to authentication requests
	 */
	String QUEUE_HAP_AUTH = "access.point.auth";
	/**
	 * Name of the queue used to publish lookup data of an Access Point (PUT)
	 */
	String QUEUE_HAP_LOOKUP_PUT = "access.point.lookup.put";
	/**
	 * Name of the queue used to publish lookup data of an Access Point (DELETE)
	 */
	String QUEUE_HAP_LOOKUP_DELETE = "access.point.lookup.delete";
	/**
	 * Name of the queue used to get lookup data via SGTIN
	 */
	String QUEUE_HAP_LOOKUP_GET_BY_SGTIN = "access.point.lookup.get.by.sgtin";
	/**
	 * Name of the queue used to get lookup data via WebSocketHandlerId
	 */
	String QUEUE_HAP_LOOKUP_GET_BY_WSID = "access.point.lookup.get.by.wsid";
	/**
	 * Name of the queue used to get encryption keys of access points
	 */
	String QUEUE_HAP_ENCRYPTION_KEYS_GET = "access.point.keys.get";
	/**
	 * Name of the queue forwarding the key exchange data of an Access Point connection request to the KeyServer worker
	 */
	String QUEUE_HAP_CONNECTION_REQUEST = "access.point.connection.request";
	/**
	 * Name of the queue to add access point sgtin to the adapter
	 */
	String QUEUE_HAP_ADD_ACCESS_POINT_TO_ADAPTER = "access.point.add.to.adapter";
	/**
	 * Name of the queue where all encrypted responses are delivered from the Access Point
	 */
	String QUEUE_HAP_INCOMING_ENC		= "access.point.incoming.enc";
	/**
	 * Name of the queue where all responses are delivered from the Access Point
	 */
	String QUEUE_HAP_INCOMING 			= "access.point.incoming";
	/**
	 * Name of the queue where commands shall be sent to the Access Point
	 */
	String QUEUE_HAP_OUTGOING 			= "access.point.outgoing";
	/**
	 * Name of the queue where commands shall be sent to the Access Point which shall be directly executed and the result is expected synchronously
	 */
	String QUEUE_HAP_OUTGOING_DIRECT_CALLS 			= "access.point.outgoing.direct.calls";
	/**
	 * Name of the queue for publishing a "KeepAlive" event to the watchdog. This will add an entry or reset the timer for an AccessPoint
	 */
	String QUEUE_NAME_HAP_WATCHDOG_PUT			= "access.point.watchdog.put";
	/**
	 * Name of the queue which receives an event with the timestamp of every frame received from an AccessPoint, resetting its watchdog timer
	 */
	String QUEUE_NAME_HAP_WATCHDOG_EVENT		= "access.point.watchdog.event";
	/**
	 * Name of the queue for removing an active watchdog entry from the watchdog
	 */
	String QUEUE_NAME_HAP_WATCHDOG_DELETE 		= "access.point.watchdog.delete";
	/**
	 * Name of the queue for removing all active watchdog entries from the watchdog
	 */
	String QUEUE_NAME_HAP_WATCHDOG_DELETE_ALL	= "access.point.watchdog.delete.all";
	/**
	 * Queue used to send connection terminate events
	 */
	String QUEUE_NAME_HAP_CONNECTION_TERMINATE	= "access.point.connection.terminate";

	/**
	 * Queue to send start connector commands to
	 */
	String QUEUE_START_HAP_CONNECTOR			= "access.point.connector.open";

	/**
	 * Name of the sent json element describing the connection terminate origin
	 */
	String JSON_ELEMENT_TERMINATE_ORIGIN = "connectionTerminateEventOrigin";
	/**
	 * Name of the sent json element describing the connection terminate detail
	 */
	String JSON_ELEMENT_TERMINATE_DETAIL = "connectionTerminateDetail";
	/**
	 * Terminate reason: no response from watchdog timeout
	 */
	String JSON_ELEMENT_TERMINATE_REASON_WATCHDOG_IDLE = "connectionTerminateReasonWatchdogIdle";
	/**
	 * Terminate reason: handshake timeout
	 */
	String JSON_ELEMENT_TERMINATE_REASON_HANDSHAKE_TIMEOUT = "connectionTerminateReasonHandshakeTimeout";
	/**
	 * Terminate reason: adapter init failed
	 */
	String JSON_ELEMENT_TERMINATE_REASON_ADAPTER_INIT_FAILED = "connectionTerminateReasonAdapterInitFailed";
	/**
	 * Terminate reason: adapter terminated by backend (forced close)
	 */
	String JSON_ELEMENT_TERMINATE_REASON_BACKEND_COMMAND = "connectionTerminateReasonAdapterBackendCommand";
	/**
	 * Terminate reason: access point reset detected
	 */
	String JSON_ELEMENT_TERMINATE_REASON_ACCESS_POINT_RESET = "connectionTerminateReasonAccessPointReset";
	/**
	 * Terminate reason: data transfer has been finished
	 */
	String JSON_ELEMENT_TERMINATE_REASON_INITIALIZED_DATA_TRANSFER = "connectionTerminateReasonInitializedDataTransfer";
	/**
	 * Terminate reason: server shutdown
	 */
	String JSON_ELEMENT_TERMINATE_REASON_SERVER_SHUTDOWN = "connectionTerminateReasonServerShutdown";

	/**
	 * Hazelcast map describing which AccessPoints are confirmed
	 */
	String SHARED_MAP_CONFIRMED_ACCESS_POINTS = "access.points.confirmed";
	/**
	 * Hazelcast set describing which AccessPoints are known
	 */
	String SHARED_SET_KNOWN_ACCESS_POINTS = "access.points.known";
	/**
	 * Hazelcast map describing the connected SGTIN mapped to its handler ID
	 */
	String SHARED_MAP_SGTIN_HANDLERID = "access.points.connected.sgtin.handlerid";
	/**
	 * Hazelcast map to know the initial adapter of a registered AccessPoint
	 */
	String SHARED_MAP_SGTIN_INITIAL_COM_ADAPTER = "access.points.connected.sgtin.initial.com.adapter";
	/**
	 * Hazelcast map to know hardware version of a registered AccessPoint
	 */
	String SHARED_MAP_SGTIN_HW_VERSION = "access.points.connected.sgtin.hardware.version";
	/**
	 * Hazelcast map to know firmware version of a registered AccessPoint
	 */
	String SHARED_MAP_SGTIN_FW_VERSION = "access.points.connected.sgtin.firmware.version";

	/**
	 * Hazelcast map describing the handler ID mapped to its SGTIN
	 */
	String SHARED_MAP_HANDLERID_SGTIN = "access.points.connected.handlerid.sgtin";
	/**
	 * Hazelcast map describing the handler ID mapped to its WebSocketKey
	 */
	String SHARED_MAP_HANDLERID_WSKEY = "access.points.connected.handlerid.wskey";
	/**
	 * Hazelcast map describing the handler ID mapped to its One-Time-Key used for encryption
	 */
	String SHARED_MAP_HANDLERID_OTKEY = "access.points.connected.handlerid.otkey";
	/**
	 * Hazelcast map describing the handler ID mapped to its current inbound security counter. This is used if encryption is activated.
	 */
	String SHARED_MAP_HANDLERID_SEC_CNT_INB = "access.points.connected.handlerid.sec.count.inbound";
	/**
	 * Hazelcast map describing the handler ID mapped to its current outbound security counter. This is used if encryption is activated.
	 */
	String SHARED_MAP_HANDLERID_SEC_CNT_OUT = "access.points.connected.handlerid.sec.count.outbound";
	/**
	 * Hazelcast map describing the last inbound activity of a connected AccessPoint
	 */
	String SHARED_MAP_ACCESS_POINT_LAST_IN = "access.points.connected.handlerid.lastin";
	/**
	 * Hazelcast map describing the connected SGTIN mapped to its ping flag (TRUE while a sent ping is unanswered)
	 */
	String SHARED_MAP_ACCESS_POINT_PING = "access.points.connected.pinged";

	/**
	 * Name of the json element containing the websocket key
	 */
	String JSON_ELEMENT_ACCESS_POINT_WS_KEY = "AccessPointWebSocketKey";
	/**
	 * Name of the json element containing the encryption one-time-key
	 */
	String JSON_ELEMENT_ACCESS_POINT_OT_KEY = "AccessPointOneTimeKey";
	/**
	 * Name of the json element containing the encryption nonce (IV)
	 */
	String JSON_ELEMENT_ACCESS_POINT_NONCE = "AccessPointNonce";
	/**
	 * Name of the json element containing a WebSocketHandlerId
	 */
	String JSON_ELEMENT_WEBSOCKET_HANDLER_ID = "WebSocketHandlerId";
	/**
	 * Name of the json element containing the WebSocket key (not encrypted, despite the name)
	 */
	String JSON_ELEMENT_ACCESS_POINT_ENC_WSK = "ENC_WSK";
	/**
	 * Name of the json element containing the Access Points id
	 */
	String JSON_ELEMENT_ACCESS_POINT_ID = "AccessPointId";
	/**
	 * Name of the json element containing the Access Points id (using non-RFD compliant dotted syntax)
	 */
	String JSON_ELEMENT_ACCESS_POINT_ID_NONRFDSYNTAX = "accesspoint.id";
	/**
	 * Name of the json element containing the frame data
	 */
	String JSON_ELEMENT_FRAME_DATA = "FrameData";
	/**
	 * Name of the json element containing the timestamp of any acknowledged message
	 */
	String JSON_ELEMENT_TIMESTAMP = "Timestamp";
	/**
	 * Name of the json element containing the SGTIN
	 */
	String JSON_ELEMENT_SGTIN = "SGTIN";
	/**
	 * PerformFirmwareUpdate
	 */
	String JSON_ELEMENT_PERFORM_FIRMWARE_UPDATE = "PerformFirmwareUpdate";
	/**
	 * PingAccessPoint
	 */
	String JSON_ELEMENT_PING_ACCESS_POINT = "PingAccessPoint";

	/**
	 * Keep alive timeout (15000)
	 */
	Long KEEP_ALIVE_TIMEOUT = 15000L;

	/**
	 * Like every field in this interface, this is implicitly public, static and final, so
	 * implementing classes can use it without qualification. The value is a plain string, and any
	 * code that compares against "remote" depends on this exact spelling and case.
	 */
	String PROPERTY_VALUE_REMOTE = "remote";

}
