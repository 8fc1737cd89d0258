package coldfusion.pdf;

/**
 * Stand-in for the host's PDF document value: the document's bytes.
 */
public class PDFDocWrapper {
    private final byte[] bytes;

    public PDFDocWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
