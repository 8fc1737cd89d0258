package coldfusion.runtime;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's tracker of running applications. No application is running in the
 * stand-in, so the enumeration is empty unless one is added.
 */
public class ApplicationScopeTracker {
    private static final Map<String, ApplicationScope> scopes = new ConcurrentHashMap<>();

    public static Enumeration getApplicationKeys() {
        return Collections.enumeration(scopes.keySet());
    }

    public static ApplicationScope getApplicationScope(String name) {
        return scopes.get(name);
    }
}
