package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a verticle class whose deployed instance is registered with the platform MBean server,
 * its public getters of simple types appearing as read-only attributes
 * (see {@link de.eq3.cbcs.vertx.management.VertxManager}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JMXManaged {
}
