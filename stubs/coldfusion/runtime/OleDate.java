package coldfusion.runtime;

import java.util.Date;

/**
 * Stand-in for the host's script date (date part).
 */
public class OleDate extends Date {

    public OleDate(long millis) {
        super(millis);
    }
}
