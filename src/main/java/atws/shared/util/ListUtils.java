package atws.shared.util;

import java.util.List;

public abstract class ListUtils {

    /** Whether an option of a list of 'id' or 'id|flags' entries carries flags (utils.StringUtils.hasEntries). */
    public static boolean hasEntries(List list) {
        return list != null && utils.StringUtils.hasEntries(list);
    }

    /**
     * The id of the first non-empty option of a list of 'id' or 'id|flags' entries, null when none.
     */
    public static String firstValidPrefix(List<String> options) {
        if (options != null) {
            for (String option : options) {
                if (option != null && !option.isEmpty()) {
                    int sep = option.indexOf('|');
                    return sep >= 0 ? option.substring(0, sep) : option;
                }
            }
        }
        return null;
    }

    /**
     * Passes the three arguments, in order, as one array to i_2.a.
     */
    public static List listOf(Object a, Object b, Object c) {
        return androidx.camera.core.i_2.a(new Object[]{a, b, c});
    }
}
