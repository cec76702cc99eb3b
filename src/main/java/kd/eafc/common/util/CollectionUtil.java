package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts lists of ids that may arrive as numbers or numeric text (e.g. after a job's
 * parameters were serialised) into lists of Long.
 */
public class CollectionUtil {

    /**
     * Converts every element to a Long by its text; null elements are skipped.
     */
    public static List<Long> convertObjectArrayToObjectList(List<?> array) {
        List<Long> result = new ArrayList<>();
        if (array != null) {
            for (Object o : array) {
                if (o != null) {
                    result.add(o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString().trim()));
                }
            }
        }
        return result;
    }

    /**
     * Converts every element to a Long; null elements are skipped.
     */
    public static List<Long> convertToLongList(List<Object> list) {
        return convertObjectArrayToObjectList(list);
    }
}
