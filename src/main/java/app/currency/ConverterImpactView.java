/*
 * Holds the impact preview of a conversion: clearValues hides the preview, bindData shows it, and
 * isShowing reports that visibility. bindList rebuilds the warnings list with one inflated row per
 * backend warning name, and onBound moves focus to a dedicated view. Numbers are formatted without
 * fraction digits.
 */
package app.currency;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.app.R;

import java.text.NumberFormat;
import java.util.List;

import order.state.OrderPreviewSession;
import utils.NumberUtils;

/**
 * Shows the impact preview of a currency conversion together with its warnings.
 */
public class ConverterImpactView extends CurrencyBalanceViewHolder {

    public final View rootView;
    public final View focusTaker;
    public final LinearLayout warningsContainer;

    public ConverterImpactView(View root) {
        super(root);
        rootView = root;
        focusTaker = root.findViewById(R.id.focus_taker);
        warningsContainer = root.findViewById(R.id.warnings_container);
    }

    @Override
    public void clearValues() {
        super.clearValues();
        // The whole preview is hidden after the base class clears its values.
        rootView.setVisibility(View.GONE);
    }

    @Override
    public NumberFormat createNumberFormat() {
        NumberFormat format = NumberUtils.newFormat();
        format.setMaximumFractionDigits(0);
        return format;
    }

    @Override
    public void bindData(OrderPreviewSession.ImpactPreviewResponse data) {
        // Only visibility changes here; this method does not read the response.
        rootView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBound() {
        focusTaker.requestFocus();
    }

    @Override
    public void bindList(List<OrderPreviewSession.QualifiedName> backendWarnings) {
        // Old rows are removed first so repeated binds do not stack warnings; an empty list leaves
        // the container empty.
        warningsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(warningsContainer.getContext());
        for (OrderPreviewSession.QualifiedName current : backendWarnings) {
            View rowView = inflater.inflate(R.layout.converter_impact_table_warning, null);
            ((TextView) rowView.findViewById(R.id.text)).setText(current.getName());
            warningsContainer.addView(rowView);
        }
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }
}
