/*
 * A spinner editor whose popup shows a currency's balance next to its list; tapping that balance
 * enters it as the selection and closes the popup, and setBalanceFromCurrency decides whether the
 * row shows.
 */
package atws.activity.converter;

import currency.Currency2;

import java.math.BigDecimal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.app.R;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.editor.TwsSpinnerEditor;

public class CurrencyAmountEditor extends TwsSpinnerEditor {

    public final View m_balanceHolder;
    public final FormattedTextView m_balanceView;

    /**
     * Falls back to the theme's spinnerStyle attribute as the default style.
     */
    public CurrencyAmountEditor(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.spinnerStyle);
    }

    public CurrencyAmountEditor(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style, R.layout.currencyamounteditor_popup, R.id.listView);
        // Both views are looked up in the popup content built by the super constructor.
        m_balanceHolder = getPopup().getContentView().findViewById(R.id.balance_holder);
        m_balanceView = (FormattedTextView) getPopup().getContentView().findViewById(R.id.balance);
    }

    public void setBalanceFromCurrency(final Currency2 currency) {
        // A null currency, or one reporting no balance, hides the row.
        if (currency == null || !currency.hasBalance()) {
            m_balanceHolder.setVisibility(View.GONE);
        } else {
            m_balanceHolder.setVisibility(View.VISIBLE);
            // The number fills %s, followed by the currency name.
            m_balanceView.setFormattedNumber(currency.getBalance(), "%s " + currency.getName());
            // Tapping the balance puts its absolute value into the editor
            m_balanceHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The absolute value is written in plain digits, so -250.5 becomes "250.5" and
                    // values of ten million or more carry no exponent.
                    setSelection(BigDecimal.valueOf(Math.abs(currency.getBalance())).toPlainString());
                    getPopup().dismiss();
                }
            });
        }
    }
}
