package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

/**
 * Receives the wired frames that the wired low level MAC subsystem (0x07) reports.
 */
public interface ILowLevelMacWiredRxEventListener {

    /**
     * options is always empty for now, since LowLevelMacWiredOption defines no constant.
     */
    void lowLevelMacWiredRxEventReceived(String accessPointId, EnumSet<LowLevelMacWiredOption> options, byte[] data);
}
