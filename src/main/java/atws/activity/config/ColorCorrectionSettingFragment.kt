/*
 * Renders sample quote panels in two variants, one themed with the normal colour overlays and one
 * with the cvd overlays, and shows only the variant that matches the colour correction switch.
 * onViewCreated inflates both variants from view stubs and hands them to a VisibilityToggle.
 * onCreatePreferences gives the toggle the switch's current value and registers it as the switch's
 * change listener. The toggle keeps the selected state apart from the views, so these two setup
 * paths can run in either order, and onDestroyView drops its view references. A second preference
 * opens the system colour correction screen.
 */
package atws.activity.config

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.isVisible
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.BuySellColorSchema
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.TicksColorSchema
import atws.shared.persistent.YesNoColorSchema
import atws.shared.util.BaseUIUtil
import atws.shared.util.ThemeType
import atws.shared.util.ThemeUtils

class ColorCorrectionSettingFragment : BaseSettingFragment() {

    override fun getSubscriptionName() = "ColorCorrectionSettingFragment"

    override val settingScreen = SettingScreen.COLOR_CORRECTION

    override val layoutResId = R.layout.color_correction_setting_fragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        val baseTheme = ThemeUtils.getThemeType(context)

        // Both schemas come from persisted settings. The !! below throws if either is missing, and
        // the same non-null values are then reused for the cvd variant.
        val ticksSchema = ConfigStorage.instance.ticksColorSchema
        val buyAskSchema = ConfigStorage.instance.buySellColorSchema
        // The yes/no schema is fixed rather than read from storage, so the two previews differ
        // only in the cvd flag.
        val ynSchema = YesNoColorSchema.YN_GREEN_RED

        val normalVisualStub = view.requireViewById<ViewStub>(R.id.normalVisual)

