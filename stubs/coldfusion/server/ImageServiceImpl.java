package coldfusion.server;

import coldfusion.image.Image;
import coldfusion.osgi.services.ImageService;

/**
 * Stand-in for the host's image service: it knows the image values and the format each was read from.
 */
public class ImageServiceImpl implements ImageService {

    @Override
    public boolean isImage(Object value) {
        return value instanceof Image;
    }

    @Override
    public String getSrcFormat(Object image) {
        return ((Image) image).getFormat();
    }
}
