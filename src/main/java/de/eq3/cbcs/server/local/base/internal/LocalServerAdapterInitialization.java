/*
 * Reads the numbered Adapter.N.* service properties when the verticle is deployed. For each local
 * adapter entry it opens a serial device, works out the access point address, network key and
 * first-connect timestamp, and starts identification by requesting the SGTIN through an initial
 * response listener. That listener gets this verticle as its Observer. When update is called, it
 * publishes a connected notification on backend.notification.hmip and fulfils the connector.open
 * condition. Configuration failures publish an access point error notification and end deployment
 * with a FatalDeploymentException, and stop closes every adapter collected in adapterList.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.commdevice.CommDeviceException;
import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AccessPointErrorType;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointErrorNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import io.vertx.core.AbstractVerticle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Random;

/**
 * Starts apropriate RxTX adapters that are provided via {@link ServiceProperties}
 */
@WaitForCondition(value = "persistent.data.loaded")
public class LocalServerAdapterInitialization extends AbstractVerticle implements Observer {

    /** Caller id */
    private static final String CALLER_ID = "localAdapterInitialization";
    /**
     * Property key whose value, false by default, is passed as the duty-cycle-inactive flag to
     * each adapter's response listener.
     */
    private static final String ADAPTER_DUTY_CYCLE_INACTIVE = "Adapter.DutyCycleInactive";
    /** Logger */
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(LocalServerAdapterInitialization.class);
    /**
     * Adapters in creation order. Each is added before its SGTIN request is sent, so stop can
     * close it even if identification never completes.
     */
    List<ShareableHomeMaticIPTRXCommAdapter> adapterList = new ArrayList<>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        try {
            // Access point exchange stays enabled only with a single local adapter and no remote
            // adapter. A true Adapter.Remote.Enabled or any Adapter.2.Type entry turns it off for
            // every adapter.
            boolean accessPointExchangeEnabled = true;
            if (ServiceProperties.getBool("Adapter.Remote.Enabled", false)) {
                accessPointExchangeEnabled = false;
            } else if (ServiceProperties.has("Adapter.{0}.Type", 2)) {
                // more than one local adapter configured
                accessPointExchangeEnabled = false;
            }
            boolean stop = false;
            int i = 1;
            // Walks Adapter.1, Adapter.2 and so on in order, and stops at the first index without
            // a Type property, so a gap ends the scan. With no Adapter.1.Type, nothing is started.
            while (!stop) {
                if (ServiceProperties.has("Adapter.{0}.Type", i)) {
                    String type = ServiceProperties.get("Adapter.{0}.Type", i);
                    // Only the HMIP_CCU2 type, matched case-insensitively, is handled. Any other
                    // type, or a null one, goes to the else branch, which reports an error and
                    // aborts deployment.
                    if (type != null && type.equalsIgnoreCase("HMIP_CCU2")) {
                        String port = ServiceProperties.get("Adapter.{0}.Port", i);

                        try {
                            int apIPaddress = 0x782100;

                            // reading access point address
                            String configAddress = ServiceProperties.get("Adapter.{0}.Address", i);
                            boolean allowDeprecatedAddress = ServiceProperties.getBool("Adapter.Deprecated.Address", false);

                            // Address lookup order is Adapter.N.Address in the service properties,
                            // then the same key in the address file (default
                            // /etc/config/hmip_address.conf), then a newly generated random
                            // address that is written back to that file.
                            if (configAddress == null || configAddress.isEmpty()) {
                                String addressConfigFilePath = ServiceProperties.get("Adapter.{0}.Address.File", i, "/etc/config/hmip_address.conf");

                                File addressFile = new File(addressConfigFilePath);
                                Properties addressProperties = new Properties();
                                // A missing file just leaves the properties empty, which leads to
                                // random address generation below.
                                if (addressFile.exists()) {
                                    try (FileInputStream is = new FileInputStream(addressFile)) {
                                        addressProperties.load(is);
                                    }
                                }

                                configAddress = addressProperties.getProperty(MessageFormat.format("Adapter.{0}.Address",
                                        i));
                                if (configAddress == null || configAddress.isEmpty()) {

                                    // no persistent address... creating a new address
                                    boolean addressIsValid = false;
                                    Random r = new Random();
                                    // OR-ing 0xB00000 with the low 20 random bits always gives a
                                    // value from 0xB00000 to 0xBFFFFF. For example, low bits
                                    // 0x12345 yield 0xB12345, which lies inside the accepted
                                    // 0x200000 to 0xBFFFFF range.
                                    apIPaddress = 0xb00000 | (r.nextInt() & 0xfffff);

                                    // validate new address
                                    while (addressIsValid == false) {
                                        addressIsValid = true;
                                        if (apIPaddress >= 0xC00000 || apIPaddress < 0x200000) {
                                            addressIsValid = false;
                                            apIPaddress = 0xb00000 | (r.nextInt() & 0xfffff);
                                        }
                                    }

                                    try {
                                        addressProperties.put(MessageFormat.format("Adapter.{0}.Address", i), String.format("%06X",
                                                apIPaddress));
                                        // Creates the parent directories first so storing works
                                        // when the directory does not exist yet. A write failure
                                        // is only logged, and the generated address is still used
                                        // for this run, but the next start will not find it in the
                                        // file.
                                        addressFile.getParentFile().mkdirs();
                                        try (FileOutputStream os = new FileOutputStream(addressFile)) {
                                            addressProperties.store(os, "Create random address");
                                        }
                                        logger.info(String.format("SYSTEM: New random address (0x%6X) was written to %s", apIPaddress, addressFile.getAbsolutePath()));
                                    } catch (IOException e) {
                                        // this is not usual, but the properties still has the new address
                                        logger.warn(String.format("SYSTEM: New random address (0x%6X) could not be written to %s", apIPaddress, addressFile.getAbsolutePath()), e);
                                    }
                                } else {
                                    // address property was found
                                    byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
                                    // The stored string is converted to bytes and read as one
                                    // integer spanning all of them.
                                    apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
                                }
                            } else {
                                // address property was found
                                byte[] addressBytes = ByteArrayUtils.getBytes(configAddress);
                                apIPaddress = ByteArrayUtils.readInt(addressBytes, 0, addressBytes.length);
                            }

                            // check address
                            if (apIPaddress < 0x200000 && apIPaddress >= 0x100 && allowDeprecatedAddress == true) {
                                // deprecated address range, still accepted
                                logger.warn("SYSTEM: deprecated adapter address, new address should always be between 0x200000 and 0xBFFFFF");
                            } else if (apIPaddress >= 0xC00000 || apIPaddress < 0x200000) {
                                // invalid address !!!
                                logger.error("SYSTEM: invalid adapter address, address must be between 0x200000 and 0xBFFFFF");
                                // This plain Exception is caught by the generic handler below and
                                // turned into an AdapterConfigurationException, which aborts
                                // deployment.
                                throw new Exception("Invalid adapter address: " + apIPaddress);
                            }

                            // reading network key
                            byte[] networkKey = null;
                            // The key comes from Network.Key or from the file named by
                            // Network.Key.File, with an empty default. An empty result leaves
                            // networkKey null, while a non-empty key must be exactly 16 bytes.
                            String configuredNetworkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File",
                                    "");
                            if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty()) {
                                networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);

                                ByteArrayUtils.validateParameterLength(networkKey, 16, "Adapter network key");
                            }

                            // reading ADAPTER_DUTY_CYCLE_INACTIVE property
                            boolean dutyCycleInactive = ServiceProperties.getBool(ADAPTER_DUTY_CYCLE_INACTIVE, false);

                            // reading default first connect timestamp property
                            long defaultFirstConnectTimestamp = System.currentTimeMillis();

                            // Without this property the current time is used. A value must match
                            // yyyy-MM-dd HH:mm:ss and is read in the default time zone; a parse
                            // failure lands in the generic catch and aborts deployment.
                            String defaultFirstConnectTimestampString = ServiceProperties.get("Adapter.{0}.DefaultFirstConnectionTimestamp", i);

                            if (defaultFirstConnectTimestampString != null) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date parsedDate = dateFormat.parse(defaultFirstConnectTimestampString);
                                defaultFirstConnectTimestamp = parsedDate.getTime();
                            }

                            // Opening the serial port may throw CommDeviceException, which is
                            // handled below without stopping the remaining adapters.
                            ShareableHomeMaticIPTRXCommAdapter hmip_adapter = new ShareableHomeMaticIPTRXCommAdapter(getSerialComDevice(port));
                            adapterList.add(hmip_adapter);
                            HMIPTRXInitialResponseListener responseListener = new HMIPTRXInitialResponseListener(hmip_adapter, vertx, apIPaddress,
                                    networkKey, dutyCycleInactive, defaultFirstConnectTimestamp, this, accessPointExchangeEnabled);
                            // The same listener handles both general responses and identify
                            // messages. Both registrations come before the SGTIN request so its
                            // reply can reach the listener.
                            hmip_adapter.addResponseListener(responseListener);
                            hmip_adapter.addIdentifyReceivedListener(responseListener);
                            logger.debug("Identify application");
                            hmip_adapter.getSGTIN(HMIPTRXInitialResponseListener.TRANSACTION_ID_GETSGTIN);
                            logger.debug("Added HMIP Adapter");
                        } catch (CommDeviceException e) {
                            AccessPointErrorType errorType = AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR;
                            // Port errors are classified by cause as no-such-port or port-in-use,
                            // otherwise as the generic initialization error. A CommDeviceException
                            // without a cause is neither logged nor reported, and the loop moves
                            // on to the next index.
                            if (e.getCause() != null) {
                                if (e.getCause() instanceof NoSuchPortException) {
                                    errorType = AccessPointErrorType.LOCAL_ADAPTER_NO_SUCH_PORT;
                                } else if (e.getCause() instanceof PortInUseException) {
                                    errorType = AccessPointErrorType.LOCAL_ADAPTER_PORT_IN_USE;
                                }
                                logger.error("Error '" + errorType.name() + "' while trying to open port '" + port + "':", e);
                                sendErrorNotification(errorType);
                            }
                        } catch (Exception e) {
                            // Any other failure reports an error and rethrows as
                            // AdapterConfigurationException. The outer catch then publishes a
                            // second notification and raises the fatal deployment exception.
                            sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
                            throw new AdapterConfigurationException(type, i, e);
                        }

                    } else {
                        sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
                        throw new AdapterConfigurationException(type, i);
                    }
                    // Reached only when the entry did not throw, which includes the case of a
                    // handled CommDeviceException.
                    i++;
                } else {
                    stop = true;
                }
            }

        } catch (AdapterConfigurationException ex) {
            logger.error("FATAL: could not initialize adapter", ex);
            // Throwing FatalDeploymentException out of start makes the verticle deployment fail.
            sendErrorNotification(AccessPointErrorType.LOCAL_ADAPTER_INITIALIZATION_ERROR);
            throw new FatalDeploymentException("Fatal exception while trying to initialize local adapter", ex);
        }
    }

    private void sendErrorNotification(AccessPointErrorType errorType) {
        // Error notifications carry the error type name and this verticle's caller id. publish
        // delivers them to every handler registered on backend.notification.hmip.
        AccessPointNotificationDTO notification = new AccessPointErrorNotificationDTO(null, errorType.name(), CALLER_ID, -1,
                BackendNotificationType.ACCESS_POINT_ERROR);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }

    /**
     * The single place where the serial device for a port name is created. Exceptions from
     * construction propagate to the adapter loop's handlers.
     */
    public ICommDevice getSerialComDevice(String port) throws Exception {
        return new SerialCommDevice(port);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    @EnsuresCondition(value = "connector.open")
    public void update(Observable o, Object arg) {
        // The argument from the observed object is cast to String and becomes the connected
        // notification's payload. A non-String argument would throw ClassCastException here.
        AccessPointNotificationDTO notification = new AccessPointNotificationDTO((String) arg, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_CONNECTED);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

        logger.info("HMIPTRXInitialResponseListener said that Adapter was initialized");
        // Marks the connector.open condition declared by EnsuresCondition as met, releasing
        // anything waiting on it.
        Condition.fulfilled(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see io.vertx.core.AbstractVerticle#stop()
     */
    @Override
    public void stop() throws Exception {
        logger.info("HMIPTRXInitialResponseListener stop rxtx adapter");
        // Each adapter is closed independently. A failing close is logged without the exception,
        // and the remaining adapters are still closed.
        for (ShareableHomeMaticIPTRXCommAdapter adapter : adapterList) {
            try {
                adapter.close();
            } catch (Exception e) {
                logger.error("Unable to close rxtx adapter");
            }
        }
        super.stop();
    }
}
