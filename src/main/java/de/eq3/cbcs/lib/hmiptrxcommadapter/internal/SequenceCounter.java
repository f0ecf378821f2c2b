package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * The sequence number of one subsystem. Each command carries the next number; the adapter answers
 * with the same number, which is how an answer is matched to its command.
 */
public class SequenceCounter {

    /**
     * Starts at 0, so the first command carries 1.
     */
    private byte counter;

    public byte getCounter() {
        return counter;
    }

    /**
     * Advances to the next number (wrapping from 0xFF to 0x00) and returns it.
     */
    public byte next() {
        // Byte arithmetic wraps: 0x7F goes to 0x80 (-128), and 0xFF (-1) goes to 0x00.
        counter++;
        return counter;
    }
}
