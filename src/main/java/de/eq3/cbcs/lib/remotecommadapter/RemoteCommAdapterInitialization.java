package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.server.local.base.internal.LocalServerRemoteVerticleIdentifier;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.JMXManaged;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.management.VertxManager;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.DeploymentOptions;
import io.vertx.core.Promise;
import io.vertx.core.Verticle;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Verticle that sets up the remote radio adapter: it deploys the Access Point verticles one
 * after the other, each once the condition it waits for ({@link WaitForCondition}) is fulfilled
 * (those without a condition first, then the ones that wait for "persistent.data.loaded", then
 * the WebSocket connector that waits for "backend.ready"), and finally sends
 * "access.point.connector.open", which makes the connector listen for Access Points. The
 * deployments are children of this verticle, so undeploying it undeploys them too; its deployment
 * id is kept in the shared map "localserver.remote.comm.adapter" under "deploymentID" for
 * {@link RemoteCommAdapterFinalization}. A deployed verticle annotated with {@link JMXManaged} is
 * registered over JMX as {@link VertxManager} registers its own. Its start fails if any deployment fails.
 */
public class RemoteCommAdapterInitialization extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RemoteCommAdapterInitialization.class);

    /**
     * List order is deployment order: each verticle is deployed only after the one before it
     * deployed. The connector comes last.
     */
    private static final List<String> DEPLOYMENT_ORDER = Arrays.asList(
            LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_WEBSOCKET_MANAGER,
            LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_AUTHORISATION_HANDLER,
            LocalServerRemoteVerticleIdentifier.WORKER_HAP_KEYSERVER,
            LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_MESSAGE_DISPATCHER,
            LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_WATCHDOG,
            LocalServerRemoteVerticleIdentifier.VERTICLE_HAP_WEBSOCKET_CONNECTOR);

    @Override
    public void start(Promise<Void> startPromise) {
        // Stored before any child is deployed, so finalization can undeploy a start that stopped
        // halfway.
        vertx.sharedData().<String, String>getLocalMap("localserver.remote.comm.adapter").put("deploymentID", deploymentID());
        // One iterator is shared through the callbacks, so deployments run strictly one at a time.
        deployNext(DEPLOYMENT_ORDER.iterator(), startPromise);
    }

    private void deployNext(Iterator<String> names, Promise<Void> startPromise) {
        if (!names.hasNext()) {
            // Sent only after every verticle, the connector included, has deployed. send reaches
            // one consumer.
            vertx.eventBus().send("access.point.connector.open", new JsonObject());
            logger.info("SYSTEM: remote adapter verticles deployed, Access Point connector opening");
            startPromise.complete();
            return;
        }
        String name = names.next();
        Class<? extends Verticle> verticleClass;
        try {
            verticleClass = Class.forName(name).asSubclass(Verticle.class);
        } catch (ClassNotFoundException e) {
            startPromise.fail(e);
            return;
        }
        WaitForCondition condition = verticleClass.getAnnotation(WaitForCondition.class);
        // Without a condition the verticle is deployed at once, on this context.
        if (condition == null) {
            deploy(verticleClass, names, startPromise);
        } else {
            logger.debug("SYSTEM: deployment of {} waits for condition {}", name, condition.value());
            // Deployed from this verticle's context, so it becomes a child of this verticle.
            Condition.whenFulfilled(condition.value(), () -> context.runOnContext(v -> deploy(verticleClass, names, startPromise)));
        }
    }

    private void deploy(Class<? extends Verticle> verticleClass, Iterator<String> names, Promise<Void> startPromise) {
        String name = verticleClass.getName();
        DeploymentOptions options = new DeploymentOptions()
                .setWorker(LocalServerRemoteVerticleIdentifier.WORKER_HAP_KEYSERVER.equals(name));
        final Verticle verticle;
        try {
            // Needs a public no-argument constructor. The instance is kept so the same object is
            // registered over JMX after deployment.
            verticle = verticleClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            startPromise.fail(e);
            return;
        }
        vertx.deployVerticle(verticle, options, result -> {
            if (result.succeeded()) {
                // Registered only after a successful deployment.
                VertxManager.registerMBean(verticle);
                logger.debug("SYSTEM: deployed {}", name);
                deployNext(names, startPromise);
            } else {
                logger.error("SYSTEM: deployment of " + name + " failed", result.cause());
                // Remaining names are not deployed; earlier ones stay until this verticle is
                // undeployed.
                startPromise.fail(result.cause());
            }
        });
    }
}
