package coldfusion.runtime;

import java.util.function.Function;

/**
 * Stand-in for the host's script function or closure: wraps a Java function of the positional
 * arguments.
 */
public class UDFMethod {
    private final Function<Object[], Object> body;

    public UDFMethod(Function<Object[], Object> body) {
        this.body = body;
    }

    public Object invoke(Object[] args) {
        return body.apply(args);
    }
}
