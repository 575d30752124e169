/*
 * An immutable selected filter plus two mutable one-shot event markers.
 */
package atws.activity.exercise

data class OptionExerciseFilterViewState(
    val selectedOptionFilter: OptionFilter,
    var applyOptionFilterEvent: OptionExerciseRowMarker?,
    var closeFilterBottomSheetEvent: OptionExerciseSectionMarker?
)
