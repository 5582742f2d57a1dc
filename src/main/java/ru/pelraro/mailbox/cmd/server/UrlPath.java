/*
 * Gives a command class its endpoint as separate path segments, for example {"api", "v1",
 * "folders", "edit"} on UpdateFolder; it can be placed only on types.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(value = {ElementType.TYPE})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface UrlPath {
    // Path segments of the command's endpoint. The annotation is inherited by subclasses and
    // readable at runtime.
    public String[] pathSegments();
}
