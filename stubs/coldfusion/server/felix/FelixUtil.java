package coldfusion.server.felix;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Stand-in for the host's OSGi helper: publishes and withdraws a bundle's service.
 */
public class FelixUtil {

    public static ServiceRegistration startBundle(BundleContext ctx, String name, String serviceClass, Object service,
            Dictionary props) {
        return ctx.registerService(serviceClass, service, props);
    }

    public static void stopBundle(String name, BundleContext ctx, ServiceRegistration registration) {
        if (registration == null) {
            return;
        }
        try {
            registration.unregister();
        } catch (IllegalStateException e) {
            // already unregistered
        }
    }
}
