package utils;

import java.util.List;

public abstract class CollectionsUtil {
    /**
     * The numbers of the list in order; a null element reads 0.
     */
    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list == null ? 0 : list.size()];
        for (int i = 0; i < result.length; i++) {
            Integer value = list.get(i);
            result[i] = value != null ? value : 0;
        }
        return result;
    }
}
