package de.eq3.cbcs.lib.communicationadapter;

/**
 * Receives the duty-cycle events that an adapter reports on its own.
 */
public interface IDutyCycleEventListener {

    /**
     * @param accessPointId the access point of the adapter
     * @param dutyCycle the used share of the allowed send time, in percent
     * @param dutyCycleRising true when the value rose since the adapter's last report
     */
    void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising);
}
