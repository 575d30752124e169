/*
 * Hosts one account-menu sub-screen, chosen by a code name passed in the intent extras.
 * createIntent and createArguments store the SubScreenType code name under a private key.
 * onCreateContent and createMainFragment each read that key back through findByCodeName, to pick
 * the title and the fragment. A missing or unknown code falls back to a placeholder screen with an
 * empty title that only logs an error.
 */
package atws.activity.navmenu.accountmenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.base.FragmentHostActivity
import atws.activity.navmenu.LinksNavMenuLogic
import atws.app.R
import atws.shared.activity.config.SettingsBuilder
import control.AppType
import resources.StringResources
import utils.CommonUtils2

class AccountMenuSubActivity : FragmentHostActivity() {

    override fun getSubscriptionName() = "AccountMenuSubActivity"

    override fun isSplitLayoutEnabled() = false

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)

        val intent = intent
        val subScreenCode = intent.getStringExtra(SUB_SCREEN_CALL_KEY)
        val subScreen = SubScreenType.findByCodeName(subScreenCode)
        // For Help and Feedback the title becomes just Help when isDeviceAllowed is false.
        title = subScreen.title(isDeviceAllowed)

        toolbar?.navigationView?.setOnClickListener {
            onBackPressed()
        }
    }

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_tws_settings

    override fun isThemeable(): Boolean = true

    override fun createMainFragment(): AccountMenuSubFragment {
        val intent = intent
        val subScreenCode = intent.getStringExtra(SUB_SCREEN_CALL_KEY)
        return SubScreenType.findByCodeName(subScreenCode).createFragment()
    }

    enum class SubScreenType(val codeName: String) {
        StatementsAndTax("StatementsAndTax") {
            override fun createFragment(): AccountMenuSubFragment {
                // The ATWS app gets the plain fragment; every other app type gets the variant that
                // filters out transaction history and tints rows.
                return if (AppType.currentApp() == AppType.ATWS) {
                    AccountMenuStatementsTaxFragment()
                } else {
                    AccountMenuGTStatementsTaxFragment()
                }
            }

            override fun title(isDeviceAllowed: Boolean): String {
                return StringResources.getString(R.string.STATEMENTS_AND_TAX)
            }
        },
        /**
         * The code name "HelpAndFeedback" differs in case from the constant name. Lookups compare
         * against codeName, so that string is what the intent extras must contain.
         */
        HelpAndFeedBack("HelpAndFeedback") {
            override fun createFragment() = AccountMenuHelpFeedbackFragment()

            override fun title(isDeviceAllowed: Boolean): String {
                return if (isDeviceAllowed) StringResources.getString(R.string.HELP_AND_FEEDBACK)
                else StringResources.getString(R.string.HELP)
            }
        },
        UnknownScreenType("Unknown") {
            // Fallback fragment with an empty link type: it adds no preferences and sets no
            // listeners, so the screen stays empty.
            override fun createFragment() = object : AccountMenuSubFragment() {
                override val layoutResId = R.layout.simple_setting_fragment
                override val linkType = ""

                override fun createMenuModel() = LinksNavMenuLogic()

                override fun addPreferences(prefList: ArrayList<SettingsBuilder.PrefHolder>) {
                    CommonUtils2.logError("Undefined sub screen for account menu")
                }

                override fun setupClickListeners() {
                }
            }

            override fun title(isDeviceAllowed: Boolean) = ""
        };

        abstract fun createFragment(): AccountMenuSubFragment

        abstract fun title(isDeviceAllowed: Boolean): String

        companion object {
            fun findByCodeName(codeName: String?): SubScreenType {
                if (codeName == null) return UnknownScreenType
                // Matching on codeName is exact and case-sensitive; for example, "helpandfeedback"
                // resolves to UnknownScreenType.
                return SubScreenType.entries.firstOrNull { it.codeName == codeName } ?: UnknownScreenType
            }
        }
    }

    companion object {
        private const val SUB_SCREEN_CALL_KEY = "SUB_SCREEN"

        fun createArguments(subScreenType: SubScreenType): Bundle {
            return Bundle().apply {
                putString(SUB_SCREEN_CALL_KEY, subScreenType.codeName)
            }
        }

        fun createIntent(content: Context, subScreenType: SubScreenType): Intent {
            return Intent(content, AccountMenuSubActivity::class.java).apply {
                putExtras(createArguments(subScreenType))
            }
        }
    }
}
