/*
 * Base activity for options wizard screens that host a web app fragment built from the intent
 * extras. On content creation it builds a subclass-supplied title formatter and reports that
 * options were opened. After that, a record can refresh the toolbar title on the UI thread, or be
 * turned into an intent that replaces this screen. Subclasses supply the formatter, the record
 * intent and a flag set.
 */
package atws.impact.options.wizard

import app.telemetry.AnalyticsReporter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import atws.activity.contractdetails.ContractDetailsColorBase
import atws.activity.melneno.WebDrivenActivity
import atws.shared.activity.orders.OrderUtils
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import control.Record
import app.impact.icons.FlagSet
import app.logging.StringUtils

abstract class BaseOptionsWizardActivity : WebDrivenActivity() {

    /**
     * Null until onCreateContent runs, so updateTitleOnUiThread called before then does nothing.
     */
    private var titleFormatter: TitleFormatter? = null

    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        titleFormatter = createTitleFormatter()
        AnalyticsReporter.reportOptionsOpened()
    }

    abstract fun createTitleFormatter(): TitleFormatter

    override fun isSplitLayoutEnabled() = false

    override fun hasPendingWork() = false

    override fun isImpactApp() = false

    override fun createMainFragment(): ImpactOptionsWizardWebAppFragment {
        val fr = ImpactOptionsWizardWebAppFragment()
        // The fragment reads its settings from the launching intent's extras.
        fr.arguments = intent?.extras
        return fr
    }

    override fun getToolbarTitle(): String {
        return "OptionsWizard"
    }

    fun openRecord(rec: Record) {
        createIntentForRecord(rec)?.let {
            startActivity(it)
        }
        // Finishes even when no intent is produced, so the wizard closes either way.
        finish()
    }

    fun updateTitleOnUiThread(rec: Record) {
        // Posting to the UI thread lets callers on other threads update the title view.
        runOnUiThread {
            titleFormatter?.formatTitle(rec)
        }
    }

    abstract fun createIntentForRecord(record: Record): Intent?

    abstract fun createWebAppRequest(): FlagSet

    /**
     * Writes the option name and the formatted amount into the toolbar title, coloring the option name.
     */
    abstract class TitleFormatter(twsToolbar: TwsToolbar, private val context: Context?) : ContractDetailsColorBase(context) {

        private val titleView = twsToolbar.titleView as TextView

        abstract fun getTextColorAttr(): Int

        fun formatTitle(record: Record) {
            val optionName = record.optionName()
            val premium = record.premium()
            val currency = record.currency()
            // All three values must be non-empty; otherwise the current title is left as it is.
            if (!StringUtils.isNullOrEmpty(currency) && !StringUtils.isNullOrEmpty(premium) && !StringUtils.isNullOrEmpty(optionName)) {
                val formattedPremium = OrderUtils.formatCurrencyAmount(premium, true, currency, "")
                val title = SpannableStringBuilder("$optionName $formattedPremium")
                val colorSpanBid = ForegroundColorSpan(BaseUIUtil.getThemeColor(context, getTextColorAttr()))
                // Only the option name is colored. For example, the name "XYZ Call" (8 chars) gets
                // the span 0..8, and the space and amount keep the default color.
                title.setSpan(colorSpanBid, 0, optionName!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                titleView.text = title
            }
        }
    }
}
