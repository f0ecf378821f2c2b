package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the carrier-sense events that an adapter reports on its own.
 */
public interface ICarrierSenseEventListener {

    /**
     * @param carrierSense the share of time the channel was found busy, in percent
     */
    void carrierSenseEvent(String accessPointId, float carrierSense);
}
