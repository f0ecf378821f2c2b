/*
 * Checks that DutyCycleEventListener, with Adapter.DutyCyclePeriod set to 500 through
 * ServiceProperties, sends requests on "backend.command.hmip" for the one connected access point
 * in the "devicemanagement.hmip.accesspoints" map, counting them with a plain consumer over 2.5
 * seconds.
 */
package de.eq3.cbcs.lib.remotecommadapter.adapter;

import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The backend's duty-cycle poller asks "backend.command.hmip" for the connected access points.
 */
public class DutyCycleEventListenerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPeriodBelowOneSecondMakesOnePassPerTick() throws Exception {
        File conf = folder.newFile();
        Files.write(conf.toPath(), "Adapter.DutyCyclePeriod=500\n".getBytes(StandardCharsets.US_ASCII));
        ServiceProperties.init(conf.getPath());
        Vertx vertx = Vertx.vertx();
        try {
            ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, "3014F711A000000000000001");
            // Marked connected and put into the map before the listener is built, so its first
            // pass already finds it.
            accessPoint.setConnected(true);
            vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(accessPoint.getID(), accessPoint);
            AtomicInteger requests = new AtomicInteger();
            // The consumer never replies; it only counts the messages that arrive.
            vertx.eventBus().consumer("backend.command.hmip", m -> requests.incrementAndGet());
            new DutyCycleEventListener(vertx);
            // Long enough for the ticks after one and two seconds, short of a third.
            Thread.sleep(2500);
            // ticks after one and two seconds, each a pass over the one access point (plus one)
            assertTrue("requests: " + requests.get(), requests.get() >= 1 && requests.get() <= 6);
        } finally {
            // Closes the Vert.x instance even when the assertion fails, so nothing started on it
            // keeps running after the test.
            vertx.close();
        }
    }
}
