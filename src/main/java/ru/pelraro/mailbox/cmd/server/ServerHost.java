/*
 * Read by ServerCommandBase's constructor to build a PreferenceHostProvider; an explicit
 * HostProvider passed to that constructor takes precedence.
 */
package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The host a command is sent to: the PreferenceHostProvider key and its resource defaults. A
 * command without it goes to the mail API ("new_mail_api").
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerHost {
    String key();

    /**
     * Ints of the same kind as the R.string ids used for the mail API default.
     */
    int defaultScheme();

    int defaultHost();
}
