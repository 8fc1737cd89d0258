package coldfusion.nosql.mongo;

import java.util.regex.Pattern;

import org.bson.types.ObjectId;

/**
 * Utility for handling MongoDB ObjectId creation and validation.
 */
public final class ObjectIdHandler {

    // hex string pattern for ObjectId
    public static final String OBJECT_ID_HEX_PATTERN_STRING = "[0-9a-fA-F]{24}";

    private static final Pattern OBJECT_ID_HEX_PATTERN = Pattern.compile(OBJECT_ID_HEX_PATTERN_STRING);
    /**
     * Must stay equal to the {24} count in the pattern; 24 hex characters encode the 12-byte
     * ObjectId.
     */
    public static final int OBJECT_ID_HEX_LENGTH = 24;

    // Private constructor to prevent instantiation
    private ObjectIdHandler() {
        // Prevent instantiation
    }

    /**
     * Safely validates if a string is a valid ObjectId hex string.
     *
     * @param hexString The string to validate
     * @return true if the string is a valid ObjectId hex string, false otherwise
     */
    public static boolean isValidObjectIdHexSafe(String hexString) {
        // The length test rejects null and wrong sizes before the regex runs, so null never
        // reaches the matcher.
        if (hexString == null || hexString.length() != OBJECT_ID_HEX_LENGTH) {
            return false;
        }
        return OBJECT_ID_HEX_PATTERN.matcher(hexString).matches();
    }

    /**
     * Creates an ObjectId from a hex string after validation.
     *
     * @param hexString The hex string to create ObjectId from
     * @return ObjectId instance
     * @throws IllegalArgumentException if the hex string is invalid
     */
    public static ObjectId createObjectIdFromHex(String hexString) {
        if (!isValidObjectIdHexSafe(hexString)) {
            throw new IllegalArgumentException("Invalid ObjectId hex string provided: " + hexString);
        }
        // Reached only with 24 hex characters, so bad input gets this method's message, not the
        // constructor's.
        return new ObjectId(hexString);
    }
}
