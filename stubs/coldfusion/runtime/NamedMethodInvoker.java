package coldfusion.runtime;

import java.util.Map;

/**
 * Stand-in for the host's invoker of one method with named arguments.
 */
@FunctionalInterface
public interface NamedMethodInvoker<T> {

    Object invoke(Object target, Map args) throws Throwable;
}
