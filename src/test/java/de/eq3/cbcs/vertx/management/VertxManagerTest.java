/*
 * Checks two behaviours of VertxManager, each on a fresh Vert.x. A verticle annotated to wait for
 * a condition is deployed only after another verticle's @EnsuresCondition method reports the
 * condition fulfilled, even when the waiting verticle is staged first. A FatalDeploymentException
 * thrown in start makes performDeployments throw VertxDeploymentException with it as the cause.
 * The nested verticles record their steps in a static list that setUp clears.
 */
package de.eq3.cbcs.vertx.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.eq3.cbcs.util.core.FatalDeploymentException;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Deployment order by condition and the failure of a deployment in {@link VertxManager}.
 */
public class VertxManagerTest {

    /** Condition name used by these tests only: conditions are shared by the whole JVM. */
    private static final String CONDITION = "vertx.manager.test.x";

    /**
     * Static because the verticles are created from their class names and hold no reference to the
     * test; copy-on-write because event-loop threads append while the test thread reads.
     */
    private static final List<String> events = new CopyOnWriteArrayList<>();

    private Vertx vertx;

    /** Waits for the condition; records its start. */
    @WaitForCondition(CONDITION)
    public static class WaitingVerticle extends AbstractVerticle {
        @Override
        public void start() {
            events.add("waiting started");
        }
    }

    /** Fulfils the condition a little after its start, from a method that ensures it. */
    public static class EnsuringVerticle extends AbstractVerticle {
        @Override
        public void start() {
            events.add("ensuring started");
            // Fulfils the condition 100 ms after this start returns, so the waiting verticle must
            // really be held back rather than deployed in staging order.
            vertx.setTimer(100, id -> open());
        }

        @EnsuresCondition(CONDITION)
        public void open() {
            events.add("condition fulfilled");
            // Reports fulfilment with the instance whose method carries @EnsuresCondition.
            Condition.fulfilled(this);
        }
    }

    /** Fails its deployment. */
    public static class FailingVerticle extends AbstractVerticle {
        @Override
        public void start() {
            throw new FatalDeploymentException("start failed");
        }
    }

    @Before
    public void setUp() {
        events.clear();
        vertx = Vertx.vertx();
    }

    @After
    public void tearDown() {
        // The close is not waited for.
        vertx.close();
    }

    @Test(timeout = 10000)
    public void waitingVerticleIsDeployedOnlyAfterTheConditionIsFulfilled() throws Exception {
        VertxManager manager = new VertxManager(vertx);
        // staged first, deployed last
        manager.stageVerticle(WaitingVerticle.class.getName());
        manager.stageVerticle(EnsuringVerticle.class.getName());

        manager.performDeployments();

        // performDeployments has already returned, so the waiting verticle's start must have run
        // by then, and after the condition was fulfilled.
        assertEquals(Arrays.asList("ensuring started", "condition fulfilled", "waiting started"), events);
        // Both staged verticles are deployed, and only those two.
        assertEquals(2, vertx.deploymentIDs().size());
    }

    @Test(timeout = 10000)
    public void fatalDeploymentExceptionInStartFailsTheDeployments() throws Exception {
        VertxManager manager = new VertxManager(vertx);
        manager.stageVerticle(FailingVerticle.class.getName());

        try {
            manager.performDeployments();
            fail("VertxDeploymentException expected");
        } catch (VertxDeploymentException e) {
            assertTrue(e.getCause() instanceof FatalDeploymentException);
        }
    }
}
