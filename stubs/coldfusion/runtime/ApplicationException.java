package coldfusion.runtime;

/**
 * Stand-in for the host's application-level exception. Subclasses may set {@code msg}, which then
 * becomes the message.
 */
public class ApplicationException extends RuntimeException {
    protected String msg;

    public ApplicationException() {
        super();
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        return msg != null ? msg : super.getMessage();
    }
}
