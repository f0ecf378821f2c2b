package de.eq3.cbcs.lib.communicationadapter;

/**
 * Option bits of the wired low level MAC subsystem (0x07). No option is defined yet: the files
 * name none, so the options byte is always 0 on send and received bits are ignored.
 */
public enum LowLevelMacWiredOption implements ILowLevelMacOption {
    /**
     * The lone semicolon ends an empty constant list. New constants go before it, each with its
     * own bit.
     */
    ;

    private final byte value;

    LowLevelMacWiredOption(byte value) {
        this.value = value;
    }

    @Override
    public byte getValue() {
        return value;
    }
}
