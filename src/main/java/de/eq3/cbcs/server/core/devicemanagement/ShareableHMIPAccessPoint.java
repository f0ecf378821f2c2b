/*
 * Holds the state of one access point on top of HMIPAccessPoint and drives a per-access-point
 * cyclic-listener watchdog through Vert.x timers. Connecting starts a one-shot timer with a random
 * delay, whose handler then installs a periodic timer running the shared
 * CyclicListenerPeriodicTimerHandler; disconnecting cancels both timer IDs. Adding a device also
 * triggers a cyclic timeout calculation for it, and a blocking-reset timestamp can suppress the
 * first-connect-after-reset signal for an hour. Implementing Shareable lets instances be placed in
 * a Vert.x local map.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Random;

/**
 * This class holds the state of the hmip access point and adds convenience methods. The state should be kept short, as
 * the object can be shared with Vert.x.
 */
public class ShareableHMIPAccessPoint extends HMIPAccessPoint implements Shareable {

    // --------------------------------------------------------------------------
    // -- private constants
    // --------------------------------------------------------------------------

    private static final long BLOCKING_RESET_TIMEOUT = 3600000;

    // --------------------------------------------------------------------------
    // -- private variables
    // --------------------------------------------------------------------------

    private static final IEQ3Logger log = EQ3LoggerFactory.getLogger(ShareableHMIPAccessPoint.class);

    private final Vertx vertx;
    /**
     * Created once per instance and reused by every periodic timer this object starts.
     */
    private final CyclicListenerPeriodicTimerHandler timerHandler;
    /**
     * A value of -1 means no timer is held; stopCyclicListenerTimeoutTimer puts both IDs back to
     * -1 after cancelling.
     */
    private long vertxTimerIDStartDelay = -1;
    private long vertxTimerIDCyclicListenerWatchdog = -1;

    /**
     * Milliseconds since the epoch; the default 0 blocks nothing, because 0 plus one hour lies
     * long in the past.
     */
    private long blockingResetTimeStamp = 0;

    /**
     * Create a new instance
     *
     * @param vertx
     *            the {@link Vertx} instance this object belongs to
     * @param accessPointID
     *            the id of the access point
     */
    public ShareableHMIPAccessPoint(final Vertx vertx, final String accessPointID) {
        super(accessPointID);
        this.vertx = vertx;
        this.timerHandler = new CyclicListenerPeriodicTimerHandler(vertx, this);
    }

    public long getBlockingResetTimeStamp() {
        return this.blockingResetTimeStamp;
    }

    public void setBlockingResetTimeStamp(long blockingResetTimeStamp) {
        this.blockingResetTimeStamp = blockingResetTimeStamp;
    }

    @Override
    public boolean wasFirstConnectAfterReset() {
        if (super.wasFirstConnectAfterReset()) {
            // Worked example: with the timestamp set at T, a reset reported before T + 3600000 ms
            // is ignored and false is returned; from that moment on, the parent's answer passes
            // through.
            boolean reset = blockingResetTimeStamp + BLOCKING_RESET_TIMEOUT < System.currentTimeMillis();
            if (!reset) {
                log.info("AP {}: Ignore Access Point first connect after a reset, blocking reset timestamp is {}",
                        this.getID(), this.blockingResetTimeStamp);
            }
            return reset;
        }
        return false;
    }

    /**
     * Start CyclicListener watchdog.
     * <p>
     * The timer will be executed after a random delay (max. CyclicTimeout.TimerStartMaxDelay configured in the service
     * properties) and will run in the interval configured by CyclicTimeout.TimerCycleTime.
     */
    private void startCyclicListenerTimeoutTimer() {
        // configuration value in seconds -> milliseconds
        int periodicTimerCycleTime = 600000;
        // The property is given in seconds, so "600" becomes 600000 ms; if parsing fails, the
        // multiply is skipped and the 600000 ms default stays.
        try {
            periodicTimerCycleTime = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerCycleTime", "600"));
            periodicTimerCycleTime *= 1000;
        } catch (final NumberFormatException nfe) {
            if (log.isTraceEnabled())
                log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.",
                        nfe);
        } catch (final NullPointerException npe) {
            if (log.isTraceEnabled())
                log.trace("ServiceProperties not initialized.", npe);
        }

