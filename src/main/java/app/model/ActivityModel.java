package app.model;

/**
 * The model that an ActivityController keeps for the activity it drives.
 */
public interface ActivityModel {
}
