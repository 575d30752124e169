/*
 * Builds the localization settings screen: two groups of theme-colored radio options, one for tick
 * colors and one for buy/sell colors, plus a base currency label with its flag image. Each option
 * is inflated from a ViewStub under a theme overlay for its schema. It is tagged with that schema
 * and wired to its group's tracker, which keeps one option checked and writes a new choice to
 * ConfigStorage. The base currency is requested from BaseCurrencyProvider once the view exists,
 * and the answer sets the label and queues flag downloads. A flag loader callback, registered in
 * onViewCreated and removed in onDestroyView, redraws the image when a download finishes.
 */
package atws.activity.config

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.view.ContextThemeWrapper

import atws.app.R
import atws.shared.activity.config.SettingScreen
import atws.shared.persistent.BuySellColorSchema
import atws.shared.persistent.ConfigStorage
import atws.shared.persistent.TicksColorSchema
import atws.shared.util.ThemeType
import atws.shared.util.ThemeUtils

import currency.BaseCurrencyProvider

import app.ui.flag.FlagImageLoader

import ixrivik.BaseRemoteFileDownloader

import utils.CommonUtils2

class LocalizationSettingFragment : BaseSettingFragment() {

    /**
     * Each group has its own tracker, so checking a tick option never unchecks a buy/sell option,
     * and each tracker saves through its own ConfigStorage setter.
     */
    val ticksColorTracker = CompoundButtonSettingTracker<TicksColorSchema> { colorSchema -> saveTicksColorSchema(colorSchema) }
    val buySellColorTracker = CompoundButtonSettingTracker<BuySellColorSchema> { colorSchema -> saveBuySellColorSchema(colorSchema) }
    /**
     * Ignores both callback arguments and reloads the flag for the current base currency; it is
     * registered only while the fragment's view exists.
     */
    val currencyChangeListener = BaseRemoteFileDownloader.DownloadListener2 { _, _ -> refreshBaseCurrencyImage() }

    /**
     * Keeps radio-like single selection across buttons that share no RadioGroup, and marks the
     * checked button's parent as activated so the surrounding card reflects the state.
     */
    class CompoundButtonSettingTracker<T : Any>(val save: (T) -> Unit) : CompoundButton.OnCheckedChangeListener {
        /**
         * Null until the first button is checked; that first check is only remembered, not saved.
         */
        var checkedOption: CompoundButton? = null

        override fun onCheckedChanged(changedOption: CompoundButton, isChecked: Boolean) {
            // Uncheck events, including the one raised when the old button is cleared below, fall
            // through without effect.
            if (isChecked) {
                val oldBtn = checkedOption
                // No previous button means nothing was checked yet, as when setup checks the
                // stored option, so nothing is saved; every later check saves the tag of the newly
                // checked button.
                if (oldBtn != null) {
                    oldBtn.isChecked = false
                    val oldParent = oldBtn.parent
                    if (oldParent is View) {
                        oldParent.isActivated = false
                    } else {
                        CommonUtils2.logError("CompoundButton to uncheck does not have a View parent in CompoundButtonSettingTracker.")
                    }
                    // The cast to T is erased, so a tag of the wrong type surfaces as
                    // ClassCastException inside save; it is logged and the stored setting stays as
                    // it was.
                    @Suppress("UNCHECKED_CAST")
                    try {
                        save(changedOption.tag as T)
                    } catch (e: ClassCastException) {
                        CommonUtils2.logErrorWithCause("Setting is changed in CompoundButtonSettingTracker, " +
                                "but no or not proper value to save.", e)
                    }
                }
                val parent = changedOption.parent
                if (parent is View) {
                    parent.isActivated = true
                } else {
                    CommonUtils2.logError("CompoundButton to check does not have a View parent in CompoundButtonSettingTracker.")
                }
                // Recorded even on the first check so the next selection knows which button to
                // clear.
                checkedOption = changedOption
            }
        }
    }

    override val layoutResId: Int
        get() = R.layout.localization_setting_fragment

    override val settingScreen: SettingScreen
        get() = SettingScreen.LOCALIZATION

