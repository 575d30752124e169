package cymerex;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.activity.portfolio.PortfolioCashTable;
import atws.util.UiUtil;

import control.Control;

/**
 * The cash row of a portfolio (a currency balance with its market value). Tapping it opens the
 * currency conversion when the account may convert currencies.
 */
public class CashRowViewHolder extends PortfolioCashTable.PortfolioCashViewHolder {
    public final Activity activity;

    public CashRowViewHolder(Activity activity, View rowView) {
        super(rowView, 0);
        this.activity = activity;
        rowView.setOnClickListener(v -> openConverter());
    }

    public void openConverter() {
        if (activity instanceof BaseActivity && Control.getInstance().getAuthStore().isFxConversionAllowed()) {
            UiUtil.openConverter((BaseActivity) activity);
        }
    }
}
