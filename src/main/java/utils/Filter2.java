package utils;

public interface Filter2 {
	/**
	 * Tests if the given filterIn value matches the filter value
	 *
	 * @param valueIn	Value to filterIn
	 * @return 		boolean true if the filterIn value matches the filter.
	 */
	public boolean accept(Object valueIn);
}
