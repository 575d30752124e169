/*
 * Direction of a chart pan: NONE means no pan, and FORWARD and BACKWARD carry direction keys 1 and
 * -1. The static isPan treats null as no pan.
 */
package history;

public enum TimeSeriesPan {
  NONE(0),
  FORWARD(1),
  BACKWARD(-1);
  
  private final int m_directionKey;

  public boolean isPan()
  {
    return this != NONE;
  }

  public static boolean isPan(TimeSeriesPan pan)
  {
    return pan != null && pan.isPan();
  }
  
  private TimeSeriesPan(int directionKey)
  {
    m_directionKey = directionKey;
  }

  public int directionKey()
  {
    return m_directionKey;
  }

	public boolean isBackward()
	{
		return this == BACKWARD;
	}
}
