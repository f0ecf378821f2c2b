package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds back the deployment of a verticle class until the named condition is fulfilled
 * (see {@link de.eq3.cbcs.vertx.management.VertxManager}).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WaitForCondition {

    /** Name of the condition the verticle waits for. */
    String value();
}
