/*
 * Bottom sheet of actions for one currency, given by the "SYMBOL" argument: close that balance,
 * convert it, or open the multi-currency close screen. On each resume it asks CurrencyProvider for
 * positions and, on the UI thread, stores the matching Currency2 as balance, shows its available
 * amount and enables the buttons the currency qualifies for; on pause it unsubscribes. Both action
 * buttons start disabled in onViewCreated, so they stay off until data arrives. The flag image is
 * queued for refresh in onCreate and drawn in onViewCreated.
 */
package atws.impact.converter

import currency.Currency2
import currency.BaseCurrencyProvider
import currency.CurrencyProvider
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import resources.AndroidResources
import app.ui.flag.FlagImageLoader
import atws.activity.base.BaseActivity
import atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import ixrivik.BaseRemoteFileDownloader
import utils.CommonUtils2
import utils.NumberUtils

class ImpactConversionOptionsBottomSheetDialog : TwsBottomSheetDialogFragment() {
    var symbol: String? = null
    lateinit var currencyFlag: ImageView
    lateinit var availableAmountView: TextView
    lateinit var currencyCodeView: TextView
    lateinit var closeMultipleCurrenciesView: View
    lateinit var closeBalanceButton: Button
    lateinit var convertToButton: Button

    /**
     * Replaced on every positions update, and set to null when the result lacks the symbol; the
     * convert button is enabled only after a non-null match.
     */
    var balance: Currency2? = null

    override fun getSubscriptionName() = "ImpactConversionOptionsBottomSheetDialog"

    fun loadCurrencyFlag() {
        symbol?.let { symb ->
            FlagImageLoader.instance().loadImageBySize(FlagImageLoader.imageFileName(symb), currencyFlag.hashCode()) {
                currencyFlag.setImageBitmap(it)
            }
        }
    }

    // Reloads the flag once its image file has been downloaded
    private val flagListener: BaseRemoteFileDownloader.DownloadListener2 = object : BaseRemoteFileDownloader.DownloadListener2 {
        // Only the failure callback is overridden, and it also triggers a reload of the flag.
        override fun onFileFailed(srcUrl: String?, localFileName: String?) {
            loadCurrencyFlag()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments the symbol stays null, and no flag is loaded or queued.
            symbol = it.getString("SYMBOL")
        }
        symbol?.let {
            FlagImageLoader.instance().enqueueRefresh(FlagImageLoader.imageFileName(it))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        FlagImageLoader.instance().registerCallback(flagListener)
    }

    override fun onPause() {
        super.onPause()
        CurrencyProvider.INSTANCE.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        // Requested again on every resume because onPause unsubscribes.
        CurrencyProvider.INSTANCE.requestPositions(object : BaseCurrencyProvider.BaseCurrencyCallback<Map<String, Currency2>> {
            override fun onFail(reason: String) {
                CommonUtils2.logError("currency data failed to retrieve")
            }

            override fun onData(result: Map<String, Currency2>) {
                // The result is applied on the UI thread; if the fragment is no longer attached to
                // an activity, the update is dropped.
                activity?.runOnUiThread {
                    // A null symbol or a symbol missing from the map yields null, which leaves the
                    // views untouched and only clears balance.
                    val currency = result[symbol].also { balance = it }
                    currency?.let {
                        availableAmountView.text = NumberUtils.DEFAULT_FORMAT.format(it.availableAmount)
                        // Closing needs a non-empty, convertible, non-base balance, so the base
                        // currency never enables either button.
                        if (!it.isEmpty && it.isConvertible && !it.isBase) {
                            closeBalanceButton.isEnabled = true
                        }
                        // Converting does not need a non-empty balance. isReversed only swaps the
                        // label wording between "convert X balance to" and "convert to X balance".
                        if (!it.isBase && it.isConvertible) {
                            convertToButton.text = AndroidResources.formatString(if (it.isReversed) R.string.CONVERT_X_BALANCE_TO else R.string.CONVERT_TO_X_BALANCE, symbol)
                            convertToButton.isEnabled = true
                        }
                    }
                }
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currencyFlag = view.findViewById(R.id.currency_flag)
        availableAmountView = view.findViewById(R.id.currency_available_amount)
        currencyCodeView = view.findViewById(R.id.currency_code)
        closeMultipleCurrenciesView = view.findViewById(R.id.close_multiple_currencies)
        closeBalanceButton = view.findViewById(R.id.close_current_balance)
        convertToButton = view.findViewById(R.id.convert_balance)

        // Blank until the first positions arrive.
        availableAmountView.text = ""
        currencyCodeView.text = BaseUIUtil.getCurrencyLabel(symbol)
        closeMultipleCurrenciesView.setOnClickListener { onCloseMultipleClicked(this, it) }
        closeBalanceButton.text = AndroidResources.formatString(R.string.CLOSE_X_BALANCE, symbol)
        closeBalanceButton.setOnClickListener { onCloseBalanceClicked(this, it) }
        // Stays disabled until onData finds a qualifying currency; nothing here disables it again
        // later.
        closeBalanceButton.isEnabled = false
        convertToButton.setOnClickListener { onConvertClicked(this, it) }
        convertToButton.isEnabled = false

        FlagImageLoader.instance().removeCallback(flagListener)
        loadCurrencyFlag()
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.impact_conversion_options_bottom_sheet_dialog, container, false)

    companion object {
        // The code is stored in the arguments and read back into symbol in onCreate.
        @JvmStatic fun newInstance(currencyCode: String): ImpactConversionOptionsBottomSheetDialog = ImpactConversionOptionsBottomSheetDialog().apply {
            val bundle = Bundle()
            bundle.putString("SYMBOL", currencyCode)
            arguments = bundle
        }

        @JvmStatic fun onCloseMultipleClicked(dialog: ImpactConversionOptionsBottomSheetDialog, @Suppress("UNUSED_PARAMETER") v: View) {
            // Starts the multi-currency close screen with a fixed order-origin tag, then closes
            // this sheet.
            ImpactCloseCurrenciesActivity.start(dialog.activity as BaseActivity?, "clspcsh")
            dialog.dismiss()
        }

        @JvmStatic fun onCloseBalanceClicked(dialog: ImpactConversionOptionsBottomSheetDialog, @Suppress("UNUSED_PARAMETER") v: View) {
            // Passes the code of the last received balance; if none has arrived yet, the code
            // passed is null.
            BaseCloseCurrencyBottomSheetFragment.openCloseCurrencySheet(dialog.activity, dialog.balance?.code, "cls1pch")
            dialog.dismiss()
        }

        @JvmStatic fun onConvertClicked(dialog: ImpactConversionOptionsBottomSheetDialog, @Suppress("UNUSED_PARAMETER") v: View) {
            // When the dialog is detached nothing happens, and the sheet stays open; isReversed of
            // the stored balance sets the converter's direction.
            dialog.activity?.let {
                val from = dialog.symbol
                val to = dialog.balance!!
                ImpactCurrencyConverterActivity.start(it as BaseActivity, from, to.isReversed)
                dialog.dismiss()
            }
        }
    }
}
