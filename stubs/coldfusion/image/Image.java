package coldfusion.image;

/**
 * Stand-in for the host's image value: the image's bytes and the format it was read from.
 */
public class Image {
    private final byte[] bytes;
    private final String format;

    public Image(byte[] bytes, String format) {
        this.bytes = bytes;
        this.format = format;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getFormat() {
        return format;
    }
}
