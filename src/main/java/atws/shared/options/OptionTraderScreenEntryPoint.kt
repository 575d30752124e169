package atws.shared.options

import control.AppType
import control.Control
import control.EventContract as MarketDataHolder
import text.TextChecks
import utils.CommonUtils2
import utils.FeaturesHelper

/**
 * Represents different screen entry points for the Option Trading Screen.
 * Each entry point has specific visibility requirements.
 */
enum class OptionTraderScreenEntryPoint {

    /**
     * General entry point using the default visibility checks
     */
    GENERAL {
        override fun shouldShow(marketDataHolder: MarketDataHolder): Boolean {
            return isOptionEntryVisible(marketDataHolder)
        }
    },

    /**
     * Options button entry point
     */
    CD3_OPTIONS_BUTTON {
        override fun shouldShow(marketDataHolder: MarketDataHolder): Boolean {
            return isOptionEntryVisible(
                marketDataHolder = marketDataHolder,
                showButtonForServerConditionVersion = true
            )
        }
    },

    /**
     * Options tab entry point
     */
    CD4_OPTIONS_TAB {
        override fun shouldShow(marketDataHolder: MarketDataHolder): Boolean {
            return isOptionEntryVisible(
                marketDataHolder = marketDataHolder,
                showTabForServerConditionVersion = true
            )
        }
    },

    /**
     * Option wizard entry point
     */
    WIZARD {
        override fun shouldShow(marketDataHolder: MarketDataHolder): Boolean {
            return Control.getInstance().authStore().isOptionsWizardAllowed() && isOptionEntryVisible(marketDataHolder)
        }
    },

    /**
     * Protective Collar entry point — needs the feature, a pending holder and the wizard entry
     */
    PROTECTIVE_COLLAR {
        override fun shouldShow(marketDataHolder: MarketDataHolder): Boolean {
            // The checks short-circuit in order. A null isPending() counts as not pending. WIZARD
            // then adds the wizard permission and the general visibility checks.
            return FeaturesHelper.instance().protectiveCollarEnabled()
                && CommonUtils2.orDefault(marketDataHolder.isPending(), false)
                && WIZARD.shouldShow(marketDataHolder)
        }
    };

    abstract fun shouldShow(marketDataHolder: MarketDataHolder): Boolean

    /**
     * Common visibility checks for option trading screen entry points.
     * These checks are shared across multiple entry points to ensure consistent behavior.
     */
    companion object {

        /**
         * Checks the symbol of the holder's record and, outside Impact, the conidex of every leg.
         *
         * @param marketDataHolder Market data holder to check
         * @return True if the record is missing or has a symbol and (outside Impact) every leg has a conidex
         */
        fun hasNoSymbolOrLegSymbols(marketDataHolder: MarketDataHolder): Boolean {
            val record = marketDataHolder.record
            // Despite its name, this is true when the record is missing or its symbol is
            // non-empty.
            val noSymbol = record == null || TextChecks.isNotEmpty(record.symbol())
            return if (AppType.impact()) {
                noSymbol
            } else {
                // Outside Impact, every leg must have a non-empty conidex. An empty leg list
                // passes.
                noSymbol && marketDataHolder.legsList.all { TextChecks.isNotEmpty(it.conidex()) }
            }
        }

        /**
         * Determines if the option trading screen entry should be visible based on various conditions.
         *
         * @param marketDataHolder Source of market data
         * @param showApiLockedContract Flag to check the holder's record
         * @param showTabForServerConditionVersion Flag to check the holder itself
         * @param showButtonForServerConditionVersion Flag passed to the option trader availability check
         * @return True if the options entry should be visible
         */
        fun isOptionEntryVisible(
            marketDataHolder: MarketDataHolder,
            showApiLockedContract: Boolean = false,
            showTabForServerConditionVersion: Boolean = false,
            showButtonForServerConditionVersion: Boolean = false
        ): Boolean {
            // The server-condition flag only reaches this availability check, and this check runs
            // before any holder checks.
            if (!OptionsUtils.isOptionTraderAvailable(showButtonForServerConditionVersion)) {
                return false
            }

            // A halted holder always hides the entry. In Impact, an isActive() of exactly false
            // also hides it.
            if (marketDataHolder.isHalted()
                || (AppType.impact() && marketDataHolder.isActive() == false)
            ) {
                return false
            }

            // The tab flag is checked before showApiLockedContract, so when both are set the tab
            // check wins.
            return if (showTabForServerConditionVersion) {
                OptionsUtils.supportsOptions(marketDataHolder)
            } else if (showApiLockedContract) {
                val record = marketDataHolder.record
                record != null && OptionsUtils.recordSupportsOptions(record)
            } else {
                // If no options holder can be resolved, the entry is hidden.
                val target = OptionsUtils.resolveOptionsHolder(marketDataHolder)
                target != null && OptionsUtils.supportsOptions(target)
            }
        }
    }
}
