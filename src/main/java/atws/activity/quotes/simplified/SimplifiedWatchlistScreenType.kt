/*
 * Models the simplified watchlist's per-app behaviour as an enum whose open methods hold the ATWS
 * defaults, with GLOBAL_TRADER overriding most of them. Callers ask for a flag instead of checking
 * the app type themselves. Two answers, swap support and Global Trader tab support, are read from
 * AllowedFeatures on every call rather than being fixed.
 */
package atws.activity.quotes.simplified

import control.AllowedFeatures
import control.AppType

enum class SimplifiedWatchlistScreenType(val id: String) {

    ATWS("ATWS"),
    /**
     * Overrides every open method except allowSwapEntryPoint. It flips the fixed boolean defaults
     * and supplies its own swipe intro id.
     */
    GLOBAL_TRADER("GLOBAL_TRADER") {
        override fun needsEditIconInToolbar(): Boolean = true

        override fun needsAddInstrumentFooterButton(): Boolean = true

        override fun allowCreateAlertEntryPoint(): Boolean = false

        override fun allowFullScreenChartEntryPoint(): Boolean = false

        override fun allowFeedback(): Boolean = false

        override fun allowOptionChainEntryPoint(): Boolean = false

        override fun allowImpactOptionsEntryPoint(): Boolean = true

        override fun allowThreeDotMenu(): Boolean = false

        override fun allowGlobalSearch(): Boolean = false

        // This is the only tab answer that can change at runtime. When it is false, the fragment
        // hides the tab container, skips the import dialog and uses the singular title.
        override fun supportsMultipleWatchlistTabs(): Boolean = AllowedFeatures.isGlobalTraderSettingEnabled()

        override fun tryOpenManageWatchlistWebappWithPlusIcon(): Boolean = false

        override fun showActionsToolbar(): Boolean = false

        override fun needsBrandLabelFooter(): Boolean = true

        override fun swipeIntroDescriptorId(): String = "SIMPLIFIED_WATCHLIST_SWIPE_GT"

        override fun showHeaderForSparklineChart(): Boolean = true
    };

    open fun needsEditIconInToolbar(): Boolean = false

    open fun needsAddInstrumentFooterButton(): Boolean = false

    open fun allowCreateAlertEntryPoint(): Boolean = true

    open fun allowFullScreenChartEntryPoint(): Boolean = true

    open fun allowFeedback(): Boolean = true

    open fun allowOptionChainEntryPoint(): Boolean = true

    /**
     * Both types share this method, so swap availability depends only on AllowedFeatures at the
     * moment it is asked.
     */
    open fun allowSwapEntryPoint(): Boolean = AllowedFeatures.isSwapSupported()

    open fun allowImpactOptionsEntryPoint(): Boolean = false

    open fun allowThreeDotMenu(): Boolean = true

    open fun allowGlobalSearch(): Boolean = true

    open fun supportsMultipleWatchlistTabs(): Boolean = true

    open fun tryOpenManageWatchlistWebappWithPlusIcon(): Boolean = true

    open fun showActionsToolbar(): Boolean = true

    open fun needsBrandLabelFooter(): Boolean = false

    open fun swipeIntroDescriptorId(): String = "SIMPLIFIED_WATCHLIST_SWIPE"

    open fun showHeaderForSparklineChart(): Boolean = false

    companion object {
        /**
         * Maps the running app to its type; any other app throws IllegalArgumentException, so
         * callers such as the fragment's field initializer fail on unsupported builds.
         */
        fun fromCurrentApp(): SimplifiedWatchlistScreenType {
            return when (AppType.currentApp()) {
                AppType.ATWS -> ATWS

                AppType.GLOBAL_TRADER -> GLOBAL_TRADER

                else -> {
                    throw IllegalArgumentException("Simplified watchlist is not supported on this build")
                }
            }
        }
    }
}
