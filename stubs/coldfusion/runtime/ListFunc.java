package coldfusion.runtime;

/**
 * Stand-in for the host's list functions.
 */
public class ListFunc {

    /**
     * Returns the 1-based position of the first list element that contains {@code substring},
     * ignoring case, or 0. With {@code includeEmpty} false, empty elements are not counted.
     */
    public static int ListContainsNoCase(String list, String substring, String delimiters, boolean includeEmpty) {
        if (list == null || substring == null) {
            return 0;
        }
        String needle = substring.toLowerCase();
        int position = 0;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            if (i == list.length() || delimiters.indexOf(list.charAt(i)) >= 0) {
                String element = list.substring(start, i);
                start = i + 1;
                if (element.isEmpty() && !includeEmpty) {
                    continue;
                }
                position++;
                if (element.toLowerCase().contains(needle)) {
                    return position;
                }
            }
        }
        return 0;
    }
}
