package coldfusion.osgi.services;

/**
 * Stand-in for the host's image service.
 */
public interface ImageService {

    boolean isImage(Object value);

    String getSrcFormat(Object image);
}
