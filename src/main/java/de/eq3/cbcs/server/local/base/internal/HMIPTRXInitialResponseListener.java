/*
 * Drives a newly attached radio adapter through a chain of initialization requests, each sent with
 * its own transaction ID; responseReceived dispatches on the ID of each reply to issue the next
 * request. The chain reads the adapter's SGTIN as the access point ID, brings the adapter into its
 * application, writes network key, radio address and send attempts, reads versions, duty cycle and
 * security counter, corrects the counter, backs up or restores the encrypted network key and reads
 * the link partners. When exactly one other access point is already known, an adapter exchange
 * over the event bus is inserted before the MCU type step. initAdapter ends the chain: it hands
 * the adapter over to runtime listeners, reconciles devices with link partners, persists the
 * access point and notifies the registered Observer with the access point ID. Busy or timed-out
 * steps are retried until three consecutive failures; other errors abort with
 * FatalDeploymentException.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AccessPointErrorType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HmIPAdapterMic;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.internal.HMIPAdapterCarrierSenseEventListener;
import de.eq3.cbcs.server.core.internal.HMIPAdapterDutyCycleEventListener;
import de.eq3.cbcs.server.core.internal.HMIPAdapterResponseListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXListener;
import de.eq3.cbcs.server.core.internal.HMIPTRXOtauResponseListener;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.handler.GetEncryptedNetworkkeyResponseHandler;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * Adapter initial response listener
 * 
 * 
 */

