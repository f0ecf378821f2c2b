package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.commdevice.ICommDeviceConnection;

import io.vertx.core.Vertx;

/**
 * The comm device of the remote (WebSocket) radio adapter: it stands for the Access Point
 * connector, as the serial comm device stands for a local radio module. The connector creates it
 * on start and puts it into the CommDeviceHolder. Its traffic over the Access Point connections
 * is part of the remote-access-point issue.
 */
public class HomeMaticIPTRXRemoteCommDevice {

    private final ICommDeviceConnection connection;
    private final Vertx vertx;

    /**
     * @param connection the Access Point WebSocket connector
     * @param vertx the Vert.x instance whose event bus reaches the Access Points
     */
    public HomeMaticIPTRXRemoteCommDevice(ICommDeviceConnection connection, Vertx vertx) {
        this.connection = connection;
        this.vertx = vertx;
    }
}
