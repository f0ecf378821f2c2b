/*
 * Collects, as string constants, the fully qualified class names of the remote access point
 * verticles and worker, plus the remote comm adapter initialization and finalization verticles, so
 * they can be referred to by name.
 */
package de.eq3.cbcs.server.local.base.internal;

import de.eq3.cbcs.lib.remotecommadapter.AccessPointCommDevice;
import de.eq3.cbcs.lib.remotecommadapter.RemoteCommAdapterFinalization;
import de.eq3.cbcs.lib.remotecommadapter.RemoteCommAdapterInitialization;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointAuthorisationHandler;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointKeyServerWorker;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointMessageDispatcher;
import de.eq3.cbcs.lib.remotecommadapter.device.service.AccessPointWatchdog;
import de.eq3.cbcs.lib.remotecommadapter.device.service.WebSocketManager;

public interface LocalServerRemoteVerticleIdentifier {

    /**
     * Each constant is the class's getName() result, so renaming or moving a class changes the
     * string along with it.
     */
    String VERTICLE_HAP_AUTHORISATION_HANDLER = AccessPointAuthorisationHandler.class.getName();
    String VERTICLE_HAP_MESSAGE_DISPATCHER = AccessPointMessageDispatcher.class.getName();
    String VERTICLE_HAP_WATCHDOG = AccessPointWatchdog.class.getName();
    String VERTICLE_HAP_WEBSOCKET_MANAGER = WebSocketManager.class.getName();
    String VERTICLE_HAP_WEBSOCKET_CONNECTOR = AccessPointCommDevice.class.getName();
    String WORKER_HAP_KEYSERVER = AccessPointKeyServerWorker.class.getName();

    /**
     * Initialization and finalization entries for the remote comm adapter, kept separate from the
     * access point verticles above.
     */
    String VERTICLE_REMOTE_COMM_ADAPTER_INTIALIZATION = RemoteCommAdapterInitialization.class.getName();
    String VERTICLE_REMOTE_COMM_ADAPTER_FINALIZATION = RemoteCommAdapterFinalization.class.getName();
}
