package coldfusion.runtime;

import java.util.HashMap;

/**
 * Stand-in for the host's table of named-argument invokers, keyed by exact method name.
 */
public class InvokeNamedMethodInvocationMap<T> extends HashMap<String, NamedMethodInvoker<T>> {
}
