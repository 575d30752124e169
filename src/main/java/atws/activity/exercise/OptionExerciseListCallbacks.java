/*
 * Abstract class with no members; the expander's constructor accepts one as its callbacks
 * argument.
 */
package atws.activity.exercise;

public abstract class OptionExerciseListCallbacks {
}
