/*
 * Shows the localization settings screen: preferences loaded from an XML resource, a base-currency
 * row with a flag image, and a two-option colour scheme picker for price ticks. When the view is
 * created it asks BaseCurrencyProvider for the base currency, and the callback preloads the flag
 * and then, on the UI thread, loads the image and writes the currency text. A FlagImageLoader
 * listener is added in onViewCreated and removed in onDestroyView under the same
 * baseCurrencyEnabled check, and it reloads the flag whenever a download finishes. The colour
 * scheme is read from and written to ConfigStorage, and applyColorSchemeSelection keeps the two
 * options visually exclusive.
 */
package atws.impact.setting

import currency.BaseCurrencyProvider
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.flag.FlagImageLoader
import atws.app.R
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.TicksColorSchema
import atws.shared.util.LinksUtils2
import atws.shared.util.OrderDisplayUtil
import control.AppType
import control.Control
import ixrivik.BaseRemoteFileDownloader
import resources.StringResources

class ImpactLocalizationSettingFragment : BaseImpactSettingFragment() {

    override val layoutResId: Int
        get() = R.layout.impact_localization_setting_fragment

    override fun getSubscriptionName(): String {
        return "ImpactLocalizationSettingFragment"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_localization)
        // Runs after the XML preferences are added, so the refresh covers the ones just inflated.
        m_logic.refresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        subscribeBaseCurrency(view)
        setupColorSchemeOptions(view)
        // This registration pairs with the removal in onDestroyView; because the flag is a val
        // fixed at construction, both checks always agree and the listener is never left
        // registered.
        if (  baseCurrencyEnabled ) {
            FlagImageLoader.getInstance().addListener(baseCurrencyListener)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if ( baseCurrencyEnabled ) {
            FlagImageLoader.getInstance().removeListener(baseCurrencyListener)
        }
    }

    private fun subscribeBaseCurrency(view: View) {
        // The callback captures this view, so the later refresh writes into the view that was
        // current when the request was made.
        BaseCurrencyProvider.instance.requestBaseCurrency(object : BaseCurrencyProvider.BaseCurrencyCallback<List<String>> {

            override fun onData(result: List<String>) {
                refreshBaseCurrency(view)
            }

            override fun onFail(message: String) {}

        })
    }

    private fun refreshBaseCurrency(view: View) {
        val baseCurr = BaseCurrencyProvider.instance.baseCurrency
        // The flag is fetched only when the flag is enabled and a currency is known, but the text
        // binding below runs in every case, even when the currency is null.
        if (baseCurrencyEnabled && baseCurr != null) {
            FlagImageLoader.getInstance().preload(FlagImageLoader.imageFileName(baseCurr))
            // runOnUiThread runs the block at once when already on the main thread and posts it
            // otherwise; when the fragment is detached, activity is null and nothing runs.
            activity?.runOnUiThread { loadBaseCurrencyImage() }
        }
        activity?.runOnUiThread {
            bindBaseCurrency(view, baseCurr)
        }
    }

    private fun loadBaseCurrencyImage() {
        // Goes through the fragment's current view, so a call that arrives after the view is
        // destroyed does nothing.
        view?.findViewById<ImageView>(R.id.base_currency_image)?.let { iv ->
            iv.visibility = if (baseCurrencyEnabled) View.VISIBLE else View.GONE
            BaseCurrencyProvider.instance.baseCurrency?.let { baseCurr ->
                FlagImageLoader.getInstance().loadImage(FlagImageLoader.imageFileName(baseCurr), iv.hashCode()) { bitmap ->
                    iv.setImageBitmap(bitmap)
                }
            }
        }
    }

