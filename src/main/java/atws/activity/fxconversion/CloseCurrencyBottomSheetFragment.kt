/*
 * Specializes the base close-currency sheet with its own row layout, content layout and warning
 * area. During setupWarningView, after the base setup, it caches the warning TextView, fills it
 * and the FX-positions warning with the joined symbols, and wires the continue button.
 * showWarningState rebuilds the same warning text later, so setupWarningView must have run first
 * to set the lateinit field.
 */
package atws.activity.fxconversion

import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import atws.app.R
import control.Control
import currency.BaseCurrencyProvider
import l10n.L10N
import app.dialog3.MessageDialog

class CloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {

  /**
   * Assigned in setupWarningView; reading it before then, as showWarningState does, throws because
   * the field is lateinit.
   */
  private lateinit var m_closeCurrencyWarning: TextView

  override fun getRowLayoutId() = R.layout.close_currency_row

  override fun getContentLayoutId() = R.layout.close_currency_bottom_sheet

  override fun setupWarningView() {
    // Base setup runs before this subclass looks up its own warning views.
    super.setupWarningView()
    m_closeCurrencyWarning = contentView.findViewById(R.id.close_currency_warning)
    val fxPositionsWarning = contentView.findViewById<TextView>(R.id.fx_positions_warning)
    val joinedSymbol = BaseCloseCurrencyBottomSheetFragment.joinSymbols(symbols)
    m_closeCurrencyWarning.text = buildWarningText(joinedSymbol)
    fxPositionsWarning.text = L10N.getString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, joinedSymbol)
    val checkBox = contentView.findViewById<CheckBox>(R.id.dialog_check_box)
    updateViewVisibility(checkBox)
    // The continue button calls loadPreview on every click; when the checkbox is ticked and the
    // auth store is not ready, an acknowledgement dialog is shown first, and the preview still
    // loads.
    contentView.findViewById<Button>(R.id.continue_button).setOnClickListener { view ->
      if (checkBox.isChecked && !Control.getInstance().authStore.isReady) {
        MessageDialog.acknowledgeId(144)
      }
      loadPreview()
    }

  }

  override fun showWarningState() {
    val joinedSymbol = BaseCloseCurrencyBottomSheetFragment.joinSymbols(symbols)
    m_closeCurrencyWarning.text = buildWarningText(joinedSymbol)
  }

  /**
   * Passes the base currency as a second format argument only when the provider reports one;
   * otherwise it uses a string that takes just the joined symbols.
   */
  fun buildWarningText(joinedSymbol: String): String {
    val currencyProvider = BaseCurrencyProvider.instance
    return if (currencyProvider.hasBaseCurrency()) {
      L10N.getString(R.string.CLOSE_CURRENCY_WARNING, joinedSymbol, currencyProvider.baseCurrency)
    } else {
      L10N.getString(R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY, joinedSymbol)
    }
  }

  override fun getSubscriptionName() = "CloseCurrencyBottomSheetFragment"

}
