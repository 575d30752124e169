/*
 * Shows the from and to currency balances of an impact preview, both current and after conversion.
 * bind either clears all six text views after calling onNoData, or it runs the subclass's
 * bindData, fills both rows, passes the warnings to bindList and then calls onBound. The empty
 * hooks exist for subclasses to override. Values below -0.5 are drawn in the theme's warning
 * color.
 */
package app.currency;

import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.ColorSpan;
import atws.shared.util.BaseUIUtil;

import java.text.NumberFormat;
import java.util.List;

import order.state.OrderPreviewSession;

public abstract class CurrencyBalanceViewHolder {

    public final TextView fromBalanceCode;
    public final TextView fromCurrent;
    public final TextView fromAfterConversion;
    public final TextView toBalanceCode;
    public final TextView toCurrent;
    public final TextView toAfterConversion;
    public final NumberFormat format;
    /**
     * Resolved once from the theme's colorWarning attribute.
     */
    public final int warningColor;

    public CurrencyBalanceViewHolder(View view) {
        // createNumberFormat runs inside this constructor, before the subclass's own fields are
        // initialized, so implementations must not rely on those fields.
        format = createNumberFormat();
        fromBalanceCode = view.findViewById(R.id.balance_from_currency_code);
        fromCurrent = view.findViewById(R.id.from_currency_current);
        fromAfterConversion = view.findViewById(R.id.from_currency_after_conversion);
        toBalanceCode = view.findViewById(R.id.balance_to_currency_code);
        toCurrent = view.findViewById(R.id.to_currency_current);
        toAfterConversion = view.findViewById(R.id.to_currency_after_conversion);
        warningColor = BaseUIUtil.getThemeColorForView(view, R.attr.colorWarning);
    }

    public abstract NumberFormat createNumberFormat();

    /** Clears the shown values. */
    public void clear() {
        clearValues();
    }

    /** Shows the impact preview. */
    public void show(OrderPreviewSession.ImpactPreviewResponse impactPreviewResponse) {
        bind(impactPreviewResponse);
    }

    public void clearValues() {
        fromBalanceCode.setText("");
        fromCurrent.setText("");
        fromAfterConversion.setText("");
        toBalanceCode.setText("");
        toCurrent.setText("");
        toAfterConversion.setText("");
    }

    public final String formatValue(Double value) {
        // Drops the minus sign when only zeros follow it; for example, "-0.00" becomes "0.00".
        if (value == null) return "";
        return format.format(value).replaceAll("-(?=[^1-9]*$)", "");
    }

    public void onNoData(OrderPreviewSession.ImpactPreviewResponse impactPreviewResponse) {

    }

    public void onBound() {

    }

    public abstract void bindData(OrderPreviewSession.ImpactPreviewResponse impactPreviewResponse);

    public void bindList(List<OrderPreviewSession.QualifiedName> warnings) {

    }

    public void bind(OrderPreviewSession.ImpactPreviewResponse impactPreviewResponse) {
        OrderPreviewSession.ImpactCurrencyPair impactCurrencies = null;
        if (impactPreviewResponse != null) {
            impactCurrencies = impactPreviewResponse.getImpactCurrencies();
        }
        // When the response is missing or its currency pair is invalid, onNoData is called before
        // the views are cleared.
        if (impactPreviewResponse == null || !OrderPreviewSession.ImpactCurrencyPair.isValid(impactCurrencies)) {
            onNoData(impactPreviewResponse);
            clearValues();
        } else {
            bindData(impactPreviewResponse);
            bindFromCurrency(impactCurrencies.getFirst());
            bindToCurrency(impactCurrencies.getSecond());
            bindList(impactPreviewResponse.getWarnings());
            onBound();
        }
    }

    public final void bindRow(OrderPreviewSession.ImpactCurrency impactCurrency, TextView codeView, TextView currentView, TextView afterTradeView) {
        codeView.setText(impactCurrency.getCode());
        // Only values below -0.5 count as a warning: -0.3 is shown plain and -0.6 is colored. A
        // null current value shows as empty text with no warning.
        boolean warnCurrent = impactCurrency.getCurrent() != null && impactCurrency.getCurrent() < -0.5d;
        currentView.setText(BaseUIUtil.wrapWithBidi(applyWarningSpan(formatValue(impactCurrency.getCurrent()), warnCurrent)));
        // A range is formatted by the currency itself and warns when either bound is below -0.5.
        if (impactCurrency.hasRange()) {
            afterTradeView.setText(BaseUIUtil.wrapWithBidi(applyWarningSpan(impactCurrency.format(format), impactCurrency.getAfterTradeMin() < -0.5d || impactCurrency.getAfterTradeMax() < -0.5d)));
            return;
        }
        // A null after-trade value gives empty text and no warning.
        afterTradeView.setText(BaseUIUtil.wrapWithBidi(applyWarningSpan(formatValue(impactCurrency.getAfterTrade()), impactCurrency.getAfterTrade() != null && impactCurrency.getAfterTrade() < -0.5d)));
    }

    public final void bindFromCurrency(OrderPreviewSession.ImpactCurrency impactCurrency) {
        bindRow(impactCurrency, fromBalanceCode, fromCurrent, fromAfterConversion);
    }

    public final void bindToCurrency(OrderPreviewSession.ImpactCurrency impactCurrency) {
        bindRow(impactCurrency, toBalanceCode, toCurrent, toAfterConversion);
    }

    public final CharSequence applyWarningSpan(String str, boolean warning) {
        // Text without a warning is returned unchanged; otherwise the whole string is colored.
        if (!warning) return str;
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ColorSpan(warningColor), 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannableString;
    }
}
