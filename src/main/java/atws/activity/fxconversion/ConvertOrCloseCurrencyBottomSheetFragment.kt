/*
 * Offers a bottom sheet with two choices, converting currencies or closing balances in the base
 * currency, and skips the sheet when a position goes straight to conversion. Callers enter through
 * the companion's show, showDialog or showForPosition, which check account access first and show
 * an error message instead when a check fails. If access passes, a qualifying position opens the
 * converter directly; otherwise the base currency is requested and the sheet appears from the
 * success callback. The sheet reads the ticker symbol and close origin from arguments written by
 * newInstance, and each option navigates and then dismisses the sheet.
 */
package atws.activity.fxconversion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.plusAssign
import androidx.fragment.app.FragmentManager
import atws.activity.base.BaseActivity
import atws.activity.converter.CloseCurrenciesActivity
import atws.activity.converter.ConverterActivity
import atws.app.R
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.ThemeUtils
import contract.ContractUtils
import currency.BaseCurrencyProvider
import l10n.L10N
import portfolio.Position
import utils.AccessUtils
import utils.CommonUtils
import utils.OrderUiUtils

class ConvertOrCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment() {

  override fun getTheme() = if (ThemeUtils.isDarkTheme(requireContext())) R.style.TwsConvertDepositDialogDark else R.style.TwsConvertDepositDialog

  override fun getSubscriptionName() = "ConvertOrCloseCurrencyBottomSheetFragment"

  override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
    // Both keys are written by newInstance; the symbol is null when no position was given, which
    // sends close-balances to the activity rather than a single-symbol sheet.
    val symbol = arguments?.getString("atws.activity.symbol")
    val closeOrigin = arguments?.getString("CLOSE_ORIGIN")
    val optionsContainer = view.findViewById<ViewGroup>(R.id.container)
    // Options are added only while the fragment has a context; without one the container stays
    // empty.
    context?.let { ctx ->
      optionsContainer +=
          OrderUiUtils.helper.createOptionView(ctx, R.drawable.ic_convert_currency_alt, L10N.getString(R.string.CONVERT_CURRENCIES), L10N.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION), true) { onConvertClicked(symbol) }
      optionsContainer +=
          OrderUiUtils.helper.createOptionView(ctx, R.drawable.ic_close_currency, L10N.getString(R.string.CLOSE_BALANCES), L10N.getString(R.string.CLOSE_BALANCES_DESCRIPTION, BaseCurrencyProvider.instance.baseCurrency), true) { onCloseBalancesClicked(symbol, closeOrigin) }
    }
    return view
  }

  private fun onConvertClicked(positionSymbol: String?) {
    convertCurrency(requireActivity(), positionSymbol)
    // dismissAllowingStateLoss closes the sheet without throwing if the host's state has already
    // been saved.
    dismissAllowingStateLoss()
  }

  private fun onCloseBalancesClicked(positionSymbol: String?, closeOrigin: String?) {
    // closeOrigin is asserted non-null; newInstance always stores a non-null String under this
    // key.
    closeCurrencies(requireActivity(), positionSymbol, closeOrigin!!)
    dismissAllowingStateLoss()
  }

  companion object {

    @JvmStatic
    fun show(fragmentManager: FragmentManager, activity: Activity, closeOrigin: String) {
      showForPosition(fragmentManager, activity, closeOrigin)
    }

    /**
     * Same as show: both call showForPosition without a position, so after the access checks they
     * always request the base currency and then show the sheet.
     */
    @JvmStatic
    fun showDialog(fragmentManager: FragmentManager, activity: Activity, closeOrigin: String) {
      show(fragmentManager, activity, closeOrigin)
    }

    @JvmStatic
    fun showForPosition(
      fragmentManager: FragmentManager,
      activity: Activity,
      closeOrigin: String,
      position: Position? = null
    ) {
      // The when yields an error message only for the two access failures; the else branch handles
      // the allowed case itself and returns before the message display below.
      val errorMessage = when {
        !AccessUtils.isMobileAllowed() -> {
          L10N.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L10N.getString(R.string.CONVERT))
        }
        !AccessUtils.isFinancialAccountWritable() -> {
          L10N.getString(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING)
        }
        else -> {
          // A position goes straight to the converter when its underlying is cash, flagB2 is set,
          // flagC is absent, or flagD is set; for example, a non-cash position with flagC set and
          // neither B2 nor D falls through to the sheet.
          if (position != null &&
            (ContractUtils.isCash(position.underlying) ||
              position.hasFlagB2() ||
              !position.hasFlagC() ||
              position.hasFlagD())
          ) {
            convertCurrency(activity, position.tickerSymbol)
          } else {
            val baseCurrencyProvider = BaseCurrencyProvider.instance
            // The sheet is created and shown only from the success callback, after the provider
            // has answered.
            baseCurrencyProvider.requestBaseCurrency(object : BaseCurrencyProvider.BaseCurrencyCallback<Any?> {
              override fun onData(obj: Any?) {
                showDialog(obj as List<*>?)
              }

              // On failure the user sees a fixed message, via showMessage for a BaseActivity or a
              // long Toast otherwise, while the provider's reason goes only to the error log.
              override fun onFail(errorMessage: String?) {
                val toastMessage = L10N.getString(R.string.FX_CONV_GET_BASE_CURRENCY_FAILED)
                if (activity is BaseActivity) {
                  activity.showMessage(toastMessage, null, null)
                } else {
                  Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show()
                }
                CommonUtils.logError("ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog: failed to get base currency. Reason: $errorMessage")
              }

              private fun showDialog(list: List<*>?) {
                newInstance(position, closeOrigin).show(fragmentManager, "ConvertOrCloseCurrencyBottomSheetFragment")
              }

            })
          }
          return
        }
      }
      if (errorMessage != null) {
        if (activity is BaseActivity) {
          activity.showMessage(errorMessage, null, null)
        } else {
          Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
        }
      }
    }

    private fun convertCurrency(activity: Activity, positionSymbol: String?) {
      // Requires the activity to be a BaseActivity, since it is cast before ConverterActivity is
      // started.
      ConverterActivity.start(activity as BaseActivity, positionSymbol)
    }

    /**
     * With a symbol, this opens the close-currency sheet for that one symbol; without one, it
     * starts CloseCurrenciesActivity with only the origin.
     */
    private fun closeCurrencies(activity: Activity?, positionSymbol: String?, origin: String) {
      if (positionSymbol != null) {
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencySheet(activity, positionSymbol, origin)
      } else {
        CloseCurrenciesActivity.start(activity as BaseActivity, origin)
      }
    }

    /**
     * Stores the position's ticker symbol, null when position is null, and the close origin under
     * the same keys that createContentView reads back.
     */
    fun newInstance(position: Position?, closeOrigin: String): ConvertOrCloseCurrencyBottomSheetFragment {
      return ConvertOrCloseCurrencyBottomSheetFragment().apply {
        arguments = Bundle().apply {
          putString("atws.activity.symbol", position?.tickerSymbol)
          putString("CLOSE_ORIGIN", closeOrigin)
        }
      }
    }

  }
}
