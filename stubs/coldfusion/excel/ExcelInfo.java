package coldfusion.excel;

/**
 * Stand-in for the host's spreadsheet value: the spreadsheet file's bytes.
 */
public class ExcelInfo {
    private final byte[] bytes;

    public ExcelInfo(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
