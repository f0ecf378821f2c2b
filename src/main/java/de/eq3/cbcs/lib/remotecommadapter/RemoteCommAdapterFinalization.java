package de.eq3.cbcs.lib.remotecommadapter;

import io.vertx.core.AbstractVerticle;

/**
 * Verticle for the last step of the remote radio adapter's lifecycle. What it has to do is
 * not settled yet.
 */
public class RemoteCommAdapterFinalization extends AbstractVerticle {

    /**
     * @throws UnsupportedOperationException always, until the remote-access-point issue
     */
    @Override
    public void start() {
        throw new UnsupportedOperationException("waits for the remote-access-point issue");
    }
}