        // Each stub is inflated exactly once. A ViewStub leaves its parent on inflation and cannot
        // be inflated again.
        val normalView = inflateQuoteItems(
            normalVisualStub,
            baseTheme,
            false,
            ticksSchema!!,
            buyAskSchema!!,
            ynSchema
        )
        val cvdVisualStub = view.requireViewById<ViewStub>(R.id.cvdVisual)
        val cvdView = inflateQuoteItems(
            cvdVisualStub,
            baseTheme,
            true,
            ticksSchema,
            buyAskSchema,
            ynSchema
        )
        // bindViews applies whatever selection setCvdSelected stored earlier, so the right variant
        // shows even if the preference was bound first.
        visibilityToggle.bindViews(cvdView, normalView)
    }

    override fun onDestroyView() {
        // The toggle outlives the view, both as a fragment field and as the preference's listener,
        // so its view references are cleared before the hierarchy goes away.
        visibilityToggle.clear()
        super.onDestroyView()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // A missing preference is only logged, and the toggle keeps its default of showing the
        // normal preview.
        val colorCorrectionOption =
            findPreference<androidx.preference.TwoStatePreference>("COLOR_CORRECTION_OPTION")
        if (colorCorrectionOption != null) {
            bindColorCorrectionOption(colorCorrectionOption)
        } else {
            tracer.warning("Color Correction setting's option is missing.")
        }

        val androidSettingsEntryPoint = findPreference<Preference>("COLOR_CORRECTION_ANDROID")
        if (androidSettingsEntryPoint != null) {
            bindAndroidSettingsClick(androidSettingsEntryPoint)
        } else {
            tracer.warning("Android Settings' entry point is missing.")
        }
    }

    /**
     * Seeds the toggle with the persisted checked state before listening, so the preview matches
     * the switch without any user action.
     */
    fun bindColorCorrectionOption(colorCorrectionOption: androidx.preference.TwoStatePreference) {
        visibilityToggle.setCvdSelected(colorCorrectionOption.isChecked)
        colorCorrectionOption.onPreferenceChangeListener = visibilityToggle
    }

    private val visibilityToggle = VisibilityToggle()

    // Shows either the colour-corrected preview or the normal one, following the option's state.
    class VisibilityToggle : Preference.OnPreferenceChangeListener {
        private var cvdSelected = false
        private var cvdView: View? = null
        private var normalView: View? = null

        fun clear() {
            cvdView = null
            normalView = null
        }

        fun bindViews(cvdView: View, normalView: View) {
            this.cvdView = cvdView
            this.normalView = normalView
            updateVisibility()
        }

        fun setCvdSelected(cvdSelected: Boolean) {
            this.cvdSelected = cvdSelected
            updateVisibility()
        }

        // Shows exactly one of the two views once both are bound. Before binding or after clear,
        // the safe calls make this a no-op.
        fun updateVisibility() {
            if (cvdSelected) {
                cvdView?.isVisible = true
                normalView?.isVisible = false
            } else {
                normalView?.isVisible = true
                cvdView?.isVisible = false
            }
        }

        // Only a Boolean true selects cvd; false, null or any other value shows the normal
        // preview. Returning true lets the preference store the new value.
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            setCvdSelected(true == newValue)
            return true
        }
    }

    fun inflateQuoteItems(
        stub: ViewStub,
        themeType: ThemeType,
        cvd: Boolean,
        ticksSchema: TicksColorSchema,
        buyAskSchema: BuySellColorSchema,
        ynSchema: YesNoColorSchema
    ): View {
        // The ticks overlay forms the base theme. The buy/sell and yes/no overlays are applied on
        // top with force set to true, so for an attribute defined in several overlays the last one
        // applied wins.
        val themedContext = ContextThemeWrapper(
            context,
            ticksSchema.themeOverlayId(themeType, cvd)
        ).apply {
            theme.applyStyle(buyAskSchema.themeOverlayId(themeType, cvd), true)
            theme.applyStyle(ynSchema.themeOverlayId(themeType, cvd), true)
        }
        // The stub inflates through this inflater, so theme attributes in the quote layout resolve
        // against the overlays chosen for this variant.
        stub.layoutInflater = LayoutInflater.from(themedContext)
        val quoteItems = stub.inflate()

        val upQuoteItem = quoteItems.requireViewById<View>(R.id.positiveTradeLaunchpadQuoteItem)
        bindQuotePanel(upQuoteItem, true)

        val downQuoteItem = quoteItems.requireViewById<View>(R.id.negativeTradeLaunchpadQuoteItem)
        bindQuotePanel(downQuoteItem, false)

        return quoteItems
    }

    /**
     * Fills a panel with fixed sample values. Only the change text, its colour attribute and the
     * background differ between the up and down panels.
     */
    fun bindQuotePanel(quoteItem: View, isUp: Boolean) {
        val symbol = quoteItem.requireViewById<TextView>(R.id.symbol);
        symbol.text = quoteItem.context.getText(R.string.SYMBOL).toString().uppercase()

        val exchange = quoteItem.requireViewById<TextView>(R.id.exchange);
        exchange.text = quoteItem.context.getText(R.string.EXCHANGE).toString().uppercase()

        val lastPrice = quoteItem.requireViewById<TextView>(R.id.last_price);
        lastPrice.text = "123.45"

        val marketDataIndicator = quoteItem.requireViewById<ImageView>(R.id.mkt_data_indicator)
        marketDataIndicator.setImageResource(BaseUIUtil.getImpactIconResByType(1))

        if (isUp) {
            val change = quoteItem.requireViewById<TextView>(R.id.change)
            change.text = "+2.34%"
            // The colour is resolved from the panel's own themed context, so the same attribute
            // yields different colours in the normal and cvd previews.
            change.setTextColor(
                BaseUIUtil.getThemeColorStateList(
                    change.context,
                    R.attr.colorPositive
                )
            )

            quoteItem.setBackgroundResource(R.drawable.bg_quotes_panel_positive)
        } else {
            val change = quoteItem.requireViewById<TextView>(R.id.change);
            change.text = "-0.12%"
            change.setTextColor(
                BaseUIUtil.getThemeColorStateList(
                    change.context,
                    R.attr.colorNegative
                )
            )

            quoteItem.setBackgroundResource(R.drawable.bg_quotes_panel_negative)
        }
    }

    fun bindAndroidSettingsClick(accessibilitySettings: Preference) {
        accessibilitySettings.setOnPreferenceClickListener {
            openAccessibilitySettings(it)
        }
    }

    // Opens the system colour correction screen, falling back to the general accessibility settings.
    private fun openAccessibilitySettings(accessibilitySettings: Preference): Boolean {
        val intent = Intent("com.android.settings.ACCESSIBILITY_COLOR_SPACE_SETTINGS")
        // Checking resolution first avoids ActivityNotFoundException on devices without this
        // screen. If neither intent resolves, nothing opens, but the click is still reported as
        // handled.
        if (intent.resolveActivity(accessibilitySettings.context.packageManager) != null) {
            startActivity(intent)
        } else {
            val intentFallback = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            if (intentFallback.resolveActivity(accessibilitySettings.context.packageManager) != null) {
                startActivity(intentFallback)
            }
        }
        return true
    }
}
