package coldfusion.util;

/**
 * Stand-in for the host's stored-password helper. The stand-in keeps passwords in plain text,
 * so decryption returns its input.
 */
public class PasswordUtils {
    private static final PasswordUtils instance = new PasswordUtils();

    public static PasswordUtils getInstance() {
        return instance;
    }

    public String getSeedValue() {
        return "";
    }

    public static String decryptPassword(String encrypted, String seed) {
        return encrypted;
    }
}