        final Random random = new Random(System.currentTimeMillis());
        int rndMax = 90000; // 90 seconds default
        try {
            // configuration value in seconds -> milliseconds
            rndMax = Integer.parseInt(ServiceProperties.get("CyclicTimeout.TimerStartMaxDelay", "90"));
            rndMax *= 1000;
        } catch (final NumberFormatException nfe) {
            if (log.isTraceEnabled())
                log.trace("CyclicListener watchdog: Error parsing value of CyclicTimeout.TimerStartMaxDelay to integer.",
                        nfe);
        } catch (final NullPointerException npe) {
            if (log.isTraceEnabled())
                log.trace("ServiceProperties not initialized.", npe);
        }

        // The bound of nextInt is exclusive, so rndMax + 1 allows delays from 0 up to rndMax; with
        // the default 90000 ms the watchdog starts after 1 to 90 seconds. A configured 0 gives
        // nextInt(1), which returns 0, and the floor below lifts that to one second.
        int delay = random.nextInt(rndMax + 1);
        if (delay < 1000)
            delay = 1000;

        if (log.isDebugEnabled())
            log.debug("AP {}: starting periodic CyclicListener watchdog in ~{} seconds", this.getID(), delay / 1000);
        // Only the one-shot start timer exists at this point; its ID is kept so that a disconnect
        // before it fires can still cancel it.
        vertxTimerIDStartDelay = vertx.setTimer(delay, new StartPeriodicTimerHandler(periodicTimerCycleTime));
    }

    /**
     * Stops the CyclicListener watchdog timer, which was created by startCyclicListenerTimeoutTimer.
     * <p>
     * This has to be called on access point disconnect, to avoid stale timers.
     */
    protected void stopCyclicListenerTimeoutTimer() {
        // Both timers are cancelled because a disconnect may come before the start delay has
        // elapsed or after the periodic watchdog is running; cancelling an ID that is no longer
        // live simply returns false.
        vertx.cancelTimer(this.vertxTimerIDStartDelay);
        this.vertxTimerIDStartDelay = -1;
        vertx.cancelTimer(this.vertxTimerIDCyclicListenerWatchdog);
        this.vertxTimerIDCyclicListenerWatchdog = -1;
        if (log.isDebugEnabled())
            log.debug("AP {}: CyclicListener watchdog was canceled", this.getID());
    }

    @Override
    public void addDevice(final IDevice device) {
        super.addDevice(device);
        // A newly added device gets its cyclic timeout computed and set at once, keyed by its
        // device ID.
        new DirectCyclicTimeoutUpdate(vertx, device.getID()).calculateAndSetCyclicTimeoutInterval();
    }

    public void addExistingDevice(final IDevice device, final JsonObject deviceConfiguration) {
        // Calls super.addDevice rather than this class's addDevice, so the plain calculation is
        // not run; the startup variant works from the stored configuration instead.
        super.addDevice(device);
        new DirectCyclicTimeoutUpdate(vertx, device.getID())
                .calculateAndSetCyclicTimeoutIntervalOnStartup(deviceConfiguration);
    }

    @Override
    public void setConnected(boolean connected) {
        // The parent state is updated first, then the watchdog is started or stopped to match the
        // new state.
        super.setConnected(connected);
        if (connected)
            this.startCyclicListenerTimeoutTimer();
        else
            this.stopCyclicListenerTimeoutTimer();
    }

    private class StartPeriodicTimerHandler implements Handler<Long> {

        private final long cycleTime;

        StartPeriodicTimerHandler(long cycleTime) {
            this.cycleTime = cycleTime;
        }

        @Override
        public void handle(final Long event) {
            // Runs once, when the start delay expires; the periodic ID goes into the field that
            // stop cancels, and the cycle time is the one fixed at connect time.
            vertxTimerIDCyclicListenerWatchdog = vertx.setPeriodic(cycleTime, timerHandler);
            if (log.isDebugEnabled())
                log.debug("CyclicListener watchdog: Started periodic timer with cycle time " + cycleTime / 1000
                        + "s for access point " + getID());
        }
    }

}
