/*
 * Remembers tooltips by type, but only for types that report hideOnConfigurationChange. This lets
 * canShow refuse a second tooltip of a type already held. dismissAll hides the remembered tooltips
 * quietly before clearing them. forgetAll just drops them without hiding.
 */
package atws.shared.ui.tooltip

class TooltipManager {

    private val tooltips = mutableMapOf<TooltipType, Tooltip>()

    fun dismissAll() {
        tooltips.values.forEach {
            it.dismissQuietly()
        }
        tooltips.clear()
    }

    fun forgetAll() {
        tooltips.clear()
    }

    fun addIfRetained(type: TooltipType?, tooltip: Tooltip) {
        if (type?.hideOnConfigurationChange() == true) {
            tooltips[type] = tooltip
        }
    }

    /**
     * A null type can always be shown. Otherwise the type is refused if a tooltip of that type is
     * held or if its shouldBeShown returns false.
     */
    fun canShow(type: TooltipType?): Boolean {
        return  when {
            type == null -> true
            tooltips[type] != null -> false
            !type.shouldBeShown() -> false
            else -> true
        }
    }
}
