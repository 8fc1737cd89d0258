package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the host's marker for classes with generated invoke tables.
 */
@Target(ElementType.TYPE)
public @interface GenerateCFInvoke {
}
