package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

/**
 * The cyclic-listener watchdog of one access point, run periodically while it is connected: a
 * device of the access point with a cyclic timeout interval (see {@link DirectCyclicTimeoutUpdate})
 * from which no message arrived within that interval is marked unreachable.
 */
public class CyclicListenerPeriodicTimerHandler implements Handler<Long> {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CyclicListenerPeriodicTimerHandler.class);

    private final ShareableHMIPAccessPoint accessPoint;

    /**
     * Only stores the access point, which is still being constructed when this is built. The
     * watchdog needs no Vert.x service of its own.
     */
    public CyclicListenerPeriodicTimerHandler(Vertx vertx, ShareableHMIPAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    @Override
    public void handle(Long timerId) {
        // Milliseconds, the unit of the cyclic timeout interval.
        long now = System.currentTimeMillis();
        for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
            long interval = device.getCyclicTimeoutInterval();
            // 0 means not watched. Only reachable devices are checked, so a silent device is
            // marked and logged once. Example: CYCLIC_INTERVAL 180 s gives 360000 ms, so more than
            // 360 s of silence marks it.
            if (interval > 0 && device.isReachable() && now - device.getLastMessageTimestamp() > interval) {
                device.setReachable(false);
                // Integer division: 361999 ms is logged as 361 s.
                logger.info("AP {}: device {} sent nothing for {} s, marked unreachable", accessPoint.getID(),
                        device.getID(), (now - device.getLastMessageTimestamp()) / 1000);
            }
        }
    }
}
