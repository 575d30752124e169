/*
 * Holds a study point's long value and error text; getValue returns a new StudyPoint with both
 * fields, and getValue5 returns the long.
 */
package history;

import utils.ValueProvider;

public class StudyPoint implements ValueProvider<StudyPoint>
{
	private final long v;
	private String err;

	public StudyPoint(long l, String err)
	{
		this.v = l;
		this.err = err;
	}

	@Override
	public StudyPoint getValue()
	{
		return new StudyPoint(this.v, this.err);
	}

	public long getValue5()
	{
		return this.v;
	}

	@Override
	public String toString() {
		return "StudyPoint [v=" + v +  ", err=" + err + "]";
	}
}
