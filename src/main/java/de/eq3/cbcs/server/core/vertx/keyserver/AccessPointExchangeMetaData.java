package de.eq3.cbcs.server.core.vertx.keyserver;

import io.vertx.core.shareddata.Shareable;

/**
 * MIC and nonce of the last key exchange request of an Access Point, kept in the shared map
 * "server.hmip.core.access.point.exchange.metadata" under the Access Point SGTIN.
 */
public class AccessPointExchangeMetaData implements Shareable {

    /**
     * The arrays are stored and returned without copying, so changing one after setting it also
     * changes this shared entry.
     */
    private byte[] mic;
    private byte[] nonce;

    public AccessPointExchangeMetaData() {
    }

    /**
     * @return the 4-byte MIC of the request
     */
    public byte[] getMic() {
        return mic;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setMic(byte[] mic) {
        this.mic = mic;
    }

    /**
     * @param nonce the 13-byte nonce of the request
     */
    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }
}