    override fun onCreatePreferences(bundle: Bundle?, s: String?) {
        super.onCreatePreferences(bundle, s)
        logic.setupLanguage()
        logic.setupNewsLanguageEntry()
        logic.setupPositionCurrency()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        FlagImageLoader.instance().removeCallback(currencyChangeListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        FlagImageLoader.instance().registerCallback(currencyChangeListener)

        subscribeCurrencyUpdates(view)

        val context = view.context
        val themeType = ThemeUtils.getThemeType(context)
        val darkPalette = ConfigStorage.instance.darkPalette()

        setupTicksOptions(view, themeType, darkPalette)
        setupBuySellOptions(view, themeType, darkPalette)
    }

    fun setupTicksOptions(view: View, themeType: ThemeType, darkPalette: Boolean) {
        val savedSchema = ConfigStorage.instance.ticksColorSchema

        // The !! makes a missing stored schema throw here; the same stored value decides which
        // option starts checked.
        inflateTicksOption(view.requireViewById(R.id.greenRedContainer), themeType, darkPalette, R.string.SETTINGS_LOCALOZATION_POSITIVENEGATIVE_GREENRED, TicksColorSchema.PN_GREEN_RED, savedSchema!!)
        inflateTicksOption(view.requireViewById(R.id.redGreenContainer), themeType, darkPalette, R.string.SETTINGS_LOCALOZATION_POSITIVENEGATIVE_REDGREEN, TicksColorSchema.PN_RED_GREEN, savedSchema)
        // The red-blue option is still inflated and wired to the tracker, but it is hidden, so it
        // cannot be tapped on this screen.
        inflateTicksOption(view.requireViewById(R.id.redBlueContainer), themeType, darkPalette, R.string.SETTINGS_LOCALOZATION_POSITIVENEGATIVE_REDBLUE, TicksColorSchema.PN_RED_BLUE, savedSchema).visibility = View.GONE
    }

    fun inflateTicksOption(rootView: ViewStub, themeType: ThemeType, darkPalette: Boolean, @StringRes labelStringRes: Int, colorSchema: TicksColorSchema, selectedSchema: TicksColorSchema): View {
        // Must be set before inflate(): the wrapper applies this schema's theme overlay for the
        // current theme and palette, so each option is drawn in its own colors.
        rootView.layoutInflater = LayoutInflater.from(ContextThemeWrapper(context, colorSchema.themeOverlayId(themeType, darkPalette)))
        val itemView = rootView.inflate()
        itemView.requireViewById<TextView>(R.id.labelTV).setText(labelStringRes)

        val radioButton = itemView.requireViewById<CompoundButton>(R.id.indicatorRB)
        radioButton.tag = colorSchema
        // The listener is attached before isChecked is set, so the tracker sees the initially
        // selected option and records it without saving.
        radioButton.setOnCheckedChangeListener(ticksColorTracker)
        radioButton.isChecked = colorSchema == selectedSchema

        // Tapping anywhere on the card toggles the button, which reaches the tracker just like a
        // direct tap.
        itemView.requireViewById<View>(R.id.cardLL).setOnClickListener { radioButton.toggle() }

        return itemView
    }

    fun setupBuySellOptions(view: View, themeType: ThemeType, darkPalette: Boolean) {
        val savedSchema = ConfigStorage.instance.buySellColorSchema

        inflateBuySellOption(view.requireViewById(R.id.buySellBlueRedContainer), themeType, darkPalette, BuySellColorSchema.BS_BLUE_RED, savedSchema!!)
        inflateBuySellOption(view.requireViewById(R.id.buySellRedBlueContainer), themeType, darkPalette, BuySellColorSchema.BS_RED_BLUE, savedSchema)
    }

    fun inflateBuySellOption(rootView: ViewStub, themeType: ThemeType, darkPalette: Boolean, colorSchema: BuySellColorSchema, selectedSchema: BuySellColorSchema) {
        rootView.layoutInflater = LayoutInflater.from(ContextThemeWrapper(context, colorSchema.themeOverlayId(themeType, darkPalette)))
        val itemView = rootView.inflate()
        val radioButton = itemView.requireViewById<CompoundButton>(R.id.indicatorRB)
        radioButton.tag = colorSchema
        radioButton.setOnCheckedChangeListener(buySellColorTracker)
        radioButton.isChecked = colorSchema == selectedSchema

        // Here the whole inflated item, not an inner card, receives the tap.
        itemView.setOnClickListener { radioButton.toggle() }
    }


    private fun saveTicksColorSchema(ticksColorSchema: TicksColorSchema) {
        ConfigStorage.instance.ticksColorSchema = ticksColorSchema
    }

    private fun saveBuySellColorSchema(buySellColorSchema: BuySellColorSchema) {
        ConfigStorage.instance.buySellColorSchema = buySellColorSchema
    }

    fun subscribeCurrencyUpdates(view: View) {
        BaseCurrencyProvider.instance.requestBaseCurrency(object : BaseCurrencyProvider.BaseCurrencyCallback<Any?> {
            override fun onFail(s: String) {}
            override fun onData(o: Any?) {
                // The delivered list is not read; the label is filled from the provider's current
                // base currency.
                reloadCurrency(o as List<*>?)
            }

            fun reloadCurrency(list: List<*>?) {
                updateCurrencyOnUiThread(view)
            }
        })
    }
    fun updateCurrencyOnUiThread(view: View) {
        // The callback may arrive off the main thread; if the fragment no longer has an activity,
        // the update is dropped.
        activity?.runOnUiThread { applyBaseCurrency(view) }
    }

    private fun applyBaseCurrency(view: View) {
        val newCurrency = BaseCurrencyProvider.instance.baseCurrency
        // A null currency leaves the label and flag as they are.
        if (newCurrency != null) {
            // Refreshes are queued under both the flag file name and the bare currency code. The
            // image is then loaded at once, and a later download completion reloads it through
            // currencyChangeListener.
            FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(newCurrency))
            view.findViewById<TextView>(R.id.base_currency).text = newCurrency
            FlagImageLoader.instance().enqueueRefresh(newCurrency)
            refreshBaseCurrencyImage()
        }
    }

    override fun getSubscriptionName(): String? {
        return "LocalizationSettingFragment"
    }

    private fun refreshBaseCurrencyImage() {
        val view = view
        // The view is null after onDestroyView, and the ImageView may be missing; in either case
        // nothing is loaded.
        if (view != null) {
            val currencyImagePreference = view.findViewById<ImageView>(R.id.base_currency_image)
            if (currencyImagePreference != null) {
                val baseCurrency = BaseCurrencyProvider.instance.baseCurrency
                if (baseCurrency != null) {
                    // The loader gets the flag file name and the ImageView's hash code, and hands
                    // the bitmap, which may be null, to setCurrencyImage.
                    FlagImageLoader.instance().loadImageBySize(FlagImageLoader.imageFileName(baseCurrency), currencyImagePreference.hashCode()) { bitmap -> setCurrencyImage(currencyImagePreference, bitmap) }
                }
            }
        }
    }

    private fun setCurrencyImage(currencyImage: ImageView, bitmap: Bitmap?) {
        currencyImage.setImageBitmap(bitmap)
    }
}
