package de.eq3.cbcs.lib.communicationadapter;

/**
 * An option of a low level MAC command. Each option is one bit; a set of options is sent as the
 * OR of their values in one options byte.
 */
public interface ILowLevelMacOption {

    /**
     * Returns a one-bit mask. Distinct options need distinct bits so their OR stays readable.
     */
    byte getValue();
}
