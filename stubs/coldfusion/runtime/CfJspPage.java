package coldfusion.runtime;

/**
 * Stand-in for the host's page base class; the module uses only its nested exception.
 */
public class CfJspPage {

    /**
     * Thrown when a method name or argument count has no match on the target.
     */
    public static class UnsupportedBaseTypeException extends RuntimeException {

        public UnsupportedBaseTypeException(String methodName, Object target) {
            super("Method " + methodName + " with these arguments is not supported on "
                    + (target == null ? "null" : target.getClass().getName()));
        }
    }
}
