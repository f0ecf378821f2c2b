package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.local.base.internal.HMIPTRXInitialResponseListener;
import de.eq3.cbcs.server.local.base.internal.ShareableHomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;
import io.vertx.core.shareddata.Shareable;

import java.util.Observable;
import java.util.Observer;

/**
 * The radio adapter of one confirmed Access Point. The dispatcher creates it after a connection
 * confirm and keeps it in the shared map "access.points.connected.sgtin.initial.com.adapter",
 * keyed by the Access Point SGTIN. It starts the adapter the way the local path does
 * (LocalServerAdapterInitialization): a {@link ShareableHomeMaticIPTRXCommAdapter} over the
 * Access Point's {@link HomeMaticIPTRXRemoteCommDevice}, driven through its init sequence by an
 * {@link HMIPTRXInitialResponseListener}. Once that is done the adapter is in
 * "localserver.hmip.trx.comm.adapter" and ACCESS_POINT_CONNECTED is published.
 */
public class HomeMaticIPTRXRemoteInitialCommAdapter implements Shareable, Observer {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXRemoteInitialCommAdapter.class);

    private static final String CALLER_ID = "remoteAdapterInitialization";

    private final Vertx vertx;
    private final ShareableHomeMaticIPTRXCommAdapter adapter;

    /**
     * Closes the adapter an earlier connection of the Access Point left, opens the new one and
     * sends its first command.
     *
     * @param vertx the Vert.x instance whose event bus reaches the Access Point
     * @param accessPointSgtin the Access Point SGTIN (uppercase hex); the Access Point must be in
     *            "devicemanagement.hmip.accesspoints" with its radio address
     * @throws Exception if the adapter cannot be started (logged here, since the caller drops it)
     */
    public HomeMaticIPTRXRemoteInitialCommAdapter(Vertx vertx, String accessPointSgtin) throws Exception {
        this.vertx = vertx;
        try {
            LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialAdapters = vertx.sharedData()
                    .getLocalMap("access.points.connected.sgtin.initial.com.adapter");
            // An adapter left by an earlier connection of the same SGTIN is closed first, so that
            // two adapters never drive one Access Point. This constructor does not remove or
            // replace that map entry.
            HomeMaticIPTRXRemoteInitialCommAdapter previous = initialAdapters.get(accessPointSgtin);
            if (previous != null) {
                previous.close();
            }
            LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
            // The stored address is read as hex. For example, "00A1B2" gives 41394. An SGTIN
            // missing from the map, or an address that is not hex, throws here and ends in the
            // catch below.
            int radioAddress = Integer.parseInt(accessPoints.get(accessPointSgtin).getAddress(), 16);

            // The key stays null when none is configured, and the listener gets null.
            byte[] networkKey = null;
            String configuredNetworkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
            if (configuredNetworkKey != null && !configuredNetworkKey.isEmpty()) {
                networkKey = ByteArrayUtils.getBytes(configuredNetworkKey);
                // A configured key must decode to exactly 16 bytes.
                ByteArrayUtils.validateParameterLength(networkKey, 16, "Adapter network key");
            }
            boolean dutyCycleInactive = ServiceProperties.getBool("Adapter.DutyCycleInactive", false);

            adapter = new ShareableHomeMaticIPTRXCommAdapter(new HomeMaticIPTRXRemoteCommDevice(vertx, accessPointSgtin));
            // An Access Point is never exchanged for another one.
            HMIPTRXInitialResponseListener responseListener = new HMIPTRXInitialResponseListener(adapter, vertx, radioAddress,
                    networkKey, dutyCycleInactive, System.currentTimeMillis(), this, false);
            // Both listeners are registered before the first command, so that the answer to
            // getSGTIN cannot arrive unheard.
            adapter.addResponseListener(responseListener);
            adapter.addIdentifyReceivedListener(responseListener);
            // This starts the init sequence. Each further step is sent by the listener as the
            // answers come in.
            adapter.getSGTIN(HMIPTRXInitialResponseListener.TRANSACTION_ID_GETSGTIN);
            logger.debug("AP {}: remote adapter initialisation started", accessPointSgtin);
        } catch (Exception e) {
            logger.error("AP " + accessPointSgtin + ": remote adapter could not be started", e);
            throw e;
        }
    }

    /**
     * Called by the init listener once the adapter is initialised, with the Access Point id.
     */
    @Override
    public void update(Observable o, Object arg) {
        // The argument must be the Access Point id as a String, or the cast fails. The request id
        // is -1 because no backend request triggered this notification.
        AccessPointNotificationDTO notification = new AccessPointNotificationDTO((String) arg, CALLER_ID, -1,
                BackendNotificationType.ACCESS_POINT_CONNECTED);
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
        logger.info("AP {}: remote adapter initialized", arg);
    }

    /**
     * Closes the adapter and its comm device.
     */
    public void close() {
        // A failing close is only logged. The constructor closes the previous adapter this way,
        // and that must not stop the new one from starting.
        try {
            adapter.close();
        } catch (Exception e) {
            logger.warn("Remote adapter could not be closed", e);
        }
    }
}
