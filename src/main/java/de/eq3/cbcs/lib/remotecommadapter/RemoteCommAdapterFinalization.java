package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;

/**
 * Verticle for the last step of the remote radio adapter's lifecycle, deployed on shutdown: it
 * undoes {@link RemoteCommAdapterInitialization}. It closes the adapter of every Access Point
 * (removing it from "localserver.hmip.trx.comm.adapter") and undeploys the initialization, whose
 * child verticles go with it: the connector stops listening and closes the Access Point
 * connections. Its start completes when that is done.
 */
public class RemoteCommAdapterFinalization extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RemoteCommAdapterFinalization.class);

    @Override
    public void start(Promise<Void> startPromise) {
        LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialAdapters = vertx.sharedData()
                .getLocalMap("access.points.connected.sgtin.initial.com.adapter");
        LocalMap<String, ICommunicationAdapter> commAdapters = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
        // Keys are copied first, so entries can be removed while looping.
        for (String sgtin : new ArrayList<>(initialAdapters.keySet())) {
            HomeMaticIPTRXRemoteInitialCommAdapter adapter = initialAdapters.remove(sgtin);
            // Null if the entry was removed after the keys were copied.
            if (adapter != null) {
                adapter.close();
            }
            // Removed even when no initial adapter was found, so no comm adapter outlives
            // finalization.
            commAdapters.remove(sgtin);
        }

        // Removing the id makes a second finalization find nothing and complete at once.
        String deploymentId = vertx.sharedData().<String, String>getLocalMap("localserver.remote.comm.adapter").remove("deploymentID");
        if (deploymentId == null) {
            // Nothing was deployed, or it was already undeployed.
            startPromise.complete();
            return;
        }
        // Undeploying the parent undeploys its child verticles too.
        vertx.undeploy(deploymentId, result -> {
            // A failure is only logged; start still completes, so shutdown goes on.
            if (result.failed()) {
                logger.warn("SYSTEM: remote adapter verticles could not be undeployed", result.cause());
            }
            logger.info("SYSTEM: remote adapter finalized");
            startPromise.complete();
        });
    }
}
