/*
 * A Vector whose toString joins the elements with a '|' after each one. It also adds copy
 * constructors and List-style overrides that route to the Vector element methods, and StringVector
 * builds on it.
 */
package utils;

import java.util.Vector;

public class PipeVector extends Vector {

	public PipeVector()
	{
		super();
	}

	public PipeVector(int size)
	{
		super(size);
	}

	public PipeVector(Object[] array)
	{
		// Capacity is set to the array length up front, then the elements are appended in order.
		super(array.length);
		for (int i = 0; i < array.length; i++)
			addElement(array[i]);
	}

	public PipeVector(PipeVector v)
	{
		super(v.size());
		addAll2(v);
	}


	public void addAll2(PipeVector v)
	{
		int sz = v.size();
		for (int i=0; i<sz; i++) {
			addElement(v.elementAt(i));
		}
	}

	public boolean add(Object val)
	{
		addElement(val);
		return true;
	}

	public void add(int i,Object val)
	{
		insertElementAt(val, i);
	}

	public int findIndex(Filter2 filter)
	{
		return CollectionUtils.findIndex(this, filter);
	}

	public Object get(int i)
	{
		return elementAt(i);
	}

	public boolean remove(Object val)
	{
		return removeElement(val);
	}


	public Object[] toArray()
	{
        Object[] array = new Object[size()] ;
        copyInto(array) ;
        return array ;
	}



	public Object[] toArray(Object[] initial)
	{
        // If the given array is too small, a new array of the same component type is sized to
        // size(). Otherwise the given array is filled, and any slots past size() keep their old
        // contents.
        if (initial.length < size())
            initial = (Object[]) java.lang.reflect.Array.newInstance(initial.getClass().getComponentType(), size()) ;
        copyInto(initial) ;
        return initial;
	}

	public synchronized String toString() {
    	// An empty vector gives an empty string. Otherwise every element is followed by '|', so
    	// elements a and b give "a|b|".
    	if (size() == 0) return "";
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < size(); i++) {
    		sb.append(elementAt(i)).append('|');
    	}
    	return sb.toString();
	}
}
