/*
 * An event carrying a criteria screen result into the selector view state.
 */
package app.screener.criteria

class FiltersUpdatedEvent(
  val result: ScreenerCriteriaFragmentResult
)
