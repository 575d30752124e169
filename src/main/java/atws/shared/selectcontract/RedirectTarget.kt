/*
 * Lists the screens a redirect can lead to, each giving an activity class, a localized title and,
 * for some, a list of intent extra key names. Activity classes are fetched through AppFacade and
 * titles through StringResources on every access, so the enum caches neither. The companion turns
 * a name or search text into a target, falling back to DEFAULT, and offers checks that accept
 * null.
 */
package atws.shared.selectcontract

import android.app.Activity
import app.contracts.SecurityType
import resources.StringResources
import app.nav.AppFacade
import app.resources.StringIds
import app.logging.StringUtils

enum class RedirectTarget {

    /**
     * DEFAULT leads to the same activity and title as CONTRACT_DETAILS but lists no extra keys; it
     * is what the lookups return when nothing matches.
     */
    DEFAULT {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.activities().contractDetailsActivity

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToContractDetails)
        }
    },

    CONTRACT_DETAILS {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.activities().contractDetailsActivity

        // Only this target and ORDER_EDIT override intentExtrasKeys; every other target gets null
        // from the base method.
        override fun intentExtrasKeys(): List<String>? = listOf("atws.contractdetails4.preSelectTabId")
        override fun title(): String {
            return StringResources.getString(StringIds.redirectToContractDetails)
        }
    },

    OPTIONS {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.optionActivities().optionsActivity()

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToOptions)
        }
    },

    OPTIONS_WIZARD {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.optionActivities().optionsWizardActivity()

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToOptionsWizard)
        }
    },

    BOOK_TRADER {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.activities().alraFenActivity

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToAlraFen)
        }
    },

    ORDER_EDIT {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.activities().orderEditActivity

        override fun intentExtrasKeys(): List<String>? =
            listOf("atws.act.order.oca_group_id", "atws.act.order.account.data")

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToOrderEdit)
        }
    },

    TAX_OPTIMIZER {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.activities().taxOptimizerWebActivity

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToTaxOptimizer)
        }
    },

    CALENDAR {
        override val redirectClass: Class<out Activity>
            get() = AppFacade.activities().calendarActivity

        override fun title(): String {
            return StringResources.getString(StringIds.redirectToCalendar)
        }
    };

    abstract val redirectClass: Class<out Activity>

    open fun intentExtrasKeys(): List<String>? = null

    abstract fun title(): String

    companion object {
        fun findByName(name: String?): RedirectTarget {
            // Matches the constant name ignoring case, so "order_edit" gives ORDER_EDIT, while
            // null or an unknown name gives DEFAULT.
            return values().firstOrNull { it.name.equals(name, true) } ?: DEFAULT
        }

        fun fromSearchText(searchText: String?): RedirectTarget {
            // The search for the option key is case-sensitive and may match anywhere in the text;
            // null or empty text gives DEFAULT, and because isNotEmpty runs first the non-null
            // assertion is never reached with null.
            return if (StringUtils.isNotEmpty(searchText) && searchText!!.contains(SecurityType.OPTION.key()))
                OPTIONS
            else
                DEFAULT
        }

        /**
         * A null target counts as default.
         */
        fun isDefault(redirectTarget: RedirectTarget?) = redirectTarget == null || redirectTarget == DEFAULT

        /** The target of the name (as findByName). */
        fun fromString(name: String?): RedirectTarget = findByName(name)

        /** No target was asked for (as isDefault). */
        fun isUndefined(redirectTarget: RedirectTarget?) = isDefault(redirectTarget)

        fun isOptions(redirectTarget: RedirectTarget?): Boolean {
            // Both option screens count, and null gives false.
            return redirectTarget == OPTIONS || redirectTarget == OPTIONS_WIZARD
        }
    }
}
