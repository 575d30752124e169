package atws.activity.base;

/**
 * Marks a fragment whose listeners stop while it is hidden: such a fragment counts as invisible when
 * hidden (see SharedBaseFragment).
 */
public interface ListenerList {
}
