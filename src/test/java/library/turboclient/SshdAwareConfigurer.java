package library.turboclient;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Keeps the test SFTP server (MINA sshd) out of Robolectric's sandbox class loader, where its
 * file system provider breaks Robolectric's start on a clean machine.
 */
public class SshdAwareConfigurer extends AndroidConfigurer {

    public SshdAwareConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // Robolectric's default Android setup is kept, and only the exclusion is added.
        super.configure(builder, interceptors);
        // This is a prefix match, so every class under org.apache.sshd loads outside the sandbox
        // loader.
        builder.doNotAcquirePackage("org.apache.sshd.");
    }
}
