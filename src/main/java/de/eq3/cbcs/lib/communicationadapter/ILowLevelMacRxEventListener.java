package de.eq3.cbcs.lib.communicationadapter;

import java.util.EnumSet;

/**
 * Receives the radio frames that the low level MAC subsystem (0x03) reports.
 */
public interface ILowLevelMacRxEventListener {

    /**
     * @param timestamp the adapter's 16-bit receive timestamp (0..65535)
     * @param rssi the raw signed RSSI byte
     * @param data a private copy of the received frame (may be empty)
     */
    void lowLevelMacRxEventReceived(String accessPointId, EnumSet<LowLevelMacOption> options, byte rssi, int timestamp,
            byte[] data);
}
