/*
 * Option wizard activity that answers the hooks of BaseOptionsWizardActivity, which drives the
 * wizard itself. It requests the LOW and CLOSE market data fields for the web app, turns a chosen
 * Record into an options intent built by the app preferences, and styles the title with the
 * secondary header text colour. The menu shows only when isDeviceAllowed is true. createIntent is
 * the entry point for other screens and packs the wizard parameters into intent extras.
 */
package atws.activity.optionwizard

import android.content.Context
import android.content.Intent
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade
import atws.app.R
import atws.impact.options.wizard.BaseOptionsWizardActivity
import atws.impact.options.wizard.BaseOptionsWizardActivity.TitleFormatter
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.options.OptionsUtils
import atws.shared.options.OptionsWizardParams
import atws.shared.ui.TwsToolbar
import control.Record

class TwsOptionWizardWebAppActivity : BaseOptionsWizardActivity(), ConfigMenuSupport {
    override fun createWebAppRequest(): FlagSet {
        return FlagSet(MarketDataField.LOW, MarketDataField.CLOSE)
    }

    override fun createIntentForRecord(record: Record): Intent {
        val preferences = AppFacade.getPreferences()
        val context = getContext()
        // The record is first converted to combo parameters in regular mode; the preferences
        // object then builds the intent from them.
        return preferences.createOptionsAltIntent(context, OptionsUtils.prepareComboParamsRegularMode(record, true))
    }

    override fun createTitleFormatter(): TitleFormatter {
        // The toolbar must already exist when the base class asks for the formatter, or the !!
        // throws.
        return ToolbarStyle(toolbar!!, getContext())
    }

    override fun shouldShowMenu(): Boolean {
        return isDeviceAllowed
    }

    override fun getSubscriptionName(): String {
        return "TwsOptionWizardWebAppActivity"
    }

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_option_wizard
    }

    class ToolbarStyle(toolbar: TwsToolbar, context: Context?) : TitleFormatter(toolbar, context) {
        override fun getTextColorAttr(): Int {
            return R.attr.secondary_text_header
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, params: OptionsWizardParams): Intent {
            val intent = Intent()
            intent.putExtra("atws.activity.conidExchange", params.conidex)
            intent.putExtra("atws.optionswizard.leg_sec_type", params.legSecType)
            intent.putExtra("atws.optionswizard.symbol", params.symbol)
            intent.setClass(context, TwsOptionWizardWebAppActivity::class.java)
            return intent
        }
    }
}
