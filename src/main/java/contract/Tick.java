/*
 * Maps the sign of a direction to UP, DOWN or NONE, each with a flag saying whether it is
 * decorated.
 */
package contract;

public enum Tick {

	UP(true), DOWN, NONE(false);

	static public Tick tickByDirection(int direction) {
		return direction == 0 ? NONE : (direction > 0 ? UP : DOWN);
	}

	private final boolean m_decorate;

	/**
	 * DOWN uses this no-argument constructor, so it decorates too; only NONE does not.
	 */
	Tick() {
		this(true);
	}

	Tick(boolean decorate) {
		m_decorate = decorate;
	}

	public boolean decorate() {
		return m_decorate;
	}

	public boolean up() {
		return this == UP;
	}

}
