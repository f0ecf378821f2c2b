package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * The MIC and nonce an adapter hands out for an adapter exchange (reply data of getAdapterMic).
 */
public class HmIPAdapterMic {

    private final byte[] mic;

    private final byte[] nonce;

    public HmIPAdapterMic(byte[] mic, byte[] nonce) {
        // Both arrays are kept as passed. From parsing, mic holds 4 bytes and nonce 13.
        this.mic = mic;
        this.nonce = nonce;
    }

    public byte[] getMic() {
        return mic;
    }

    public byte[] getNonce() {
        return nonce;
    }
}
