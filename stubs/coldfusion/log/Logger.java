package coldfusion.log;

/**
 * Stand-in for the host's logger. Writes nothing; the module only logs progress and errors.
 */
public class Logger {

    public void info(String message) {
    }

    public void error(String message, Throwable t) {
    }
}
