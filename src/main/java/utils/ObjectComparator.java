package utils;

/**
 * This class is similar to java.util.Comparator but parameters are
 * of type Object instead of a specific type. Like java.util.Comparator
 * this is an interface for classes that compare two objects.
 *
 */
public interface ObjectComparator {
    /**
     * Compare two objects.
     * @param o1 First object
     * @param o2 Second object
     * @return result of comparing o1 with o2.
     */
    public int compare(Object o1, Object o2);
}
