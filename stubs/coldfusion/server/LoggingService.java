package coldfusion.server;

import coldfusion.log.Logger;

/**
 * Stand-in for the host's logging service. Its loggers write nothing, so one serves every name.
 */
public class LoggingService {
    private final Logger logger = new Logger();

    public Logger getLogger(String name) {
        return logger;
    }
}
