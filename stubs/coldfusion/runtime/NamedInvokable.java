package coldfusion.runtime;

import java.util.Map;

import jakarta.servlet.jsp.PageContext;

/**
 * Stand-in for the host's interface of objects whose methods scripts call with named arguments.
 */
public interface NamedInvokable {

    Object invoke(String methodName, Map args, PageContext pc) throws Throwable;
}
