/*
 * Holds one static helper that joins strings.
 */
package lib.text.format.util;

/**
 * The app's string helpers.
 */
public class StringUtils {

    /**
     * Joins the parts in order with no separator. No parts gives "", and a null part appends
     * "null".
     */
    public static String concat(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
