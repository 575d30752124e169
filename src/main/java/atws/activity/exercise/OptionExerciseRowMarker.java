/*
 * Final class that declares no members and no constructor.
 */
package atws.activity.exercise;

public final class OptionExerciseRowMarker {
}
