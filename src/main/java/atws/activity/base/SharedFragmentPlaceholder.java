package atws.activity.base;

/**
 * Abstract class with no members, so it holds no state or behavior.
 */
public abstract class SharedFragmentPlaceholder {
}
