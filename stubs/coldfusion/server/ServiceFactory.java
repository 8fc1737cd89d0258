package coldfusion.server;

import coldfusion.osgi.services.ImageService;

/**
 * Stand-in for the host's registry of services.
 */
public class ServiceFactory {
    private static final LoggingService loggingService = new LoggingService();
    private static final NoSQLService noSQLService = new NoSQLService();
    private static final ImageService imageService = new ImageServiceImpl();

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
        return imageService;
    }

    public static ImageService getImageService(boolean create) {
        return imageService;
    }
}
