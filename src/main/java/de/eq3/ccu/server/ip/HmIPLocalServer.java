package de.eq3.ccu.server.ip;

import de.eq3.cbcs.server.core.backend.HMIPBackendVerticle;
import de.eq3.cbcs.server.local.base.AdapterConfigurationException;
import de.eq3.cbcs.server.local.base.LocalServerState;
import de.eq3.cbcs.server.local.base.internal.LocalServerAdapterInitialization;
import de.eq3.cbcs.server.local.base.internal.LocalServerRemoteVerticleIdentifier;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.shell.EventBusCommandShell;
import de.eq3.cbcs.vertx.management.VertxDeploymentException;
import de.eq3.cbcs.vertx.management.VertxManager;

import io.vertx.core.Vertx;

import java.awt.HeadlessException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The local radio server (crRFD): the verticles of the core, the local radio adapters and the
 * remote access points on one Vert.x instance, and optionally the event bus command shell.
 * Reads its configuration from {@link ServiceProperties}, which must be initialised first.
 */
public class HmIPLocalServer {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HmIPLocalServer.class);

    /**
     * Class names of the core verticles, deployed first, in this order: the persistence (consumes
     * "persistence.hmip", fulfils "persistent.data.loaded"), the backend (consumes
     * "backend.command.hmip", fulfils "backend.ready") and the radio-out worker (consumes
     * "rf.out.hmip", "transaction.subsystem" and "rf.in.hmip").
     */
    private static final String[] CORE_VERTICLES = { "de.eq3.cbcs.server.core.persistence.HMIPPersistenceVerticle",
            HMIPBackendVerticle.class.getName(), "de.eq3.cbcs.server.core.vertx.HMIPTransactionWorkerVerticle" };

    private final String configFile;
    /**
     * Volatile because getState may be called from other threads while start runs.
     */
    private volatile LocalServerState state = LocalServerState.CREATED;
    private volatile VertxManager vertxManager;

    /**
     * @param args {crRFD configuration file}, already loaded into {@link ServiceProperties}
     * @throws AdapterConfigurationException declared for the callers; the adapters' configuration
     *             is checked when LocalServerAdapterInitialization deploys, and a fault there makes
     *             {@link #start()} fail
     */
    public HmIPLocalServer(String[] args) throws AdapterConfigurationException {
        // An empty array throws ArrayIndexOutOfBoundsException.
        this.configFile = args[0];
    }

    /**
     * Creates the Vert.x instance, deploys the verticles and, when
     * "Eventbus.Command.Shell.Enabled" is true, opens the event bus command shell on it. Blocks
     * until everything is deployed; the state is then {@link LocalServerState#STARTED}.
     *
     * @throws ClassNotFoundException if a verticle class is missing
     * @throws IOException if a verticle cannot be deployed (the cause is the
     *             {@link VertxDeploymentException})
     */
    public void start() throws IOException, ClassNotFoundException {
        state = LocalServerState.STARTING;
        logger.info("Starting crRFD with configuration {}", configFile);

        Vertx vertx = Vertx.vertx();
        VertxManager manager = new VertxManager(vertx);
        // Published before the deployments, so the Vert.x instance is reachable while start still
        // blocks.
        vertxManager = manager;

        // Staging order is deployment order for the verticles that wait for no condition.
        for (String verticle : CORE_VERTICLES) {
            manager.stageVerticle(verticle);
        }
        if (ServiceProperties.has("Adapter.{0}.Type", 1)) {
            manager.stageVerticle(LocalServerAdapterInitialization.class.getName());
        }
        if (ServiceProperties.getBool("Adapter.Remote.Enabled", false)) {
            manager.stageVerticle(LocalServerRemoteVerticleIdentifier.VERTICLE_REMOTE_COMM_ADAPTER_INTIALIZATION);
            // Added before deploying, so the finalization also runs at JVM exit when deployment
            // fails. Each call of start adds another hook.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> finalizeRemoteAdapter(vertx)));
        }

        try {
            // Blocks this thread, so start must not run on a Vert.x thread.
            manager.performDeployments();
        } catch (VertxDeploymentException e) {
            // The state then stays STARTING.
            throw new IOException("crRFD verticles could not be deployed", e);
        }

        if (ServiceProperties.getBool("Eventbus.Command.Shell.Enabled", false)) {
            try {
                EventBusCommandShell shell = new EventBusCommandShell();
                shell.initialize(vertx);
            } catch (HeadlessException e) {
                // the shell is an operator's aid: the server runs on without it
                logger.error("SYSTEM: Event bus command shell cannot open without a display", e);
            }
        }

        state = LocalServerState.STARTED;
        logger.info("crRFD started");
    }

    /**
     * Deploys the remote adapter's finalization on shutdown and waits a while for it to close the
     * access point connections.
     */
    private static void finalizeRemoteAdapter(Vertx vertx) {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down whether the deployment succeeds or fails.
        vertx.deployVerticle(LocalServerRemoteVerticleIdentifier.VERTICLE_REMOTE_COMM_ADAPTER_FINALIZATION,
                result -> done.countDown());
        try {
            // Shutdown goes on after at most 10 seconds; a timeout is ignored.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public LocalServerState getState() {
        return state;
    }

    /**
     * @return the manager holding the crRFD's Vert.x instance; null before {@link #start()}
     */
    public VertxManager getVertxManager() {
        return vertxManager;
    }
}
