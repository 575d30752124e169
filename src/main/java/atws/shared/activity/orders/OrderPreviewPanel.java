/*
 * Binds one market record into an order preview header: a price status cell, change and quantity
 * texts, two optional aux rows, action buttons and link labels. The constructor looks up all
 * views, reads the theme colors once and wires one click listener to three views. bindRecord is
 * then called with fresh records. The editable flag decides which container shows and how the
 * buttons behave. In editable mode the action button is re-checked through a progress animation,
 * which calls refreshTask back. refreshTask re-checks the current record on the UI thread and
 * enables the button from the result.
 */
package atws.shared.activity.orders;

import resources.StringResources;

import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import atws.shared.ui.component.ProgressBarAnimation;
import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.Control;
import control.ExchangeUtils;
import control.Record;

public class OrderPreviewPanel {

    public final View header;
    public final TextView statusText;
    public final TextView priceText;
    public final TextView quantityText;
    public final View auxTopRow;
    public final TextView auxTopText;
    public final TextView extraTopText;
    public final View auxBottomRow;
    public final TextView auxBottomText;
    public final TextView extraBottomText;
    public final View actionView;
    public final View secondActionView;
    public final View fadeView;
    /**
     * Animates the two aux rows and their text views; the -1 entries fill slots that have no view.
     */
    public final ProgressBarAnimation progressAnimation;

    public final View readOnlyView;

    public final TextView linkText;
    public final TextView linkSubText;
    public final View editableView;
    public final int defaultTextColor;
    public final int negativeColor;
    public final int positiveColor;
    public final int accentColor;
    public final int neutralColor;
    public final int flaggedPositiveColor;
    public final int flaggedNegativeColor;

    public final Activity activity;
    public final Record record;
    /**
     * Changes only through enableEditing, which can turn editing on but never off.
     */
    public boolean editable;

    public OrderPreviewPanel(Activity trims, View host, View.OnClickListener clicks,
            boolean isEditable, Record record) {
        this.activity = trims;
        this.record = record;
        this.editable = isEditable;
        header = host.findViewById(ViewIds.order_header);
        statusText = (TextView) host.findViewById(ViewIds.status_text);
        priceText = (TextView) host.findViewById(ViewIds.price_text);
        quantityText = (TextView) host.findViewById(ViewIds.quantity_text);
        auxTopRow = host.findViewById(ViewIds.aux_top_row);
        auxTopText = (TextView) host.findViewById(ViewIds.aux_top_text);
        extraTopText = (TextView) host.findViewById(ViewIds.extra_top_text);
        auxBottomRow = host.findViewById(ViewIds.aux_bottom_row);
        auxBottomText = (TextView) host.findViewById(ViewIds.aux_bottom_text);
        extraBottomText = (TextView) host.findViewById(ViewIds.extra_bottom_text);
        actionView = host.findViewById(ViewIds.action_button);
        secondActionView = host.findViewById(ViewIds.second_action_button);
        fadeView = host.findViewById(ViewIds.fade_container);
        View tapView = host.findViewById(ViewIds.tap_area);
        // Both rows pass three extra text ids followed by -1, so the animation gets matching sets
        // for the top and bottom rows.
        progressAnimation = new ProgressBarAnimation(host, ViewIds.aux_top_row, ViewIds.aux_bottom_row, ViewIds.aux_top_text, ViewIds.extra_top_text,
                ViewIds.extra_top_text2, ViewIds.extra_top_text3, -1, ViewIds.aux_bottom_text, ViewIds.extra_bottom_text, ViewIds.extra_bottom_text2, ViewIds.extra_bottom_text3, -1);
        readOnlyView = host.findViewById(ViewIds.read_only_container);
        linkText = (TextView) host.findViewById(ViewIds.link_text);
        linkSubText = (TextView) host.findViewById(ViewIds.link_subtext);
        editableView = host.findViewById(ViewIds.editable_container);

        // Read before any bind changes the color, so it keeps the layout's own text color as the
        // default.
        defaultTextColor = statusText.getCurrentTextColor();
        accentColor = StringResources.getColor(ColorIds2.accent_color);
        neutralColor = BaseUIUtil.getColorFromAttr(trims, ColorIds.neutral_color);
        flaggedPositiveColor = BaseUIUtil.getColorFromAttr(trims, ColorIds.flagged_positive_color);
        flaggedNegativeColor = BaseUIUtil.getColorFromAttr(trims, ColorIds.flagged_negative_color);
        negativeColor = BaseUIUtil.getColorFromAttr(trims, ColorIds.negative_color);
        positiveColor = BaseUIUtil.getColorFromAttr(trims, ColorIds.positive_color);

        actionView.setOnClickListener(clicks);
        secondActionView.setOnClickListener(clicks);
        // The same listener serves the action button, the second action button and the tap area,
        // so it must tell them apart by view.
        tapView.setOnClickListener(clicks);
        updateVisibility();
    }

    public void setAlpha(float alpha) {
        fadeView.setAlpha(alpha);
    }

    public final void updateVisibility() {
        // Exactly one of the read-only and editable containers is visible, and the fade view
        // follows the editable one.
        BaseUIUtil.setVisible(readOnlyView, !editable);
        BaseUIUtil.setVisible(editableView, editable);
        BaseUIUtil.setVisible(fadeView, editable);
    }