public class HMIPTRXInitialResponseListener extends Observable implements
		IResponseListener, IIdentifyEventListener {

	/** The logger instance */
	private static IEQ3Logger logger = EQ3LoggerFactory
			.getLogger(HMIPTRXInitialResponseListener.class);

	/**
	 * Each request is tagged with one of these IDs, and the ID echoed in the response selects both
	 * the next step on success and the step to repeat on BUSY or TIMEOUT, so every ID must stay
	 * unique within this class.
	 */
	public final static int TRANSACTION_ID_GETSGTIN =0;
	
	private final static int TRANSACTION_ID_IDENTIFY = 1;

	private final static int TRANSACTION_ID_START_BOOTLAODER = 2;

	private final static int TRANSACTION_ID_GET_BOOTLAODER_VERSION = 3;

	private final static int TRANSACTION_ID_START_APPLICATION = 4;

	private final static int TRANSACTION_ID_SET_NETWORKKEY = 5;

	private final static int TRANSACTION_ID_SET_ADDRESS = 6;
	
	private final static int TRANSACTION_ID_SET_MAX_ATTEMPT = 7;
	
	private final static int TRANSACTION_ID_GET_APPLICATION_VERSION = 8;

	private final static int TRANSACTION_ID_GET_MCU_TYPE = 9;

	private final static int TRANSACTION_ID_GET_DUTYCYCLE = 10;
	
	private final static int TRANSACTION_ID_SET_DUTYCYCLE_LIMIT = 11;

	private final static int TRANSACTION_ID_GET_SECURITY_COUNTER = 12;
	
	private final static int TRANSACTION_ID_GET_LINK_PARTNER = 13;
	
	private final static int TRANSACTION_ID_SET_SECURITY_COUNTER = 14;
	
	/**
	 * The three network key exchange IDs cover reading the encrypted key from the adapter as a
	 * backup, writing a persisted encrypted key back, and reading the adapter MIC and nonce for an
	 * adapter exchange.
	 */
	private final static int TRANSACTION_ID_NWK_EXCHANGE_READ = 15;
	
	private final static int TRANSACTION_ID_NWK_EXCHANGE_WRITE = 16;
	
	private final static int TRANSACTION_ID_NWK_EXCHANGE_GET_MIC = 17;
	
	/**
	 * Passed as the caller name to GetEncryptedNetworkkeyResponseHandler when an adapter exchange
	 * is started.
	 */
	private final String ADAPTER_EXCHANGE_CALLER = "EXCHANGE";
	
	/**
	 * Sent as caller ID in every error notification published by sendErrorNotification.
	 */
	private final static String CALLER_ID= "HMIPTRXInitialResponseListener";
	
	/**
	 * Radio address written by setAddress; initAdapter also formats its lowest three bytes as the
	 * access point address string.
	 */
	private final int ipAddress;
	
	/**
	 * A null or empty key skips setNetworkKey in the identify response path; a key of exactly 16
	 * bytes also skips the encrypted key backup and switches adapterExchange to its direct path.
	 */
	private final byte[] networkKey;

	private Vertx vertx;

	private ShareableHomeMaticIPTRXCommAdapter hmip_adapter;
	
	private String accessPointId;

	/**
	 * Filled from the duty cycle response and only logged afterwards.
	 */
	private float dutyCycle;
	
	/**
	 * Counter read from the adapter; checkAndUpdateSecurityCounter compares it with a value
	 * derived from elapsed time and, for a new access point, stores it as offset.
	 */
	private Long currentSecurityCounter;
	
	private boolean dutyCycleLimitInactive;
	
	private final long defaultFirstConnectTimestamp;
	
	/**
	 * Version strings from the application version response; index 0 feeds the exchange version
	 * check and the stored application version, index 1 the stored bootloader version.
	 */
	private String coproVersions[] = null;
	
	/**
	 * True when the SGTIN was already a key in the shared access point map before this run; this
	 * decides between creating and reusing the access point and whether persistence receives an
	 * add command.
	 */
	private boolean accesspointAlreadyExist=false;
	
	/**
	 * Set by adapterExchange so that the security counter step treats the new access point like an
	 * existing one instead of taking the adapter's counter as its offset.
	 */
	private boolean accesspointExchanged=false;
	
	/**
	 * Collects every reason to send an add command for the access point at the end of initAdapter:
	 * new entry, corrected first connect timestamp or corrected counter offset.
	 */
	private boolean needSaveAccessPoint = false;
	
	/**
	 * Set only when a new SGTIN appears while exactly one other access point is known and exchange
	 * is enabled; it routes the chain through the MIC read and adapterExchange.
	 */
	private boolean needAccessPointExchange = false;
	
	/**
	 * Shared Vert.x local map of access points keyed by their hex ID; its size before insertion
	 * decides whether an exchange is possible.
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	
	private ShareableHMIPAccessPoint accessPoint=null;
	
	private boolean exchangeEnabled = true;
	
	/**
	 * Counts consecutive failed responses; any successful response resets it to zero.
	 */
	private int errorCounter=0;

	/**
	 * Registered only while an adapter exchange waits for the key server answer, and unregistered
	 * by the first notification that arrives.
	 */
	MessageConsumer<JsonObject> backendNotificationConsumer;
	
	/**
	 * The listener adds the given observer itself, so the observer is notified once initAdapter
	 * completes; the adapter is expected to route responses and identify events here until then.
	 */
	public HMIPTRXInitialResponseListener(
			ShareableHomeMaticIPTRXCommAdapter hmip_adapter, Vertx vertx,
			int ipAddress, byte[] networkKey, boolean dutyCycleLimitInactive,
			long defaultFirstConnectTimestamp, Observer observer, boolean exchangeEnabled) {
		super();
		this.vertx = vertx;
		this.ipAddress = ipAddress;
		this.hmip_adapter = hmip_adapter;
		this.networkKey = networkKey;
		this.dutyCycleLimitInactive = dutyCycleLimitInactive;
		this.addObserver(observer);
		this.defaultFirstConnectTimestamp = defaultFirstConnectTimestamp;
		// Must be the same map name used elsewhere for access points, because the exchange logic
		// relies on its entries and size.
		accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.exchangeEnabled = exchangeEnabled;
	}
	
	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		logger.debug("Received adapter response for transaction ID "+response.getTransactionId());
		// Failed responses first increment errorCounter, so a third consecutive BUSY or TIMEOUT
		// throws: counter 1 and 2 retry, counter 3 aborts.
		if (!response.isCommandSuccess()) {
			errorCounter++;
			// MCU type and link partner requests may be unsupported by an adapter; their failure
			// jumps straight to initAdapter with no link partner list, skipping every remaining
			// step and the device reconciliation filter.
			if(response.getTransactionId()==TRANSACTION_ID_GET_MCU_TYPE || response.getTransactionId() == TRANSACTION_ID_GET_LINK_PARTNER){
				logger.warn("Not supported method for transaction ID "+response.getTransactionId());
				initAdapter(null);
				return;
			}
			logger.error("Adapter error response: "+response.getResponsetype().toString());
			// Without an access point ID the application cannot be addressed yet, so the chain
			// restarts at the SGTIN request instead.
			if(response.getResponsetype().equals(HMIPTRXResponseType.SUBSYSTEM_NOT_SUPPORTED)){
				if(accessPointId != null){
					startApplication();
				}else{
					getSGTIN();
				}
			}else if(response.getResponsetype().equals(HMIPTRXResponseType.BUSY) || response.getResponsetype().equals(HMIPTRXResponseType.TIMEOUT)){
//				Repeat 3 times
				if(errorCounter >= 3){
					throw new FatalDeploymentException("Communication failed too many times. Could not initialize local adapter.");
				}else{
					// Each retry re-invokes the method that issued the failed request; for the
					// security counter and key backup steps this re-evaluates the decision logic
					// rather than resending the same payload. An ID with no case here, such as the
					// start requests, is not retried.
					switch(response.getTransactionId()){
					
					case TRANSACTION_ID_GETSGTIN:
						getSGTIN();
						break;
					case TRANSACTION_ID_IDENTIFY:
						identify();
						break;
					case TRANSACTION_ID_GET_BOOTLAODER_VERSION:
						getBootloaderVersion();
						break;
					case TRANSACTION_ID_SET_NETWORKKEY:
						setNetworkKey();
						break;
					case TRANSACTION_ID_SET_ADDRESS:
						setAddress();
						break;
					case TRANSACTION_ID_SET_MAX_ATTEMPT:
						setDefaultAttempt();
						break;
					case TRANSACTION_ID_GET_APPLICATION_VERSION:
						getApplicationVersion();
						break;
					case TRANSACTION_ID_GET_MCU_TYPE:
						getMCMType();
						break;
					case TRANSACTION_ID_GET_DUTYCYCLE:
						getDutyCycle();
						break;
					case TRANSACTION_ID_SET_DUTYCYCLE_LIMIT:
						setDutyCycleLimit();
						break;
					case TRANSACTION_ID_GET_SECURITY_COUNTER:
						getSecurityCounter();
						break;
					case TRANSACTION_ID_GET_LINK_PARTNER:
						getLinkpartner();
						break;
					case TRANSACTION_ID_SET_SECURITY_COUNTER:
						checkAndUpdateSecurityCounter();
						break;
					case TRANSACTION_ID_NWK_EXCHANGE_READ:
					case TRANSACTION_ID_NWK_EXCHANGE_WRITE:
						checkNWKBackup();
						break;
					case TRANSACTION_ID_NWK_EXCHANGE_GET_MIC:
						getNetworkKeyExchangeMIC();
						break;
					}
				}
			}else{
				throw new FatalDeploymentException("Error response. Could not initialize local adapter.");					
			}
		}else{
			errorCounter=0;
			switch (response.getTransactionId()) {
			case TRANSACTION_ID_GETSGTIN:
				// The hex string of the SGTIN bytes becomes the access point ID used as key in the
				// shared maps and as address for every later request.
				accessPointId = ByteArrayUtils.getHexString((byte[]) response.getResponsedata());
				accesspointAlreadyExist = accessPointMap.get(accessPointId) != null;
				// The comm adapter rebinds its default communication data to this ID, which later
				// setters rely on.
				ICommDevice communicationDevice = hmip_adapter.setAccessPointIdToDefaultCommunicationData(accessPointId);
				if (communicationDevice instanceof SerialCommDevice) {
					((SerialCommDevice) communicationDevice).setAccessPointId(accessPointId);
				}
				if (accesspointAlreadyExist) {
					accessPoint = accessPointMap.get(accessPointId);
					identify();
				} else {
					// The size is taken before inserting the new entry, so 1 here means exactly
					// one previously known adapter that can be exchanged for this one.
					int oldAccessPointMapSize = accessPointMap.size();
					accessPoint = new ShareableHMIPAccessPoint(vertx, accessPointId);
					accessPointMap.put(accessPointId, accessPoint);
					needSaveAccessPoint = true;
					if (oldAccessPointMapSize != 0 && exchangeEnabled) {
						// only a single previously known adapter can be exchanged for the new one
						if (oldAccessPointMapSize == 1) {
							needAccessPointExchange = true;
							identify();
						} else {
							logger.warn("Adapter exchange impossible because more than one existing adapter was loaded.");
							// With several known adapters the chain stops here: no identify
							// request is sent and only an error notification is published.
							sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_EXCHANGE_FAILED);
						}
					} else {
						identify();
					}
				}
				break;
			case TRANSACTION_ID_IDENTIFY:
				String identifyString = (String) response.getResponsedata();
				logger.info("TRX adapter state 1: " + identifyString);
				// The strings ending in _Bl are logged as bootloader state and lead to the
				// bootloader version request; unknown strings issue no request and the chain
				// stalls.
				if (identifyString.equals("HMIP_TRX_Bl") || identifyString.equals("HMIPW_USB_Bl")) {
					logger.info("TRX adapter is in bootloader -> get Bootloader version ...");
					getBootloaderVersion();
				} else if (identifyString.equals("HMIP_TRX_App") || identifyString.equals("DualCoPro_App") || identifyString.equals("HMIPW_USB_App")) {
					logger.info("TRX adapter application is already running");
					// Any non-empty key is written here, whereas IdentifyReceived requires exactly
					// 16 bytes.
					if (networkKey != null && networkKey.length > 0) {
						logger.info("Try to set NWK ...");
						setNetworkKey();
					} else {
						logger.info("No NWK, try to set address ...");
						setAddress();
					}
				}
				break;
			// Start requests issue no follow-up on success; IdentifyReceived is the other entry
			// that can resume the chain once the application reports itself.
			case TRANSACTION_ID_START_BOOTLAODER:

				break;
			case TRANSACTION_ID_GET_BOOTLAODER_VERSION:
				logger.info("Bootloader version: "+(String) response.getResponsedata());
				startApplication();
				break;
			case TRANSACTION_ID_START_APPLICATION:
				break;
			case TRANSACTION_ID_SET_NETWORKKEY:
				setAddress();
				break;
			case TRANSACTION_ID_SET_ADDRESS:
				setDefaultAttempt();
				break;
			case TRANSACTION_ID_SET_MAX_ATTEMPT:
				getApplicationVersion();
				break;
			case TRANSACTION_ID_GET_APPLICATION_VERSION:
				String[] versions = (String[])response.getResponsedata();
				// With more than two entries, index 2 is logged as well; with fewer only index 0
				// is logged, although setAccessPointVersion later reads index 1.
				if(versions.length > 2){
					logger.info("Application version "+versions[0]);
					logger.info("Bootloader version "+versions[1]);
					logger.info("hmos version "+versions[2]);
				}else{
					logger.info("Application version "+versions[0]);
				}
				coproVersions = versions;
				// The exchange path resumes at getMCMType only through
				// adapterExchangeResponseHandler after a successful key server answer.
				if(needAccessPointExchange){
					getNetworkKeyExchangeMIC();
				}else{
					getMCMType();
				}
				break;
			
			case TRANSACTION_ID_GET_MCU_TYPE:
				logger.info("MCU type: "+ (String)response.getResponsedata());
				getDutyCycle();
				break;
			
			case TRANSACTION_ID_GET_DUTYCYCLE:
				dutyCycle= ((Float)response.getResponsedata()).floatValue();
				logger.info("Duty Cycle: "+ dutyCycle);
				setDutyCycleLimit();
				break;
			
			case TRANSACTION_ID_SET_DUTYCYCLE_LIMIT:
				response.getResponsedata();
				logger.info("Set Duty Cycle Limit");
				getSecurityCounter();								
				break;
			
			case TRANSACTION_ID_GET_SECURITY_COUNTER:
				currentSecurityCounter = (Long)response.getResponsedata();
				logger.info("Current Security Counter: "+ currentSecurityCounter);
				checkAndUpdateSecurityCounter();
				break;

			// After a counter write the key backup check follows, the same step taken when no
			// write was needed.
			case TRANSACTION_ID_SET_SECURITY_COUNTER:
				checkNWKBackup();
				
				break;
			case TRANSACTION_ID_NWK_EXCHANGE_READ:
				// Backing up the key moves the state to BACKUP_DONE before the encrypted key is
				// sent to persistence, so a later run restores it instead of reading it again.
				EncryptedNetworkKey encryptedNetworkKey = (EncryptedNetworkKey) response.getResponsedata();
				accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
				
				PersistenceAccessPointNetworkKeyExchangeCommandDTO storeSommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, accessPointId, new AccessPointNetworkKeyExchangeDTO(encryptedNetworkKey));
				vertx.eventBus().send("persistence.hmip", storeSommandDTO.toJson());
				getLinkpartner();
				break;
			// After restoring a persisted key into the adapter the state is BACKUP_DONE and the
			// access point is saved so the state survives.
			case TRANSACTION_ID_NWK_EXCHANGE_WRITE:
				accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
				
				final PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPointId);
				vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
				getLinkpartner();
				break;
			case TRANSACTION_ID_GET_LINK_PARTNER:
				byte[][] linkpartnerList = (byte[][])response.getResponsedata();
				if (linkpartnerList.length >0){
					logger.info("TRX adapter has "+linkpartnerList.length+" link partners");
				}else{
					logger.info("TRX adapter has no linkpartner");
				}
				// Link partner addresses are converted to hex strings so they can be compared with
				// the keys of the access point device map in initAdapter.
				List<String> linkPartnerAddresses = new ArrayList<String>(linkpartnerList.length);
				for(int i=0;i< linkpartnerList.length;i++){
					linkPartnerAddresses.add(ByteArrayUtils.getHexString(linkpartnerList[i]));
				}
				initAdapter(linkPartnerAddresses);
				break;
			case TRANSACTION_ID_NWK_EXCHANGE_GET_MIC:
				HmIPAdapterMic adapterMic = (HmIPAdapterMic) response.getResponsedata();
				adapterExchange(adapterMic.getMic(), adapterMic.getNonce());
				break;
			}
			
		}
	}

	
	/**
	 * Answers to an exchange arrive as backend notifications; a successful exchange resumes the
	 * chain at the MCU type step, a rejection publishes an error and stops the chain.
	 */
	private Handler<Message<JsonObject>> adapterExchangeResponseHandler = new Handler<Message<JsonObject>>() {

		@Override
		public void handle(Message<JsonObject> message) {
			INotificationDTO notificationDTO = new BaseNotificationDTO();
			notificationDTO.init(message.body());

			// The consumer is dropped on the first message of any type, before its type is
			// checked, so later notifications no longer reach this handler.
			if(backendNotificationConsumer != null){
				backendNotificationConsumer.unregister();
			}
			if(notificationDTO.getNotificationType() == BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL){
				logger.info("Adapter exchange successful.");
				getMCMType();
			}else if(notificationDTO.getNotificationType() == BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED){
				logger.error("Adapter exchange was rejected by key server.");
				sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_EXCHANGE_FAILED);
			}
		}
	};

	/**
	 * Registers the notification consumer before sending anything, so the key server answer cannot
	 * be missed. The old access point is the first map entry whose ID differs from the new one;
	 * with the size check in the SGTIN step this is the single previously known adapter.
	 */
	private void adapterExchange(byte[] mic, byte[] nonce){
		backendNotificationConsumer = vertx.eventBus().consumer("backend.notification.hmip", adapterExchangeResponseHandler );
		ShareableHMIPAccessPoint oldAccessPoint = null;
		for(ShareableHMIPAccessPoint tempAccessPoint : accessPointMap.values()){
			if(!tempAccessPoint.getID().equals(accessPoint.getID())){
				oldAccessPoint = tempAccessPoint;
				break;
			}
		}
		logger.info("Exchanging adapter from "+oldAccessPoint.getID()+" to "+accessPoint.getID()+" ...");
		accesspointExchanged = true;
		GetEncryptedNetworkkeyResponseHandler responseHandler = new GetEncryptedNetworkkeyResponseHandler(vertx, oldAccessPoint, accessPoint, ADAPTER_EXCHANGE_CALLER, 42);
		// With a configured 16-byte key the exchange starts directly; with MIC and nonce they are
		// stored in the shared exchange metadata map under the new ID and the old adapter's
		// persisted key data is loaded, its reply going to the handler; otherwise, as after a
		// version too low for MIC support, the direct start is used as well.
		if(networkKey != null && networkKey.length == 16){
			responseHandler.handleNetworkKeyExchange(false);
		}else if(mic != null && nonce != null){
			LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas = vertx.sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata");
			AccessPointExchangeMetaData exchangeMetaData = new AccessPointExchangeMetaData();
			exchangeMetaData.setMic(mic);
			exchangeMetaData.setNonce(nonce);
			accessPointExchangeMetadatas.put(accessPointId, exchangeMetaData);
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, oldAccessPoint.getID());
			vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), responseHandler);
		}else{
			responseHandler.handleNetworkKeyExchange(false);
		}
		
	}
	
	/**
	 * The application version string is converted with buildVersionNumberFromString and compared
	 * with the threshold; below it the exchange proceeds without MIC and nonce.
	 */
	private void getNetworkKeyExchangeMIC() {
		if(buildVersionNumberFromString(coproVersions[0]) < 133120L){
			logger.error("Could not exchange network key, adapter version not supported");
			adapterExchange(null, null);
			return;
		}
		try {
			hmip_adapter.getAdapterMic(accessPointId, TRANSACTION_ID_NWK_EXCHANGE_GET_MIC);
		} catch (Exception e) {
			logger.error("Could not get DutyCycle", e);
		}
	}
	
	/**
	 * A configured 16-byte key needs no backup, so the chain goes straight to link partners.
	 * Otherwise BACKUP_NEEDED reads the encrypted key from the adapter, and BACKUP_DONE or
	 * RESTORE_NEEDED loads the persisted key and writes it back; both continue in
	 * responseReceived.
	 */
	private void checkNWKBackup(){
		if(networkKey != null && networkKey.length == 16){
			getLinkpartner();
		}else{
			switch(accessPoint.getNwkExchangeState()){
			case BACKUP_NEEDED:
				try {
					hmip_adapter.getEncryptedNetworkKey(accessPointId, TRANSACTION_ID_NWK_EXCHANGE_READ);
				} catch (Exception e) {
					logger.error("Could not get encrypted network key", e);
				}
				break;
			case BACKUP_DONE:
			case RESTORE_NEEDED:
				final Handler<AsyncResult<Message<JsonObject>>> responeHandler = new Handler<AsyncResult<Message<JsonObject>>>(){

					@Override
					public void handle(AsyncResult<Message<JsonObject>> event) {
						// A failed load only logs; no write request is sent and the chain stops
						// here.
						if (event.failed()) {
							logger.error("Could not load encrypted network key", event.cause());
							return;
						}
						AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
						keyExchangeDTO.init(event.result().body());

						try{
							hmip_adapter.setEncryptedNetworkKey(keyExchangeDTO.getEncryptedNetworkKey(), accessPointId, TRANSACTION_ID_NWK_EXCHANGE_WRITE);
						} catch (Exception e) {
							logger.error("Could not set encrypted network key");
						}					
						
					}
					
				};
				final PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA, accessPointId);
				vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), responeHandler);
				break;
			}
		}
	}
	
	/**
	 * First, an existing access point whose first connect timestamp lies below the fixed constant
	 * gets the default timestamp if that is also below it, otherwise the constant itself. A new,
	 * not exchanged access point then records now as first connect and the adapter's counter as
	 * offset without writing the counter.
	 */
	private void checkAndUpdateSecurityCounter() {
		long timeDiff = System.currentTimeMillis()-defaultFirstConnectTimestamp;
		if(accesspointAlreadyExist && accessPoint.getFirstConnectTimestamp()<1404165600000l){
			if(defaultFirstConnectTimestamp<1404165600000l){
				accessPoint.setFirstConnectTimestamp(defaultFirstConnectTimestamp);
			}else{
				accessPoint.setFirstConnectTimestamp(1404165600000l);
			}
			needSaveAccessPoint=true;
		}
		if(!accesspointExchanged && !accesspointAlreadyExist){
			logger.debug("New access point => Store timestamp and security counter offset ...");
			accessPoint.setFirstConnectTimestamp(System.currentTimeMillis());
			accessPoint.setSecurityCounterOffset(currentSecurityCounter);
			needSaveAccessPoint=true;
			checkNWKBackup();
		}else{
			logger.debug("Access point exchanged or exists => Check security counter ...");
			// The elapsed time defaults to now minus the default first connect timestamp and is
			// measured from the access point's own timestamp only when that one is earlier.
			if(accessPoint.getFirstConnectTimestamp()<defaultFirstConnectTimestamp){
				long currentTime = System.currentTimeMillis();
				timeDiff = currentTime-accessPoint.getFirstConnectTimestamp();				
				logger.debug("time difference: "+timeDiff+"; current: "+currentTime+"; firstConnect: "+accessPoint.getFirstConnectTimestamp()+"; offset: "+accessPoint.getSecurityCounterOffset());
			}
			// Example: 3,000,000 elapsed ms give 3,000,000/300 + 1 = 10001; with offset 500 the
			// calculated counter is 10501, so an adapter counter of 10000 is raised to 10501.
			timeDiff = timeDiff/(5*60);
			timeDiff = timeDiff +1;
			long calculatedSecurityCounter = timeDiff+accessPoint.getSecurityCounterOffset();
			if(calculatedSecurityCounter > currentSecurityCounter){
				logger.info("Update security counter to calculation: "+calculatedSecurityCounter);
				setSecurityCounter(calculatedSecurityCounter);
			}else{
				logger.debug("Existing security counter greater than calculation => No update necessary");
				long correctOffset = currentSecurityCounter-timeDiff;
				if(correctOffset >accessPoint.getSecurityCounterOffset()){
					logger.debug("Store corrected security counter offset ...");
					accessPoint.setSecurityCounterOffset(correctOffset);
					needSaveAccessPoint=true;
				}
				checkNWKBackup();
			}
		}
	}

	private void getDutyCycle() {
		try {
			hmip_adapter.getDutyCycle(accessPointId,TRANSACTION_ID_GET_DUTYCYCLE);
		} catch (Exception e) {
			logger.error("Could not get DutyCycle", e);
		}
		
	}

	/**
	 * The limit byte is 0xC8 by default and 0xFF when the limit is configured inactive;
	 * Integer.toHexString sign-extends the byte, so the log shows ffffffc8 or ffffffff.
	 */
	private void setDutyCycleLimit() {
		try {
			byte value =(byte) 0xC8;
			if(dutyCycleLimitInactive==true){
				value =(byte) 0xFF;
			}
			if (logger.isInfoEnabled()) {
				logger.info("set DutyCycle limit to " + (Integer.toHexString(value)));
			}
			
			hmip_adapter.setDutyCycleLimit(value,accessPointId,TRANSACTION_ID_SET_DUTYCYCLE_LIMIT);
		} catch (Exception e) {
			logger.error("Could not set default IP", e);
		}		
	}

	private void setDefaultAttempt() {
		try {
			// The configured value is cast to a byte before being sent to the adapter.
			byte count = (byte) ServiceProperties.getInt("Adapter.{0}.MaxSendAttempt", 1, 3);
			logger.info("Set max send attempts for " + accessPointId + " to "+ count);
			hmip_adapter.setDefaultSentAttempts(count,accessPointId, TRANSACTION_ID_SET_MAX_ATTEMPT);
		} catch (Exception e) {
			logger.error("Could not set max send attempts", e);
		}
	}

	/**
	 * Identify events arriving outside a transaction restart the chain at the same points as the
	 * identify response: network key or address for the application, bootloader version for the
	 * bootloader.
	 */
	@Override
	public void IdentifyReceived(Object sender, String identifyString) {
		logger.info("trx adapter state 2: " + identifyString);
		if (identifyString.equals("HMIP_TRX_App") || identifyString.equals("DualCoPro_App") || identifyString.equals("HMIPW_USB_App")) {
			logger.info("TRX adapter application is already running");
			if(networkKey != null && networkKey.length == 16){
				setNetworkKey();
			}else{
				setAddress();	
			}
		}else if(identifyString.equals("HMIP_TRX_Bl") || identifyString.equals("HMIPW_USB_Bl")){
			getBootloaderVersion();
		}
	}

	private void getSGTIN() {
		try {
			hmip_adapter.getSGTIN(TRANSACTION_ID_GETSGTIN);
		} catch (Exception e) {
			logger.error("Could not get SGTIN", e);
		}
	}
	
	private void getBootloaderVersion() {
		try {
			hmip_adapter.getBootloaderVersion(accessPointId,TRANSACTION_ID_GET_BOOTLAODER_VERSION);
		} catch (Exception e) {
			logger.error("Could not get bootloader version");
		}
	}

	/**
	 * Sent after the bootloader version response and for SUBSYSTEM_NOT_SUPPORTED once the access
	 * point ID is known.
	 */
	private void startApplication() {

		try {
			logger.info("Try to start application...");
			hmip_adapter.startApplication(accessPointId,TRANSACTION_ID_START_APPLICATION);
		} catch (Exception e) {
			logger.error("Could not start application", e);
		}
	}
	
	private void setNetworkKey(){
		try {
			/// ... communication device and addresses was adapted automatically by the adapter with the access point id in transaction 0		
			logger.info("Try to set network key...");
			hmip_adapter.setNetworkKey(networkKey, accessPointId, TRANSACTION_ID_SET_NETWORKKEY);
		} catch (Exception e) {
			logger.error("Could not set network key", e);
		}
	}
	
	private void setAddress(){
		try {
			//... communication device and addresses was adapted automatically by the adapter with the access point id in transaction 0		
			logger.info("Try to set radio address "+ipAddress+"...");
			hmip_adapter.setDefaultIP(ipAddress, accessPointId, TRANSACTION_ID_SET_ADDRESS);
		} catch (Exception e) {
			logger.error("Could not set default IP", e);
		}
	}
	
	private void getApplicationVersion(){
		try {
			/// ... communication device and addresses was adapted automatically by the adapter with the access point id in transaction 0		
			logger.info("Try to get application version...");
			hmip_adapter.getVersions(accessPointId, TRANSACTION_ID_GET_APPLICATION_VERSION);
		} catch (Exception e) {
			logger.error("Could not get application version");
		}		
	}
	
	private void getMCMType(){
		try {
			hmip_adapter.getMCUType(accessPointId,TRANSACTION_ID_GET_MCU_TYPE);			
		} catch (Exception e) {
			logger.error("Could not get MCU type");
		}		
	}
	
	private void getSecurityCounter(){
		try {
			hmip_adapter.getSecurityCounter(accessPointId,TRANSACTION_ID_GET_SECURITY_COUNTER);
		} catch (Exception e) {
			logger.error("Could not request link partner list");
		}			
	}

	private void getLinkpartner(){
		try {
			hmip_adapter.getLinkPartnerList(accessPointId,TRANSACTION_ID_GET_LINK_PARTNER);
		} catch (Exception e) {
			logger.error("Could not request link partner list");
		}			
	}
	
	private void setSecurityCounter(Long newSecurityCounter){
		try {
			hmip_adapter.setSecurityCounter(newSecurityCounter, accessPointId,TRANSACTION_ID_SET_SECURITY_COUNTER);
		} catch (Exception e) {
			logger.error("Could not request link partner list");
		}			
	}
	
	
	private void identify() {
		try {
			hmip_adapter.getIdentify(accessPointId, TRANSACTION_ID_IDENTIFY);
		} catch (Exception e) {
			logger.error("Could not identify adapter");
		}
	}
	
	/**
	 * Requires accessPointId and accessPoint from the SGTIN step and coproVersions from the
	 * version step. The adapter is published in the shared comm adapter map, this listener is
	 * removed from responses and identify events, and runtime listeners take over.
	 */
	public void initAdapter(List<String> linkPartnerAddresses) {
		logger.debug("Add or load Adapter to global Map");	
		LocalMap<Object, Object> commAdapterMap = vertx.sharedData()
				.getLocalMap("localserver.hmip.trx.comm.adapter");
		commAdapterMap.put(accessPointId, hmip_adapter);
		
		logger.debug("Initialize listener");		
		HMIPTRXListener listener = new HMIPTRXListener(vertx.eventBus());
		HMIPTRXOtauResponseListener otauResponseListener = new HMIPTRXOtauResponseListener(vertx.eventBus());
		
		hmip_adapter.addDutyCycleEventListener(new HMIPAdapterDutyCycleEventListener(vertx,accessPointId));		
		hmip_adapter.addCarrierSenseEventListener(new HMIPAdapterCarrierSenseEventListener(vertx,accessPointId));
		hmip_adapter.removeResponseListener(this);
		hmip_adapter.removeIdentifyReceivedListener(this);
		
		hmip_adapter.addProtocolFrameReceivedListener(listener);
		HMIPAdapterResponseListener adapterResponseListener = new HMIPAdapterResponseListener(vertx);
		hmip_adapter.addResponseListener(adapterResponseListener);
		hmip_adapter.addIdentifyReceivedListener(adapterResponseListener);
		hmip_adapter.addOtauResponseListener(otauResponseListener);
		
		// Only when enabled, a periodic timer sends a default IP query command for this access
		// point, every 5 minutes unless configured otherwise; a period of 0 disables it.
		boolean defaultIPActive = ServiceProperties.getBool("Adapter.DefaultIPActive", false);
		if(defaultIPActive){
			final int time= ServiceProperties.getInt("Adapter.DefaultIPPeriod", 1000*60*5);
			if (time!=0){
				vertx.setPeriodic(time,
						new Handler<Long>() {
							@Override
							public void handle(Long timerId) {
								final AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId,
										"GET_DEFAULT_IP",
										-3,
										BackendCommandType.COPROCESSOR_GET_DEFAULT_IP);
								vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
							}
						});
			}
		}
		
		// Every known device that is neither a link partner nor the access point's own address
		// gets a reallocate transaction; with a null list no device is skipped. Each transaction
		// the manager accepts also starts the radio worker for this access point.
		for (String deviceAddress : accessPoint.getDeviceMap().keySet()) {
			if(linkPartnerAddresses != null && (linkPartnerAddresses.contains(deviceAddress) || deviceAddress.equals(accessPoint.getAddress())) ){
				continue;
			}
			IDevice device = accessPoint.getDevice(deviceAddress); 
			final TransactionManager transactionManager = accessPoint.getTransactionManager();
			final Transaction transaction = TransactionTaskFactory.createReallocateDeviceTransaction(accessPoint, device, "event", false);
			if (transactionManager.addTransaction(transaction)) {
				vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
			}
		}
		// Link partners stored in the adapter but unknown to the device map get a remove link
		// partner transaction, again starting the worker only when the transaction is accepted.
		if(linkPartnerAddresses != null){
			for(String deviceAddress:linkPartnerAddresses){
				if(!accessPoint.getDeviceMap().containsKey(deviceAddress)){
					final TransactionManager transactionManager = accessPoint.getTransactionManager();
					final Transaction transaction = TransactionTaskFactory.createRemoveLinkPartnerTransaction(deviceAddress, "event", -1);
					if (transactionManager.addTransaction(transaction)) {
						vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
					}
				}
			}	
		}
		// The radio address written earlier is compared as a three-byte hex string with the stored
		// address, and a change is saved immediately.
		String addressString=ByteArrayUtils.getHexString(ByteArrayUtils.getBytes(ipAddress, 3));
		if(!addressString.equals(accessPoint.getAddress())){
			accessPoint.setAddress(addressString);
			logger.debug("Access Point address changes is it allowed?");
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());
			vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		}
		// New access points and those with corrected timestamp, counter offset or exchange state
		// are sent to persistence with an add command.
		if(!accesspointAlreadyExist || needSaveAccessPoint){
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPoint.getID());
			vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		}
		setAccessPointVersion(accessPoint);
		accessPoint.setConnected(true);
		logger.info("Adapter with Access Point id "
				+ accessPointId + " initialized");
		
		// Observable delivers notifyObservers only after setChanged, so removing this call would
		// silence the observer given to the constructor.
		setChanged();
		notifyObservers(accessPointId);
	}
	
	/**
	 * Published rather than sent, so every consumer on the backend notification address receives
	 * the error.
	 */
	private void sendErrorNotification(AccessPointErrorType errorType){
		AccessPointNotificationDTO notification = new AccessPointErrorNotificationDTO(null, errorType.name(), CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_ERROR);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}
	
	private void setAccessPointVersion(ShareableHMIPAccessPoint accessPoint){
		accessPoint.getVersionInformation().setCoprocessorApplicationVersion(buildVersionNumberFromString(coproVersions[0]));
		accessPoint.getVersionInformation().setCoprocessorBootloaderVersion(buildVersionNumberFromString(coproVersions[1]));
	}
	
	/**
	 * Each dot-separated token is multiplied by a factor that is divided by 256 per token and
	 * masked into the next lower byte, so only the first three tokens count. Example: "2.1.4"
	 * gives 0x020000 + 0x000100 + 0x04 = 131332; an empty string gives 0 and a non-numeric token
	 * throws NumberFormatException.
	 */
	private long buildVersionNumberFromString(String version){
		long ret=0l;
		int mask = 0xFF0000;
		if(version.length()>0){
			StringTokenizer tokennizer = new StringTokenizer(version, ".");
			long value=0;
			long factor=65565L;
			while(tokennizer.hasMoreTokens()){
				value =  Integer.parseInt(tokennizer.nextToken());
				ret+= (value*factor)&mask;
				factor /=256;
				mask = mask >> 8;
			}
		}
		return ret;
	}
}
