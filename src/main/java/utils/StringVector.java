/*
 * A PipeVector for strings that adds typed add and get helpers and conversion to String[].
 */
package utils;

public class StringVector extends PipeVector {

	public StringVector()
	{
		super();
	}

	public StringVector(int size)
	{
		super(size);
	}

	public StringVector(String[] array) {
		super(array);
	}
	
	public void addString(String string) {
		addElement(string);
	}
	
	public String getString(int i) {
		// Casts the element, so a non-String element added through the inherited methods throws
		// ClassCastException here.
		return (String) elementAt(i);
	}
	
	public String[] toStringArray() {
		int sz = size();
		String[] result = new String[sz];
		for (int i=0; i < sz; ++i) {
			result[i] = getString(i);
		}
		return result;
	}
}