    public final CharSequence formatStatus(int precision, String status) {
        CharSequence charSequence = BaseUIUtil.formatPrice(precision, status);
        return BaseUIUtil.applyPrecisionStyle(charSequence, precision);
    }

    public final Record currentRecord() {
        // Looks the record up again by key in Control, so the check uses the latest instance
        // rather than the one given at construction.
        return Control.getInstance().findRecord(record.getKey());
    }

    public final boolean checkSubmit(Record record) {
        if (editable) {
            // In editable mode the result comes from the animation, which gets refreshTask to call
            // when it needs a re-check; read-only panels always pass.
            return progressAnimation.startForRecord(record, refreshTask);
        }
        return true;
    }

    public void enableEditing() {
        // Calling it again once editable does nothing, so the views are not updated twice.
        if (!editable) {
            editable = true;
            updateVisibility();
        }
    }

    public void bindRecord(Record rec) {
        int background = BaseUIUtil.getTickState(rec, rec.getChange(), false);
        statusText.setBackgroundColor(BaseUIUtil.getTickBackground(background, accentColor, true, statusText.getContext()));
        statusText.setTextColor(BaseUIUtil.getTickTextColor(background, defaultTextColor, true, statusText.getContext()));
        int precision = rec.getPrecision();
        statusText.setText(formatStatus(precision, rec.getLastPrice()));

        String aux1 = rec.getAuxTop();
        String aux2 = rec.getAuxBottom();
        // True when at least one aux value is present; both rows are then shown and filled, and a
        // missing value is passed to formatAuxValue as null.
        boolean empty = aux1 != null || aux2 != null;

        BaseUIUtil.setShown(empty, auxTopRow);
        BaseUIUtil.setShown(empty, auxBottomRow);
        if (empty) {
            CharSequence aux1Long = BaseUIUtil.formatAuxValue(aux1, precision);
            auxTopText.setText(aux1Long);

            CharSequence aux2Long = BaseUIUtil.formatAuxValue(aux2, precision);
            auxBottomText.setText(aux2Long);
            // The extra text views are checked for null because these ids may be missing from a
            // layout.
            if (extraTopText != null) {
                extraTopText.setText(rec.getExtraTop());
            }
            if (extraBottomText != null) {
                extraBottomText.setText(rec.getExtraBottom());
            }
        }

        boolean flagged = ExchangeUtils.isFlagged(rec.getExchangeCode());
        String prc = rec.getChangeText();
        int color = neutralColor;
        // Zero change gives the neutral color. A negative change gives the negative color, or
        // flaggedNegativeColor on a flagged exchange code. Any other change gives the positive
        // pair. For example, a negative change on an unflagged code makes both the change and the
        // quantity text negativeColor.
        if (BaseUIUtil.isZeroChange(prc)) {
            color = neutralColor;
        } else if (BaseUIUtil.isNegativeChange(prc)) {
            color = flagged ? flaggedNegativeColor : negativeColor;
        } else {
            color = flagged ? flaggedPositiveColor : positiveColor;
        }

        CharSequence spanned = BaseUIUtil.applyPrecisionStyle(prc, precision);
        BaseUIUtil.setColoredText(spanned, priceText, color);

        BaseUIUtil.setColoredText(StringUtils.toDisplayText(rec.getQuantityText()), quantityText, color);

        updateButtons(rec);

        // The link label shows only in editable mode; the sub label is left to updateLinkLabels.
        if (editable) {
            linkText.setVisibility(View.VISIBLE);
            BaseUIUtil.updateLinkLabels(activity, linkText, linkSubText, rec);
        } else {
            linkText.setVisibility(View.GONE);
        }
        // The texts above can change width, so the header is laid out again.
        header.requestLayout();
    }

    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refreshButton();
        }
    };

    public void refreshButton() {
        if (activity != null) {
            // Posted to the UI thread because the animation may call refreshTask from elsewhere.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean active;
                    // Without editing or a record there is nothing to check, so the button stays
                    // enabled.
                    if (editable && record != null) {
                        active = checkSubmit(currentRecord());
                    } else {
                        active = true;
                    }
                    actionView.setEnabled(active);
                }
            });
        }
    }

    public final void updateButtons(Record rec) {
        boolean aSell = false;
        boolean aBuy = false;
        boolean buy = false;
        boolean sell = false;
        // When trading is not allowed, all four flags stay false and both buttons hide.
        if (control.Control.getInstance().getAuthStore().isTradingAllowed()) {
            String status = rec.getExchangeCode();

            // Parsed as editable || ((code null or at least 2 chars) && buyable). For example, a
            // read-only panel with a buyable two-letter code shows the action button; an editable
            // panel always counts as buy.
            buy = editable || (status == null || status.length() >= 2) && ExchangeUtils.isBuyable(status);
            // Only read-only panels can show the second (sell) button.
            sell = !editable && ExchangeUtils.isSellable(status);
            // editable panels keep the action hidden and re-check the current record instead
            if (buy) {
                aBuy = !editable;
                aSell = editable;
            }
        }
        BaseUIUtil.setVisible(actionView, aBuy);
        BaseUIUtil.setVisible(secondActionView, sell);

        // Editable panels start the submit check right away, instead of waiting for a click.
        if (aSell) {
            checkSubmit(currentRecord());
        }
    }

}
