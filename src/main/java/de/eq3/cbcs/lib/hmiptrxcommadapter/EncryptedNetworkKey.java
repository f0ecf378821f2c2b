package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The network-key backup an adapter hands out in encrypted form. It is stored by the server and
 * written back to the same or to a replacement adapter; the server never decrypts it.
 */
public class EncryptedNetworkKey {

    private final byte[] key;

    public EncryptedNetworkKey(byte[] key) {
        // The array is stored and handed out as is, without a copy.
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
