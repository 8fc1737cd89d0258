package coldfusion.runtime.xml;

/**
 * Stand-in for the host's XML serialisation failure.
 */
public class SerializationException extends Exception {

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
