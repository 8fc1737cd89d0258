package coldfusion.wddx;

import java.util.Base64;

/**
 * Stand-in for the host's Base64 encoder: standard alphabet, no line breaks.
 */
public class Base64Encoder {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
