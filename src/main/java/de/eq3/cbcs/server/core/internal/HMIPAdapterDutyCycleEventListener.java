/*
 * Keeps an access point's duty cycle value current by polling the coprocessor over the Vert.x
 * event bus. A periodic timer set up in the constructor and every received duty cycle event each
 * send a COPROCESSOR_GET_DUTY_CYCLE command to "backend.command.hmip". Each event also writes the
 * reported value into the shared access point map.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Random;
import java.util.UUID;

public class HMIPAdapterDutyCycleEventListener implements IDutyCycleEventListener {

    /**
     * Generated once per class load, so every listener instance sends its commands with the same
     * caller ID.
     */
    private final static String CALLER_ID = UUID.randomUUID().toString();
    private final Vertx vertx;
    private final String accessPointId;
    private final int DEFAULT_DUTY_CYCLE_PERIOD = 5 * 60000;
    private static Random reqRandom = new Random();
    private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

    public HMIPAdapterDutyCycleEventListener(Vertx vertx, String accessPointId) {
        this.vertx = vertx;
        accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        this.accessPointId = accessPointId;
        // The period is in milliseconds, with a default of 300000 (five minutes); a value of 0
        // disables the polling timer entirely.
        int period = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_DUTY_CYCLE_PERIOD);
        if (period != 0) {
            vertx.setPeriodic(period, timerId -> {
                AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID,
                        nextRequestID(), BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
                vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
            });
        }
    }

    @Override
    public void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising) {
        // The lookup uses this listener's own access point ID, while the command below uses the ID
        // passed in; a missing entry only skips the update.
        ShareableHMIPAccessPoint accessPoint = accessPointMap.get(this.accessPointId);
        if (accessPoint != null) {
            accessPoint.setDutyCycle(dutyCycle);
        }
        AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID, nextRequestID(),
                BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
        vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
    }

    public static int nextRequestID() {
        // Yields 0 to Integer.MAX_VALUE - 1, so request IDs are never negative; the static
        // generator is shared by all instances.
        return reqRandom.nextInt(Integer.MAX_VALUE);
    }
}
