/*
 * A triple of values built on KeyValuePair, with the first two held in its key and value fields
 * and the third in valueThree.
 */
package utils;

public class TripleData<A, B, C> extends KeyValuePair<A, B> {

	public final C valueThree;

	public TripleData(A valueOne, B valueTwo, C valueThree) {
		super(valueOne, valueTwo);

		this.valueThree = valueThree;
	}

	public A getValueOne() {
		return key;
	}

	public B getValueTwo() {
		return value;
	}

	/**
	 * Get value three
	 */
	public C getValueThree() {
		return valueThree;
	}

	/**
	 * Returns the same field as getValueThree.
	 */
	public C getThird() {
		return valueThree;
	}

	@Override
	public String toString() {
		// The labels refer to the values by m_val names rather than by the key and value fields.
		return "TripleData [m_valOne=" + key + ", m_valTwo=" + value + ", m_valThree=" + valueThree + "]";
	}
}
