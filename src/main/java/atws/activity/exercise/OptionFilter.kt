/*
 * Defines the option filters and their persisted string ids. The available set and the default
 * both depend on whether authStore allows strategy grouping.
 */
package atws.activity.exercise

import control.Control

enum class OptionFilter(val id: String) {
    STRATEGY("strategy"),
    LONG_AND_SHORT("long_and_short"),
    UPCOMING_EXP_AND_DIV("upcoming_exp_and_div"),
    EXP_IN_DAYS("exp_in_days");

    companion object {
        fun getDefaultFilter(): OptionFilter {
            return if (Control.getInstance().authStore.strategyGroupingAllowed()) {
                STRATEGY
            } else {
                LONG_AND_SHORT
            }
        }

        /**
         * Returns the available filter whose id matches, otherwise the default. For example,
         * "strategy" without the grouping permission is not in the available list and yields
         * LONG_AND_SHORT.
         */
        fun findById(optionFilterId: String): OptionFilter {
            var defaultFilter = getDefaultFilter()
            getAvailableFilters().forEach {
                if (it.id == optionFilterId) {
                    defaultFilter = it
                }
            }

            return defaultFilter
        }

        /**
         * Order is STRATEGY when allowed, then the other three, so the list holds three or four
         * entries.
         */
        fun getAvailableFilters(): List<OptionFilter> {
            val availableFilters: MutableList<OptionFilter> = mutableListOf()
            if (Control.getInstance().authStore.strategyGroupingAllowed()) {
                availableFilters.add(STRATEGY)
            }

            availableFilters.add(LONG_AND_SHORT)
            availableFilters.add(UPCOMING_EXP_AND_DIV)
            availableFilters.add(EXP_IN_DAYS)
            return availableFilters
        }
    }
}
