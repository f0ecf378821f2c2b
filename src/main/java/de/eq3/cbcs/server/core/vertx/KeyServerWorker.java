package de.eq3.cbcs.server.core.vertx;

/**
 * Constants of the KeyServer exchange.
 */
public final class KeyServerWorker {

    /**
     * Fallback Access Point key (16 bytes, AES-128) for the local key mode, used when the local
     * SGTIN-to-key map holds no usable key for an Access Point. An Access Point only passes with
     * it if it was given this very key.
     */
    public static final byte[] DUMMY_AP_MASTER_KEY = {
        0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
        (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF
    };

    /**
     * Holds only constants, so it is never instantiated.
     */
    private KeyServerWorker() {
    }
}
