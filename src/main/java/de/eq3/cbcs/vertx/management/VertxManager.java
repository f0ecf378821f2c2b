package de.eq3.cbcs.vertx.management;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.JMXManaged;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Deploys verticles, staged by class name, on one Vert.x instance.
 * <ul>
 * <li>A class annotated with {@link WaitForCondition} is deployed once that condition is
 * fulfilled ({@link Condition}); the others are deployed one after the other in staging
 * order.</li>
 * <li>The instance of a class annotated with {@link JMXManaged} is registered with the platform
 * MBean server as {@code <package>:type=<simple class name>}, its public getters of simple types
 * being read-only attributes.</li>
 * </ul>
 */
public class VertxManager {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(VertxManager.class);

    private final Vertx vertx;
    /**
     * Guarded by its own monitor, since verticles may be staged while another thread runs
     * performDeployments.
     */
    private final List<Class<? extends Verticle>> stagedVerticles = new ArrayList<>();

    public VertxManager(Vertx vertx) {
        this.vertx = vertx;
    }

    public Vertx getVertxInstance() {
        return vertx;
    }

    /**
     * Stages a verticle class for the next {@link #performDeployments()}.
     *
     * @throws ClassNotFoundException if no such class exists
     * @throws IllegalArgumentException if the class is not a verticle
     */
    public void stageVerticle(String verticleClassName) throws ClassNotFoundException {
        // Class.forName also runs the class's static initialisers, before the verticle check
        // below.
        Class<?> verticleClass = Class.forName(verticleClassName);
        if (!Verticle.class.isAssignableFrom(verticleClass)) {
            throw new IllegalArgumentException(verticleClassName + " is not a verticle");
        }
        synchronized (stagedVerticles) {
            stagedVerticles.add(verticleClass.asSubclass(Verticle.class));
        }
    }

    /**
     * Deploys every staged verticle and blocks until all are deployed, or until the first one
     * fails. A verticle waiting for a condition that is never fulfilled keeps this call waiting.
     * Must not be called on a Vert.x thread, since conditions are usually fulfilled there.
     *
     * @throws VertxDeploymentException on the first deployment that fails, e.g. because the
     *             verticle's start() threw a FatalDeploymentException; the verticles still waiting
     *             for a condition are then not deployed any more
     */
    public void performDeployments() throws VertxDeploymentException {
        List<Class<? extends Verticle>> verticleClasses;
        synchronized (stagedVerticles) {
            // Copy and clear in one step: each staged class is deployed once, and classes staged
            // during the deployments wait for the next call.
            verticleClasses = new ArrayList<>(stagedVerticles);
            stagedVerticles.clear();
        }
        // completes normally when all are deployed, exceptionally on the first failure
        final CompletableFuture<Void> outcome = new CompletableFuture<>();
        List<CompletableFuture<String>> deployments = new ArrayList<>();

        for (final Class<? extends Verticle> verticleClass : verticleClasses) {
            final CompletableFuture<String> deployment = new CompletableFuture<>();
            // Only the first failure reaches outcome; later ones are ignored, since a future
            // completes only once.
            deployment.whenComplete((deploymentId, failure) -> {
                if (failure != null) {
                    outcome.completeExceptionally(failure);
                }
            });
            deployments.add(deployment);

            WaitForCondition condition = verticleClass.getAnnotation(WaitForCondition.class);
            if (condition == null) {
                deploy(verticleClass, deployment);
                // Verticles without a condition are deployed strictly one after the other. A
                // failure of an earlier conditioned verticle also ends this wait and aborts the
                // loop.
                await(CompletableFuture.anyOf(deployment, outcome));
            } else {
                logger.info("Deployment of {} waits for condition {}", verticleClass.getName(), condition.value());
                Condition.whenFulfilled(condition.value(), () -> {
                    // Once anything has failed, a verticle whose condition arrives later is not
                    // deployed. Its future then stays incomplete, which is harmless because
                    // outcome has already failed.
                    if (!outcome.isCompletedExceptionally()) {
                        deploy(verticleClass, deployment);
                    }
                });
            }
        }
        // With nothing staged, allOf is already complete, so the call returns at once. Outcome can
        // complete normally only here; during the loop it can only fail.
        CompletableFuture.allOf(deployments.toArray(new CompletableFuture<?>[0])).thenRun(() -> outcome.complete(null));
        await(outcome);
    }

