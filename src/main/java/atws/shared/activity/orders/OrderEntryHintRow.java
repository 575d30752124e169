/*
 * Text row that shows the order's remark as an error, or else its order note as a description. It
 * becomes read-only only while the order has one of the two.
 */
package atws.shared.activity.orders;

import app.logging.StringUtils;

import app.resources.StringIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.view.View;

import orders.OrderData;

/**
 * Order description / warning.
 */
public class OrderEntryHintRow extends OrderParamItemText {

    public final OrderEntryDataHolder dataHolder;

    public OrderEntryHintRow(Activity parent, OrderEntryDataHolder dataHolder, View panel) {
        super(parent, panel, ViewIds.d2);
        this.dataHolder = dataHolder;
    }

    @Override
    public void applyRecord(Object r) {
        // The record must be an OrderData, or the cast throws. A remark wins over a note, and with
        // neither the title and text keep their previous values.
        OrderData oData = (OrderData) r;
        String errorText = oData.getRemark();
        if (StringUtils.isNotEmpty(errorText)) {
            getPicker().setTitle(StringIds.a7);
            getTextView().setText(errorText);
        } else {
            String descText = oData.getOrderNote();
            if (StringUtils.isNotEmpty(descText)) {
                getPicker().setTitle(StringIds.i7);
                getTextView().setText(descText);
            }
        }
    }

    @Override
    public void onUpdate() {
        OrderData oData = dataHolder != null ? dataHolder.getOrder() : null;

        // Needs the row to be applicable, an order from the holder and a non-empty remark or note;
        // the result is passed to setReadOnly.
        boolean visible = isApplicable() && oData != null &&
                StringUtils.isAnyNotEmpty(oData.getRemark(), oData.getOrderNote());

        setReadOnly(visible);
    }
}
