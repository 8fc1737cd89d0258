package coldfusion.runtime.util;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.UDFMethod;

/**
 * Stand-in for the host's helpers that call script functions from Java.
 */
public class UDFUtil {

    /** There is no running page in the stand-in. */
    public static CFPage getCurrentPage() {
        return null;
    }

    public static Object applyFunction(UDFMethod f, Object[] args, CFPage page) {
        return f.invoke(args.clone());
    }
}
