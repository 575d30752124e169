/*
 * Concrete options wizard screen. It debounces repeated intents, uses its own header layout and
 * colors the title's option name with the impact_fg_light theme attribute. When a record is
 * opened, it builds an options detail intent in regular mode from that record.
 */
package atws.impact.options.wizard

import android.content.Context
import android.content.Intent
import atws.app.R
import atws.shared.options.OptionsUtils
import atws.shared.ui.TwsToolbar
import control.Record
import app.impact.icons.FlagSet
import app.impact.icons.MarketDataField
import app.nav.AppFacade

class ImpactOptionsWizardWebAppActivity : BaseOptionsWizardActivity() {

    override fun shouldDebounceIntents() = true

    override fun getLogTag(): String = "ImpactOptionsWizardWebAppActivity"

    override fun getHeaderLayoutRes() = R.layout.window_title_impact_option_wizard

    override fun createIntentForRecord(record: Record): Intent {
        return AppFacade.getPreferences().createOptionsDetailIntent(context, OptionsUtils.prepareParamsRegularMode(record, false))
    }

    override fun createWebAppRequest() = FlagSet(MarketDataField.tag14)

    /**
     * Needs the toolbar to exist when onCreateContent calls this; a null toolbar throws.
     */
    override fun createTitleFormatter(): BaseOptionsWizardActivity.TitleFormatter = ImpactTitleFormatter(toolbar!!, context)

    class ImpactTitleFormatter(twsToolbar: TwsToolbar, ctx: Context?) : BaseOptionsWizardActivity.TitleFormatter(twsToolbar, ctx) {

        override fun getTextColorAttr() = R.attr.impact_fg_light
    }

    companion object {

        @JvmStatic
        fun newIntent(ctx: Context, conidExchange: String?): Intent {
            val intent = Intent()
            // Stored under the same key the wizard fragment reads when it sets up its
            // subscription.
            intent.putExtra("atws.activity.conidExchange", conidExchange)
            intent.setClass(ctx, ImpactOptionsWizardWebAppActivity::class.java)
            return intent
        }
    }
}
