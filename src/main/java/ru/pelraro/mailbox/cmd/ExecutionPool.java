/*
 * Runtime annotation on command classes that names the worker pool they run on. Because it is
 * @Inherited, a subclass shares its parent's pool unless it declares its own.
 */
package ru.pelraro.mailbox.cmd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExecutionPool {
    public enum Pool {
        NETWORK,
        DATABASE,
        SYNC, ADVERTISING, SIMULTANEOUS_CMD
    }
    Pool pool();
}
