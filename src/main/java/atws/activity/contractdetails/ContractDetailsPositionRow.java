/*
 * Shows a position row with three parts: a signed position figure prefixed by a short or long
 * label, an optional daily P&L value, and a zigzag icon that opens option exercise for the current
 * record. bindRecord stores the record, hides the position and P&L views unless the position is a
 * non-zero number, then calls updateValue and updatePnlText. Colours come from the inherited
 * palette, resolved from the theme of the view passed to the constructor.
 */
package atws.activity.contractdetails;

import app.quoteinfo.ui.ValueCell;
import app.attrs.Client;
import app.contracts.SecurityType;
import portfolio.PositionUtils;
import resources.AndroidResources;
import app.logging.StringUtils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.OptionExerciseUtil;

import control.Control;
import control.Record;

public class ContractDetailsPositionRow extends ContractDetailsColorBase {
    /**
     * Set by setRecord or bindRecord and read by the zigzag click and by updateValue. It is null
     * before the first bind.
     */
    public Record record;
    public final View zigzagIcon;
    public TextView pnlLabelView;
    public TextView pnlValueView;
    public ValueCell positionHolder;

    public ContractDetailsPositionRow(View view) {
        super(view.getContext());
        int labelViewId = getPositionLabelId();
        // A subclass returns Integer.MIN_VALUE from getPositionLabelId to have no position cell;
        // positionHolder then stays null.
        if (labelViewId != Integer.MIN_VALUE) {
            positionHolder = new ValueCell(view, labelViewId, PrivacyDisplayMode.HIDE_PASSTHROW_CLICK);
        }
        zigzagIcon = view.findViewById(R.id.zigzagIcon);
        if (zigzagIcon != null) {
            zigzagIcon.setOnClickListener(this::onZigzagClicked);
        }

        // The P&L views are looked up only when daily P&L is enabled at construction. Otherwise
        // they stay null and updatePnlText does nothing.
        if (Client.getInstance2().isDailyPnlEnabled()) {
            pnlValueView = view.findViewById(R.id.pnl_value);
            pnlLabelView = view.findViewById(R.id.pnl_label);
            if (pnlLabelView != null) {
                pnlLabelView.setText(R.string.PnL);
            }
        }
    }

    private void onZigzagClicked(View view) {
        OptionExerciseUtil.openOptionExercise(record);
    }

    public int getShortLabelId() {
        return R.string.SHORT_2;
    }

    public int getLongLabelId() {
        return R.string.LONG_2;
    }

    public int getPositionLabelId() {
        return R.id.position_label;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    /**
     * isBuy here is the live-and-unlocked flag from bindRecord; it selects the buy background and
     * the highlight text colour. Otherwise side 1 gives the sell background and pickColor receives
     * side 6 as its buy flag and side 1 as its sell flag. The text turns italic when isHighlighted
     * is true.
     */
    public void updatePnlText(String pnlText, boolean isBuy, int side, boolean isHighlighted) {
        if (pnlValueView != null) {
            boolean isSell = side == 1;
            boolean isMutualFund = side == 6;
            int pnlBackgroundColor = isBuy ? buyBackgroundColor : isSell ? sellBackgroundColor : neutralBackgroundColor;
            pnlValueView.setText(StringUtils.toDisplayString(pnlText));
            int textColor = isBuy ? highlightTextColor : pickColor(isMutualFund, isSell, pnlText);
            pnlValueView.setTextColor(textColor);
            pnlValueView.setBackgroundColor(pnlBackgroundColor);
            pnlValueView.setTypeface(null, isHighlighted ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    public void bindRecord(Record record, int side) {
        setRecord(record);
        String text = formatDescription(record, getPositionLabel(record));
        boolean visible = PositionUtils.isNonZeroNumber(text);
        if (positionHolder != null) {
            positionHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // The P&L views share the position cell's visibility.
        BaseUIUtil.setVisibleOrGoneAll(visible, pnlValueView, pnlLabelView);

        updateValue(text, record.isAutoSuffixed());

        boolean dailyPnlBuy = record.isLiveData() && !Control.getInstance().getAuthStore().isAccountLocked();
        String pnlText = Client.getInstance2().isDailyPnlEnabled() ? record.getDailyPnlText() : "";
        updatePnlText(pnlText, dailyPnlBuy, side, record.isHighlighted());
    }

    /** The colour of the value text: the highlight colour, whatever the value's sign. */
    public int getValueTextColor(String value) {
        return getHighlightColor();
    }

    /** Hook for the position text before it is shown; as it is by default. */
    public String formatDescription(Record record, String description) {
        return description;
    }

    /**
     * A null value is treated as "0". Exactly "0" gets no label, a value starting with "-" gets
     * the short label, and any other value gets the long label. For example, "-100" becomes the
     * short label string, a space and the bidi-wrapped "-100". "0.0" is not equal to "0", so it
     * still gets the long label.
     */
    public void updateValue(String value, boolean autoFontSize) {
        if (value == null) {
            value = "0";
        }
        boolean empty = value.equals("0");
        boolean negative = value.startsWith("-");
        String prefix = empty ? "" : AndroidResources.getString(negative ? getShortLabelId() : getLongLabelId()) + " ";
        String formattedValue = prefix + BaseUIUtil.wrapWithBidi(value);
        SpannableString positionValue = BaseUIUtil.getAutoSuffixedText(formattedValue, autoFontSize);

        // The position is always drawn in the highlight colour, whatever its sign.
        final int itemColor = getHighlightColor();

        if (positionHolder != null) {
            positionHolder.setTextAndColor(positionValue, itemColor);
        }

        if (zigzagIcon != null) {
            // With no record bound, the zigzag target is null.
            String target = record != null ? record.getZigzagTarget() : null;
            OptionExerciseUtil.updateVisibility(zigzagIcon, target);
        }
    }

    /**
     * Bonds are labelled by their bond identifier and all other types by the description.
     */
    public static String getPositionLabel(Record record) {
        return SecurityType.isBond(record.getSecurityType()) ? record.getBondIdentifier() : record.getDescription();
    }
}