    /**
     * Each click listener writes only when the opposite schema is stored, so tapping the option
     * that is already selected changes nothing. When the stored schema is neither of the two
     * handled values, no option is marked at start.
     */
    fun setupColorSchemeOptions(view: View) {
        val greenSelection = view.findViewById<RadioButton>(R.id.rise_green_button)
        val redSelection = view.findViewById<RadioButton>(R.id.rise_red_button)
        val greenRise = view.findViewById<ImageView>(R.id.rise_green)
        val redRise = view.findViewById<ImageView>(R.id.rise_red)
        val greenRiseButton = view.findViewById<ConstraintLayout>(R.id.rise_green_container)
        val redRiseButton = view.findViewById<ConstraintLayout>(R.id.rise_red_container)

        val schema = ConfigStorage.instance.ticksColorSchema
        if (schema == TicksColorSchema.PN_GREEN_RED) {
            applyColorSchemeSelection(greenSelection, greenRise, greenRiseButton, redSelection, redRise, redRiseButton)
        } else if (schema == TicksColorSchema.PN_RED_GREEN) {
            applyColorSchemeSelection(redSelection, redRise, redRiseButton, greenSelection, greenRise, greenRiseButton)
        }

        greenRiseButton.setOnClickListener {
            val schema = ConfigStorage.instance.ticksColorSchema
            if (schema == TicksColorSchema.PN_RED_GREEN) {
                ConfigStorage.instance.ticksColorSchema = TicksColorSchema.PN_GREEN_RED
                applyColorSchemeSelection(greenSelection, greenRise, greenRiseButton, redSelection, redRise, redRiseButton)
            }
        }
        redRiseButton.setOnClickListener {
            val schema = ConfigStorage.instance.ticksColorSchema
            if (schema == TicksColorSchema.PN_GREEN_RED) {
                ConfigStorage.instance.ticksColorSchema = TicksColorSchema.PN_RED_GREEN
                applyColorSchemeSelection(redSelection, redRise, redRiseButton, greenSelection, greenRise, greenRiseButton)
            }
        }
    }

    /**
     * The first three views become the chosen option and the last three the other: the radio
     * button is checked, the preview is fully opaque at alpha 255 and the container is activated,
     * while the other side gets the opposite, with alpha 102 out of 255.
     */
    fun applyColorSchemeSelection(
        selectedSelection: RadioButton,
        selectedRise: ImageView,
        selectedRiseButton: ConstraintLayout,
        unselectedSelection: RadioButton,
        unselectedRise: ImageView,
        unselectedRiseButton: ConstraintLayout
    ) {
        selectedSelection.isChecked = true
        selectedRise.imageAlpha = 255
        selectedRiseButton.isActivated = true
        unselectedSelection.isChecked = false
        unselectedRise.imageAlpha = 102 // 40%
        unselectedRiseButton.isActivated = false
    }

    /**
     * Both download callback arguments are ignored, so any finished download reloads the current
     * flag into the view.
     */
    private val baseCurrencyListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ ->
        loadBaseCurrencyImage()
    }

    /**
     * Fixed from AppType at construction; when false, the flag image is hidden and no flag is
     * preloaded or listened for.
     */
    private val baseCurrencyEnabled = AppType.hsbc().not()

    companion object {

        // Kept in the companion so it uses only the passed view, not fragment state. The
        // learn-more link is set up only when the auth store allows it, and then shown only for a
        // live account; otherwise it keeps its layout visibility.
        private fun bindBaseCurrency(view: View, baseCurr: String?) {
            view.findViewById<TextView>(R.id.base_currency).text = StringResources.getStringFormatted(
                R.string.IMPACT_BASE_CURRENCY, baseCurr
            )

            if (Control.instance().authStore().isLearnMoreAvailable) {
                view.findViewById<TextView>(R.id.base_currency_learn_more).apply {
                    visibility = if (OrderDisplayUtil.isLiveAccount()) View.VISIBLE else View.GONE
                    setOnClickListener { openBaseCurrencyFaq(it) }
                }
            }
        }

        private fun openBaseCurrencyFaq(view: View) {
            LinksUtils2.openFaqByTag(LinksUtils2.getFxConversionTag(), R.string.IMPACT_BASE_CURRENCY_FAQ_HEADER)
        }

    }

}