    private void deploy(final Class<? extends Verticle> verticleClass, final CompletableFuture<String> deployment) {
        final Verticle verticle;
        try {
            // Needs a no-argument constructor; one that is missing, inaccessible or throwing
            // surfaces as a ReflectiveOperationException.
            verticle = verticleClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            deployment.completeExceptionally(new VertxDeploymentException("Cannot create verticle " + verticleClass.getName(), e));
            return;
        }
        logger.debug("Deploying {}", verticleClass.getName());
        vertx.deployVerticle(verticle, result -> {
            if (result.failed()) {
                logger.error("Deployment of " + verticleClass.getName() + " failed", result.cause());
                deployment.completeExceptionally(new VertxDeploymentException("Deployment of " + verticleClass.getName()
                        + " failed", result.cause()));
                return;
            }
            // Registered before the deployment completes, so the MBean exists once
            // performDeployments returns.
            registerMBean(verticle);
            logger.info("Deployed {}", verticleClass.getName());
            deployment.complete(result.result());
        });
    }

    private static void await(CompletableFuture<?> future) throws VertxDeploymentException {
        try {
            future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
            throw new VertxDeploymentException("Interrupted while waiting for deployments", e);
        } catch (ExecutionException e) {
            // Failures from deploy are rethrown as they are, keeping their message; any other
            // cause is wrapped.
            if (e.getCause() instanceof VertxDeploymentException) {
                throw (VertxDeploymentException) e.getCause();
            }
            throw new VertxDeploymentException("Deployment failed", e.getCause());
        }
    }

    /**
     * Registers the instance of a {@link JMXManaged} verticle with the platform MBean server, also
     * for verticles deployed elsewhere than here; any other verticle is left alone.
     */
    public static void registerMBean(Object verticle) {
        Class<?> verticleClass = verticle.getClass();
        if (!verticleClass.isAnnotationPresent(JMXManaged.class)) {
            return;
        }
        try {
            // E.g. AccessPointCommDevice in de.eq3.cbcs.lib.remotecommadapter gives
            // de.eq3.cbcs.lib.remotecommadapter:type=AccessPointCommDevice; all instances of one
            // class share this name.
            ObjectName name = new ObjectName(verticleClass.getPackage().getName() + ":type=" + verticleClass.getSimpleName());
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // a later deployment of the same class replaces the earlier instance
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(new GetterMBean(verticle), name);
            logger.debug("Registered MBean {}", name);
        } catch (JMException e) {
            // monitoring only: the verticle keeps running without it
            logger.warn("Cannot register " + verticleClass.getName() + " with JMX", e);
        }
    }

    /** Read-only MBean exposing the public getters of simple types of one object. */
    private static final class GetterMBean implements DynamicMBean {

        private final Object target;
        /**
         * Keyed by attribute name, in the order getMethods returned the getters.
         */
        private final Map<String, Method> getters = new LinkedHashMap<>();

        GetterMBean(Object target) {
            this.target = target;
            // getMethods also yields inherited public methods; getClass drops out because Class is
            // not a simple type.
            for (Method method : target.getClass().getMethods()) {
                Class<?> type = method.getReturnType();
                // Number covers wrappers such as Integer and Long. isPrimitive is also true for
                // void, hence the void check below.
                boolean simpleType = type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class
                        || type == Boolean.class;
                if (method.getName().startsWith("get") && method.getName().length() > 3 && method.getParameterCount() == 0
                        && simpleType && type != void.class) {
                    // The attribute name is the method name without "get":
                    // getRejectedBecauseOfUnknownSGTIN becomes RejectedBecauseOfUnknownSGTIN.
                    // Getters starting with "is" are not exposed.
                    getters.put(method.getName().substring(3), method);
                }
            }
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
            Method getter = getters.get(attribute);
            if (getter == null) {
                throw new AttributeNotFoundException(attribute);
            }
            try {
                // A getter that throws arrives as InvocationTargetException and is reported as
                // ReflectionException.
                return getter.invoke(target);
            } catch (ReflectiveOperationException e) {
                throw new ReflectionException(e);
            }
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            // Known attributes are rejected too, since none is writable.
            throw new AttributeNotFoundException(attribute.getName() + " is read-only");
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            AttributeList list = new AttributeList();
            for (String attribute : attributes) {
                try {
                    // All exceptions declared by getAttribute are JMExceptions.
                    list.add(new Attribute(attribute, getAttribute(attribute)));
                } catch (JMException e) {
                    // unknown or failing attributes are left out, as the DynamicMBean contract allows
                }
            }
            return list;
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            // every attribute is read-only: none is set
            return new AttributeList();
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
            // No operations are exposed.
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            List<MBeanAttributeInfo> attributes = new ArrayList<>();
            for (Map.Entry<String, Method> getter : getters.entrySet()) {
                // Readable, not writable, not an is-getter; the type name is e.g. int or
                // java.lang.Long.
                attributes.add(new MBeanAttributeInfo(getter.getKey(), getter.getValue().getReturnType().getName(),
                        getter.getKey(), true, false, false));
            }
            // The null arrays stand for no constructors, operations or notifications.
            return new MBeanInfo(target.getClass().getName(), "Verticle " + target.getClass().getSimpleName(),
                    attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);
        }
    }
}
