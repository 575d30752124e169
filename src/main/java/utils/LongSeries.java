/*
 * Contract for a series of Long values that can be limited in size, replaced as a whole, and
 * queried for its first, last and minimum values.
 */
package utils;

/**
 * Series of long values.
 */
public interface LongSeries {
	Long getFirst();

	void setLimit(int limit);

	Long getLast();

	void setAll(Long[] values);
	
	Long getMin();
	
	Long[] getAll();

	boolean hasValues();
}
