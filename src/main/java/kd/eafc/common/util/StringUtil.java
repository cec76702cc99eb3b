package kd.eafc.common.util;

import java.util.Collection;

/**
 * Null-safe string checks and joining.
 */
public class StringUtil {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when the value is not null and its text is not "".
     */
    public static boolean isNotEmpty(Object value) {
        return value != null && !value.toString().isEmpty();
    }

    /**
     * True for null, "" or whitespace only.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Opposite of {@link #isBlank(String)}.
     */
    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Joins the parts with the separator; null or empty gives "".
     */
    public static String join(Collection<String> parts, String separator) {
        return parts == null ? "" : String.join(separator, parts);
    }
}
