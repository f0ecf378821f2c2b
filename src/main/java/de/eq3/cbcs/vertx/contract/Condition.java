package de.eq3.cbcs.vertx.contract;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named deployment conditions, shared by the whole JVM. A verticle method annotated with
 * {@link EnsuresCondition} calls {@link #fulfilled(Object)}; verticle classes annotated with
 * {@link WaitForCondition} are deployed once their condition is fulfilled. A condition stays
 * fulfilled once it is.
 */
public final class Condition {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(Condition.class);

    /**
     * Its own lock also guards waitingActions. A name is either in this set or may have waiting
     * actions, never both.
     */
    private static final Set<String> fulfilledConditions = new HashSet<>();
    private static final Map<String, List<Runnable>> waitingActions = new HashMap<>();

    private Condition() {
    }

    /**
     * Marks the condition named by the {@link EnsuresCondition} of the calling method as
     * fulfilled. The calling method is looked up on the call stack: the nearest caller that is a
     * method of the verticle's class (or a superclass) and carries {@link EnsuresCondition}.
     *
     * @param verticle the verticle whose method calls this, usually {@code this}
     * @throws IllegalStateException if no such method is on the call stack
     */
    public static void fulfilled(Object verticle) {
        // The trace is taken here, so its first frame is this method and the callers follow,
        // nearest first.
        String condition = findEnsuredCondition(verticle.getClass(), new Throwable().getStackTrace());
        if (condition == null) {
            throw new IllegalStateException("Condition.fulfilled called outside a method annotated with @EnsuresCondition of "
                    + verticle.getClass().getName());
        }
        List<Runnable> actions;
        synchronized (fulfilledConditions) {
            if (!fulfilledConditions.add(condition)) {
                logger.debug("Condition {} fulfilled again by {}", condition, verticle.getClass().getName());
                return;
            }
            // Removed under the same lock as the add, so every waiting action runs once and none
            // can be queued after this point.
            actions = waitingActions.remove(condition);
        }
        logger.info("Condition {} fulfilled by {}", condition, verticle.getClass().getName());
        // Run after the lock is released, so a slow action does not hold up other threads. If an
        // action throws, the rest are not run and are not kept.
        if (actions != null) {
            for (Runnable action : actions) {
                action.run();
            }
        }
    }

    /**
     * Runs the action once the condition is fulfilled: at once on the calling thread if it already
     * is, else on the thread that fulfils it.
     */
    public static void whenFulfilled(String condition, Runnable action) {
        synchronized (fulfilledConditions) {
            // The check and the queueing happen under one lock. Otherwise an action could be
            // queued just after the condition was fulfilled and then never run.
            if (!fulfilledConditions.contains(condition)) {
                List<Runnable> actions = waitingActions.get(condition);
                if (actions == null) {
                    actions = new ArrayList<>();
                    waitingActions.put(condition, actions);
                }
                actions.add(action);
                return;
            }
        }
        action.run();
    }

    private static String findEnsuredCondition(Class<?> verticleClass, StackTraceElement[] stack) {
        // stack[0] is fulfilled() itself
        for (int i = 1; i < stack.length; i++) {
            for (Class<?> c = verticleClass; c != null; c = c.getSuperclass()) {
                // A method declared in a superclass appears under the superclass's name in the
                // trace, hence the walk up the hierarchy.
                if (!c.getName().equals(stack[i].getClassName())) {
                    continue;
                }
                for (Method method : c.getDeclaredMethods()) {
                    EnsuresCondition ensures = method.getAnnotation(EnsuresCondition.class);
                    // Matched by name only: any annotated declared method of that name counts,
                    // whatever its parameters.
                    if (ensures != null && method.getName().equals(stack[i].getMethodName())) {
                        return ensures.value();
                    }
                }
            }
        }
        return null;
    }
}
