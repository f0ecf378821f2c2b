/*
 * Handles access point connection requests arriving as JSON on the Vert.x event bus by wrapping
 * the key from the request twice: under the one-time key with the access point nonce, then under
 * the keyCrrfd key with the RFD nonce. If local key mode is on and the joining device SGTIN has an
 * entry in the mapping, handleLocalKeyServerRequest verifies the request and rewraps the key here.
 * Otherwise a KeyServerOperation is started with this worker as its Observer, and update handles
 * the reply container it delivers. Both successful paths end in handleAccessPointConnectionAccept,
 * which builds an accept frame and sends it to the event bus handler id stored for that SGTIN in a
 * shared local map.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public class AccessPointKeyServerWorker extends AbstractVerticle implements Observer, Handler<Message<JsonObject>> {
  
    static IEQ3Logger                    logger                   = EQ3LoggerFactory.getLogger(AccessPointKeyServerWorker.class);
    
    /**
     * Maps the joining device SGTIN, as a hex string, to the event bus address of that access
     * point's connection; only read, in handleAccessPointConnectionAccept, to route the accept
     * frame.
     */
    private LocalMap<String, String>     accessPointLookup;
    
    /**
     * Both values only appear in a debug log after an accept is sent; the defaults are "undefined"
     * and 12.
     */
    private static String                fwUpdateURL              = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
    private static int                   fwCheckInterval          = ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12);
    
    /**
     * One shared generator supplies the fresh key server nonce for every local request.
     */
    private static SecureRandom          random                   = new SecureRandom();
    
    /**
     * Keys are the SGTIN strings exactly as written in the mapping source, and lookups use
     * ByteArrayUtils.getHexString of the joining device id, so entries must match that hex format
     * to be found.
     */
    private HashMap<String, byte[]>      sgtinLocalKeyMap         = new HashMap<>();
    
    /**
     * Stays false for the default mode KEYSERVER, so every request then goes to the key server.
     */
    private boolean                      localKeyMode             = false;
    
    /**
     * Loaded once in start from the property Crrfd.Key; used in handle to wrap and in the local
     * path to unwrap the key layer tied to the RFD nonce.
     */
    private byte [] keyCrrfd;
    
    @Override
    public void start() throws Exception {
        super.start();
        this.keyCrrfd = ByteArrayUtils.getBytes(ServiceProperties.get("Crrfd.Key"));
        // From here on, every message on this address is passed to handle.
        this.vertx.eventBus().consumer("access.point.connection.request", this);
        this.accessPointLookup = this.vertx.sharedData().<String, String>getLocalMap("access.points.connected.sgtin.handlerid");
        
        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        // Only the modes LOCAL and KEYSERVER_LOCAL load a mapping; any other value leaves the map
        // empty.
        if (keyServerMode.equals("LOCAL") || keyServerMode.equals("KEYSERVER_LOCAL")) {
            String mappingFile = ServiceProperties.get("SGTIN.LocalKey.MappingFile");
            // An empty file property falls back to the SGTINLocalKey.map resource on the system
            // class path.
            if (mappingFile.isEmpty()) {
                InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("SGTINLocalKey.map"); 
                initializeSGTINLocalKeyMap(is);
            } else {
                initializeSGTINLocalKeyMap(mappingFile);
            }
            // Set even if loading failed; an empty map then makes the containsKey test in handle
            // fail, so requests still go to the key server.
            localKeyMode = true;
        }
    }

    /**
     * Each property is read as SGTIN hex = key hex. A later duplicate key overwrites an earlier
     * one, and read errors are only logged at debug level. The stream is closed afterwards.
     */
    private void initializeSGTINLocalKeyMap(InputStream is) {
        Properties props = new Properties();
        try (InputStream in = is) {
            props.load(in);
            for(Map.Entry<Object, Object> entry : props.entrySet() ) {
                String sgtin = (String) entry.getKey();
                String keyString = (String) entry.getValue();
                // Values are converted with ByteArrayUtils.getBytes without any length check.
                byte[] key = ByteArrayUtils.getBytes(keyString);
                sgtinLocalKeyMap.put(sgtin, key);
            }
        } catch (IOException e) {
            logger.debug("Error reading mapping/properties file");
        }
    }

    /**
     * Opens the named file and loads it through the stream overload, which closes it; an
     * unreadable or missing file is only logged and leaves the map unchanged.
     */
    private void initializeSGTINLocalKeyMap(String mappingFile) {
        File f = new File(mappingFile);
        if (f.canRead()) {
            try {
                initializeSGTINLocalKeyMap(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Can't find file " + mappingFile);
                }
            }
        } else {
            logger.debug("Cannot read " + mappingFile);
        }
    }

    @Override
    public void handle(Message<JsonObject> keyServerObject) {
        try {

            byte[] webSocketKey      = keyServerObject.body().getBinary("ENC_WSK");
            byte[] oneTimeKey        = keyServerObject.body().getBinary("inclusion.otk");
            byte[] nonceHAP          = keyServerObject.body().getBinary("inclusion.nonce.jd");
            byte[] micJD             = keyServerObject.body().getBinary("inclusion.mic.jd");
            byte[] sgtinJD           = keyServerObject.body().getBinary("inclusion.joining.device.id");
            byte[] sgtinRFD          = keyServerObject.body().getBinary("SGTIN");
            byte[] nonceRFD          = keyServerObject.body().getBinary("inclusion.nonce.ap");
            
            if(logger.isTraceEnabled()) {
                logger.trace("@AccessPointKeyServerWorker");
                logger.trace("Nonce (AP)      : " + ByteArrayUtils.getHexString(nonceHAP));
                logger.trace("MIC (AP)        : " + ByteArrayUtils.getHexString(micJD));
                logger.trace("SGTIN (AP)      : " + ByteArrayUtils.getHexString(sgtinJD));
                logger.trace("SGTIN (crRFD)   : " + ByteArrayUtils.getHexString(sgtinRFD));
                logger.trace("Nonce (crRFD)   : " + ByteArrayUtils.getHexString(nonceRFD));
            }
            
            // First layer: the key from ENC_WSK is encrypted under the one-time key with the
            // access point nonce, and a MIC is computed over the same input.
            byte[] otkEncWskRFD = CbcMacAes.encryptOrDecrypt(oneTimeKey, webSocketKey, nonceHAP);
            byte[] otkEncWskMIC = CbcMacAes.calculateMIC(oneTimeKey, webSocketKey, nonceHAP);

            if(logger.isTraceEnabled()) {
                logger.trace("WSK-OTK         : " + ByteArrayUtils.getHexString(otkEncWskRFD));
                logger.trace("WSK-OTK MIC     : " + ByteArrayUtils.getHexString(otkEncWskMIC));
            }

            // Second layer: the result of the first layer is encrypted under keyCrrfd with the RFD
            // nonce; the local path reverses this step to check it.
            byte[] rfdEncWsk    = CbcMacAes.encryptOrDecrypt(this.keyCrrfd,  otkEncWskRFD, nonceRFD);
            byte[] rfdEncWskMIC = CbcMacAes.calculateMIC(this.keyCrrfd, otkEncWskRFD, nonceRFD);

            // Local verification requires both local key mode and an entry for this SGTIN; any
            // other case is sent to the key server.
            if (localKeyMode && sgtinLocalKeyMap.containsKey(ByteArrayUtils.getHexString(sgtinJD))) {
                handleLocalKeyServerRequest(oneTimeKey, nonceHAP, micJD, sgtinJD, sgtinRFD, nonceRFD, otkEncWskMIC, rfdEncWsk, rfdEncWskMIC);
            } else {
                logger.debug("AP {}: calling KeyServer gateway service", ByteArrayUtils.getHexString(sgtinJD));
                int manufacturerVersion = 0;
                // The access point id in the DTO is the hex string of the SGTIN field, and update
                // converts it back to bytes before building the accept frame.
                InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(
                        ByteArrayUtils.getHexString(sgtinRFD), 
                        sgtinJD, 
                        nonceHAP, 
                        micJD, 
                        rfdEncWskMIC, 
                        rfdEncWsk, 
                        otkEncWskMIC, 
                        oneTimeKey, 
                        nonceRFD,
                        new byte[3],
                        new byte[3],
                        (byte) 0,
                        manufacturerVersion,
                        1);

                // Passing this registers the worker as the Observer, so the result reaches update
                // together with the original request DTO.
                KeyServerOperation keyServerOperation = new KeyServerOperation(vertx, this);
                // The DTO's fields are passed individually and the DTO itself last, so the reply
                // container can give the request back to update.
                keyServerOperation.execute(
                        requestDTO.getAccessPointId(),
                        requestDTO.getAccessPointNonce(),
                        requestDTO.getJoiningDeviceSgtin(), 
                        requestDTO.getJoiningDeviceNonce(),
                        requestDTO.getJoiningDeviceMic(), 
                        requestDTO.getEncryptedNetworkKey(), 
                        requestDTO.getNetworkKeyMic(),
                        requestDTO.getManufacturerFirmwareVersion(),
                        requestDTO);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The arg is cast without a check and must be a KeyServerReplyAndInclusionDataContainer.
        KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
        
        JsonObject keyServerReply = container.getKeyServerReply();
        // A reply that lacks any of the three fields counts as a rejection; only a reply with all
        // three leads to an accept frame.
        if (   keyServerReply.getString("jdEncNWK") == null
             | keyServerReply.getString("jdEncNWKMIC") == null
             | keyServerReply.getString("nonceKS") == null ) {
            
            // The rejected access point is named by its joining device SGTIN in hex, and the
            // watchdog delete message carries it as AccessPointId.
            String jdID = ByteArrayUtils.getHexString(container.getInclusionRequest().getJoiningDeviceSgtin());
            if (jdID != null) {
                JsonObject jsonMsg = new JsonObject();
                jsonMsg.put("AccessPointId", jdID);                
                vertx.eventBus().send("access.point.watchdog.delete", jsonMsg);
                logger.debug("AP {}: connection was closed by server, because Access Point was rejected by KeyServer", jdID);
            }
            
        } else {
            // The key server returns hex strings, which are decoded to bytes before they go into
            // the frame.
            byte[] ksEncWsk = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
            byte[] ksEncWskMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
            byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));
            
            InclusionKeyServerRequestDTO requestDTO = container.getInclusionRequest();
            handleAccessPointConnectionAccept(
                    requestDTO.getOneTimeKey(),
                    requestDTO.getJoiningDeviceSgtin(), 
                    ByteArrayUtils.getBytes(requestDTO.getAccessPointId()),
                    requestDTO.getOneTimeKeyMic(),
                    nonceKS, 
                    ksEncWsk, 
                    ksEncWskMIC);
        }
    }
    
    /**
     * Does the key server's work locally: it checks the access point MIC, reverses the keyCrrfd
     * layer and checks its MIC, then wraps the key under the access point key with a new nonce.
     * Each failed check logs at debug level and returns without a frame or watchdog message,
     * unlike a key server rejection.
     */
    private void handleLocalKeyServerRequest(byte[] oneTimeKey, byte[] nonceHAP, byte[] micJD, 
            byte[] sgtinJD, byte[] sgtinRFD, byte[] nonceRFD, byte[] otkEncWskMIC,
            byte[] rfdEncWsk, byte[] rfdEncWskMIC) throws InvalidParameterLengthException {
        
        String jdSGTINStr = ByteArrayUtils.getHexString(sgtinJD);
        
        byte[] accessPointKey = sgtinLocalKeyMap.get(jdSGTINStr);
        // The fallback applies only when the mapped value is null, since handle calls this only
        // for SGTINs present in the map.
        if (accessPointKey == null) {
            accessPointKey = KeyServerWorker.DUMMY_AP_MASTER_KEY;
        }
        // The access point proves that it holds the key by its MIC over its own SGTIN with its
        // nonce; the MIC is recomputed here with the expected key.
        byte[] calculatdMICJD = CbcMacAes.calculateMIC(accessPointKey, sgtinJD, nonceHAP);
        
        if(logger.isTraceEnabled()) {
            logger.trace("Calc MIC (AP)   : " + ByteArrayUtils.getHexString(calculatdMICJD));
        }
        
        if(!Arrays.equals(calculatdMICJD, micJD)) {
            if (logger.isDebugEnabled()) {
                logger.debug("AP {}: Access Point has not the expected key, authetication failed", jdSGTINStr);
            }
            
            return;
        }

        // This relies on encryptOrDecrypt with the same key and nonce as in handle undoing that
        // layer, which gives back the key still under the one-time key.
        byte [] otkEncWskKS         = CbcMacAes.encryptOrDecrypt(this.keyCrrfd,  rfdEncWsk, nonceRFD);
        byte [] calculatedRfdEncWskMIC = CbcMacAes.calculateMIC(this.keyCrrfd, otkEncWskKS, nonceRFD);
        
        // The recomputed MIC matches the one made in handle only if the unwrapped data equals what
        // was wrapped there.
        if(!Arrays.equals(calculatedRfdEncWskMIC, rfdEncWskMIC)) {
            if (logger.isDebugEnabled()) {
                logger.debug("AP {}: Cloud ready RFD has not the expected key, authetication failed", jdSGTINStr);
            }
            return;
        }
        
        // The 13-byte nonce is newly generated for each accepted request and is sent in the frame
        // so the access point can unwrap with its own key.
        byte [] nonceKS = generateRandomBytes(13);
        byte [] ksEncWsk    = CbcMacAes.encryptOrDecrypt(accessPointKey,  otkEncWskKS, nonceKS);
        byte [] ksEncWskMIC = CbcMacAes.calculateMIC(accessPointKey, otkEncWskKS, nonceKS);

        if(logger.isTraceEnabled()) {
            logger.trace("WSK-APK         : " + ByteArrayUtils.getHexString(ksEncWsk));
            logger.trace("WSK-APK MIC     : " + ByteArrayUtils.getHexString(ksEncWskMIC));
        }
        
        handleAccessPointConnectionAccept(oneTimeKey, sgtinJD, sgtinRFD, otkEncWskMIC, nonceKS, ksEncWsk, ksEncWskMIC);
    }

    /**
     * Shared final step of the local and key server paths; it sends the accept frame only if the
     * access point still has an entry in accessPointLookup.
     */
    private void handleAccessPointConnectionAccept(byte[] oneTimeKey, byte[] sgtinJD, byte[] sgtinRFD,
            byte[] otkEncWskMIC, byte[] nonceKS, byte[] ksEncWsk, byte[] ksEncWskMIC) {
        
        String jdSGTINStr = ByteArrayUtils.getHexString(sgtinJD);
        
        // The frame is built before the lookup, so its work is discarded when no handler id is
        // found.
        AccessPointFrameFactory frameFactory = new AccessPointFrameFactory();
        byte[] frame = frameFactory.createAccessPointAcceptFrame(sgtinJD, ksEncWsk, ksEncWskMIC, nonceKS, otkEncWskMIC, oneTimeKey, sgtinRFD);

        // If the AP is no longer in the lookup map, it has no connection to send the accept to.
        String handlerId = this.accessPointLookup.get(jdSGTINStr);
        if (handlerId == null) {
            return;
        }
        // The raw frame bytes are sent as a Buffer to the connection's own event bus address.
        this.vertx.eventBus().send(handlerId, Buffer.buffer(frame));
        logger.info("AP {}: send AccessPointConnectionAccept to device", jdSGTINStr);
        // The firmware URL and interval appear only in this log line; they are not passed to the
        // frame factory.
        logger.debug("AP {}: send device URL of firmware update server ({}), which should be checked each {} hours", jdSGTINStr, fwUpdateURL, fwCheckInterval);
    }
    
    /**
     * Returns a new array of the given length filled from the shared SecureRandom; used here only
     * for the 13-byte key server nonce.
     */
    private byte[] generateRandomBytes(int length) {

        byte[] ivBytes = new byte[length];
        random.nextBytes(ivBytes);

        return ivBytes;
    }

}
