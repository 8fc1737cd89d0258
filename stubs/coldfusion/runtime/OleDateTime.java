package coldfusion.runtime;

import java.util.Date;

/**
 * Stand-in for the host's script date-time value.
 */
public class OleDateTime extends Date {

    public OleDateTime(long millis) {
        super(millis);
    }
}
