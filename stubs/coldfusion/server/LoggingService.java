package coldfusion.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import coldfusion.log.Logger;

/**
 * Stand-in for the host's logging service: one logger per name.
 */
public class LoggingService {
    private final Map<String, Logger> loggers = new ConcurrentHashMap<>();

    public Logger getLogger(String name) {
        return loggers.computeIfAbsent(name, Logger::new);
    }
}
