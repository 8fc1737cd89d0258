package coldfusion.server;

import coldfusion.osgi.services.ImageService;

/**
 * Stand-in for the host's registry of services. There is no image service.
 */
public class ServiceFactory {
    private static final LoggingService loggingService = new LoggingService();
    private static final NoSQLService noSQLService = new NoSQLService();

    public static LoggingService getLoggingService() {
        return loggingService;
    }

    public static NoSQLService getNoSQLService() {
        return noSQLService;
    }

    public static NoSQLService getNoSQLService(boolean create) {
        return noSQLService;
    }

    public static ImageService getImageService() {
        return null;
    }

    public static ImageService getImageService(boolean create) {
        return null;
    }
}
