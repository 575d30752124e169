package utils;

public class TripleData extends KeyValuePair {

	public final Object valueThree;

	public TripleData(Object valueOne, Object valueTwo, Object valueThree) {
		super(valueOne, valueTwo);

		this.valueThree = valueThree;
	}

	/**
	 * Get value three
	 */
	public Object getValueThree() {
		return valueThree;
	}

	@Override
	public String toString() {
		return "TripleData [m_valOne=" + key + ", m_valTwo=" + value + ", m_valThree=" + valueThree + "]";
	}
}
