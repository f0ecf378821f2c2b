package de.eq3.cbcs.lib.communicationadapter;

/**
 * Option bits of the radio low level MAC subsystem (0x03). No option is defined yet: the files
 * name none, so the options byte is always 0 on send and received bits are ignored.
 */
public enum LowLevelMacOption implements ILowLevelMacOption {
    /**
     * The lone semicolon ends an empty constant list. New constants go before it, each with its
     * own bit.
     */
    ;

    private final byte value;

    LowLevelMacOption(byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
