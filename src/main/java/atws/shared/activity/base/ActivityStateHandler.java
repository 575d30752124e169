package atws.shared.activity.base;

/**
 * What a fragment asks its activity for when it needs the activity's state (created, saving
 * instance state...): the state model of StateProvider.
 */
public interface ActivityStateHandler extends StateProvider {
}
