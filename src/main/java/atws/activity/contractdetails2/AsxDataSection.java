/*
 * Builds a contract details section that stays hidden until a record arrives with ASX data. It
 * then inflates one name/value row per AsxDataField and shows itself. createCallbacks asks only
 * for tag477. onRecordChangedOnUi fills the rows once, guarded by the populated flag, so later
 * record updates do not refresh the values. populateAsxFields and showMultiplierTooltip are
 * static, so another screen can build the same rows into its own container and layout.
 */
package atws.activity.contractdetails2;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.contracts.ContractDescription2;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import resources.StringResources;

import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils2;

import control.Record;

/**
 * Section that stays hidden until a record carries ASX data, then lists AsxDataField rows.
 */
public class AsxDataSection extends BaseCdSectionWrapper {
    public static final CdSectionWrapperId asxPersistentType = CdSectionWrapperId.ASX;

    /**
     * Set after the first fill so repeated record updates do not append a second copy of every
     * row.
     */
    public boolean populated;
    public ViewGroup dataContainer;

    public AsxDataSection(ViewGroup container, ContractDetailsHost host, ContractDescription2 contract) {
        super(asxPersistentType.getId(), container, host, contract, R.layout.contract_details_section_asx_data, R.string.FINANCIAL_INSTRUMENT_DESCRIPTION);
    }

    @Override public void bindData(Object data) {
        // no-op
    }

    @Override public void onContentInflated() {
        // The section stays hidden until onRecordChangedOnUi sees non-null asxData.
        getRootView().setVisibility(View.GONE); // initially hide
        dataContainer = (ViewGroup) getRootView().findViewById(R.id.container);
    }

    @Override public FlagSet createCallbacks() {
        return new FlagSet(MarketDataField.tag477);
    }

    @Override public void onRecordChangedOnUi(Record record) {
        if (record.asxData() != null) {
            // Rows are inflated only on the first record that carries ASX data. Values from later
            // records are not written into the existing rows.
            if (!populated) {
                populateAsxFields(getHost().getHostActivity().getLayoutInflater(), dataContainer, R.layout.asx_data_name_value, record);
                populated = true;
                getRootView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Appends one row per AsxDataField constant, in enum order. Calling it twice on the same
     * container duplicates every row.
     */
    public static void populateAsxFields(LayoutInflater layoutInflater, ViewGroup container, int layout, Record record) {
        for (AsxDataField field : AsxDataField.values()) {
            int labelResId = field.labelResourceId();
            String value = field.value(record);
            View row = layoutInflater.inflate(layout, container, false);
            TextView labelView = (TextView) row.findViewById(R.id.label);
            labelView.setText(labelResId);
            TextView valueView = (TextView) row.findViewById(R.id.value);
            valueView.setText(value);
            // Only fields whose getTooltip() is positive get the visible info icon and click
            // handler; the rest keep the layout's default icon visibility.
            if (field.getTooltip() > 0) {
                // multiplier has toolTip
                ImageView tooltipIcon = (ImageView) row.findViewById(R.id.infoSign);
                tooltipIcon.setVisibility(View.VISIBLE);
                tooltipIcon.setOnClickListener(view -> showMultiplierTooltip(tooltipIcon, view));
            }
            container.addView(row);
        }
    }

    public static void showMultiplierTooltip(ImageView anchorView, @SuppressWarnings("unused") View clickedView) {
        SpannableString spannableString = null;
        // The "show more" link is added only when the feature filter accepts a null argument.
        // Otherwise the popup shows just the tooltip text.
        if (LinksUtils2.featureFilter.test(null)) {
            ClickableSpan clickableSpan = new AsxShowMoreSpan();
            String showMore = StringResources.getString(R.string.SHOW_MORE);
            spannableString = new SpannableString(showMore);
            spannableString.setSpan(clickableSpan, 0, showMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        CharSequence charSequence = StringResources.getString(R.string.ASX_MULTIPLIER_TOOLTIP);

        if (spannableString != null) {
            // The tooltip text, a newline and the clickable span are joined with TextUtils.concat,
            // which keeps the span so the link stays tappable inside the popup.
            charSequence = TextUtils.concat(charSequence, "\n", spannableString);
        }

        BaseUIUtil.showPopupAtLocation(anchorView, charSequence);
    }

    public boolean isSectionVisible() {
        return getRootView().getVisibility() == View.VISIBLE;
    }
}
