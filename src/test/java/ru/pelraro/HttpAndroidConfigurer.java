/*
 * Robolectric configurer that keeps the default Android instrumentation and also leaves the
 * org.apache.http packages to the normal test class loader.
 */
package ru.pelraro;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Keeps httpclient/httpmime's org.apache.http classes out of Robolectric's Android class loader,
 * so that the old copies inside android-all do not shadow them.
 */
public class HttpAndroidConfigurer extends AndroidConfigurer {

    public HttpAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // The default setup is applied first, and the exclusion is added on top of it.
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
