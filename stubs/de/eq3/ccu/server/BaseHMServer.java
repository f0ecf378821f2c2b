/*
 * Stand-in for the HM server framework: only what HMIPServer calls, each doing the simplest real thing.
 */
package de.eq3.ccu.server;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.management.VertxManager;
import de.eq3.ccu.groupdevice.GroupDeviceHandler;
import de.eq3.ccu.server.internal.HMServerRouteMatcher;
import de.eq3.ccu.virtualdevice.VirtualDeviceHandler;
import de.eq3.ccu.virtualdevice.VirtualDeviceHolder;
import de.eq3.lib.groupadministration.GroupAdministrationService;
import de.eq3.lib.groupadministration.GroupDefinitionProvider;
import de.eq3.lib.groupadministration.GroupMemberProvider;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Base of the HM server: its own Vert.x instance, an HTTP server answering through a route
 * matcher, group administration and the dispatcher. The subclass runs the start sequence in
 * {@link #initialize()}; this constructor does not call it.
 */
public abstract class BaseHMServer {

    protected static IEQ3Logger log = EQ3LoggerFactory.getLogger(BaseHMServer.class);

    /** Filled by {@link #setConfig(String)}. */
    protected static ServerConfiguration serverConfiguration;

    /** The HM server's own Vert.x instance, set by {@link #initializeVertxManager()}. */
    protected Vertx vertx;

    protected VirtualDeviceHandler virtualDeviceHandlerRega = new VirtualDeviceHandler();
    protected VirtualDeviceHolder virtualDeviceHolder = new VirtualDeviceHolder();
    protected GroupAdministrationService groupAdministrationService = new GroupAdministrationService();
    protected GroupDefinitionProvider groupDefinitionProvider = new GroupDefinitionProvider();
    protected GroupMemberProvider groupMemberProvider = new GroupMemberProvider();
    protected GroupDeviceHandler groupDeviceHandler = new GroupDeviceHandler();

    /** Created with {@link #vertx} by {@link #initializeVertxManager()}. */
    protected Dispatcher dispatcher;

    /**
     * Reads the HM server configuration file (a properties file); null gives the defaults of
     * {@link ServerConfiguration}.
     */
    protected static void setConfig(String hmServerConfigFile) throws IOException {
        Properties properties = new Properties();
        if (hmServerConfigFile != null) {
            try (InputStream in = new FileInputStream(hmServerConfigFile)) {
                properties.load(in);
            }
        }
        serverConfiguration = new ServerConfiguration(properties);
    }

    /** Runs the start sequence of the server. */
    protected abstract void initialize();

    /**
     * Creates the HM server's own Vert.x instance (sets {@link #vertx}), its dispatcher and a
     * manager for it.
     */
    protected VertxManager initializeVertxManager() {
        vertx = Vertx.vertx();
        dispatcher = new Dispatcher(vertx);
        return new VertxManager(vertx);
    }

    /** Stages the framework's base workers. The stand-in framework has none. */
    protected void stageBaseWorker(VertxManager vertxManager) {
    }

    /** Creates the basic BidCoS virtual devices. The stand-in framework has none. */
    protected void initializeBasicVirtualDevicesBidCoS() {
    }

    /** Creates the other virtual devices. The stand-in framework has none. */
    protected void initializeOtherVirtualDevices() {
    }

    /** Starts the measurement of the server. The stand-in framework measures nothing. */
    protected void initializeMeasurement() {
    }

    /**
     * Starts an HTTP server on the configured host:port whose requests the matcher answers, and
     * blocks until it listens.
     *
     * @throws IOException if it cannot listen
     * @throws IllegalArgumentException if the configured URL is not host:port
     */
    protected void initializeHttpServer(HMServerRouteMatcher matcher) throws IOException {
        String url = serverConfiguration.getHmServerUrl();
        int colon = url.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("HM server URL is not host:port: " + url);
        }
        String host = url.substring(0, colon);
        int port = Integer.parseInt(url.substring(colon + 1));

        final CompletableFuture<HttpServer> listening = new CompletableFuture<>();
        vertx.createHttpServer().requestHandler(matcher).listen(port, host, result -> {
            if (result.succeeded()) {
                listening.complete(result.result());
            } else {
                listening.completeExceptionally(result.cause());
            }
        });
        try {
            listening.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while starting the HTTP server", e);
        } catch (ExecutionException e) {
            throw new IOException("HM server cannot listen on " + url, e.getCause());
        }
        log.info("HM server listens on " + url);
    }

    /**
     * Blocks until the BidCoS interfaces are set, that is until no client registration of the
     * dispatcher is pending.
     *
     * @throws IOException if a registered client did not answer
     */
    protected void waitForBidCosInterfaces() throws IOException {
        dispatcher.awaitRegistrations();
    }
}
