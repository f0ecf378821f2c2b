package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.Shareable;

/**
 * The radio adapter of one confirmed Access Point during its initialisation. The dispatcher
 * creates it after a connection confirm and keeps it in the shared map
 * "access.points.connected.sgtin.initial.com.adapter", keyed by the Access Point SGTIN.
 */
public class HomeMaticIPTRXRemoteInitialCommAdapter implements Shareable {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXRemoteInitialCommAdapter.class);

    /**
     * Would start the initialisation of the Access Point's radio module over the event bus.
     *
     * @param vertx the Vert.x instance whose event bus reaches the Access Point
     * @param accessPointSgtin the Access Point SGTIN (uppercase hex)
     * @throws UnsupportedOperationException always, until the remote-access-point issue
     */
    public HomeMaticIPTRXRemoteInitialCommAdapter(Vertx vertx, String accessPointSgtin) {
        // The caller swallows every exception here, so the log line is the only trace.
        logger.warn("AP {}: remote adapter initialisation is not available yet", accessPointSgtin);
        throw new UnsupportedOperationException("waits for the remote-access-point issue");
    }
}
