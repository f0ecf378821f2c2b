package de.eq3.cbcs.lib.hmiptrxcommadapter.internal;

/**
 * Data rates of the wired low level MAC subsystem (0x07), sent as one byte by SET_DATARATE. No
 * rate is defined yet: the files name none.
 */
public enum LowLevelMacWiredDataRate {
    /**
     * The lone semicolon ends an empty constant list; field and constructor apply once constants
     * are added.
     */
    ;

    private final byte value;

    LowLevelMacWiredDataRate(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
