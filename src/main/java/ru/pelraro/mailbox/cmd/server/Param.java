/*
 * Read at run time by reflection in ServerCommandAdapter, which is why retention is RUNTIME and
 * the target is fields.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a command's params as a request parameter, named after the field unless a name
 * is given. A COLLECTION field (array or Collection) is sent as one parameter per element; null
 * values are left out.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    enum Type {
        SINGLE, COLLECTION
    }

    /**
     * GET puts the value in the URL query, POST puts it in the form body.
     */
    HttpMethod method() default HttpMethod.GET;

    String name() default "";

    Type type() default Type.SINGLE;
}
