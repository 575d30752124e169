/*
 * Runs a screen that changes the price of an existing order. The constructor reads the order id,
 * conid/exchange, base and new price strings, the side and a parcelled order key from the intent.
 * It rebuilds the order rules and colours the order button by side. setController must be called
 * before anything that uses controller or dialog: it creates the price picker and writes the
 * summary. The chosen price goes from the picker into controller.setPrice and, in confirmOrder,
 * into controller.updateQuantity.
 */
package app.fenvenia;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.ResourceUtils;
import atws.shared.util.BaseUIUtil;
import control.PriceRule;
import orders.OrderKey;
import orders.OrderRulesResponse;

public class OrderConfirmHelper {
    public final ViewHost host;
    public final View view;
    public final OrderRulesResponse orderRules;
    public char orderSide;
    public Long orderId;
    public String conidExchange;
    public OrderDialogCallback controller;
    public String basePrice;
    public String newPrice;
    public TextView priceText;
    /**
     * Created in showPriceDialog and null until setController runs, so confirmOrder and saveState
     * need that call first.
     */
    public OrderTypePicker dialog;

    public OrderConfirmHelper(ViewHost host, View view, Intent intent) {
        this.host = host;
        this.view = view;
        conidExchange = intent.getStringExtra("atws.activity.conidExchange");
        // When an extra is missing, the order id defaults to 0 and the side to '0'. '0' is not
        // 'B', so it gets the sell colours and the sell label.
        orderId = intent.getLongExtra("atws.act.order.orderId", 0L);
        basePrice = intent.getStringExtra("atws.activity.alrafen.basePrice");
        newPrice = intent.getStringExtra("atws.activity.alrafen.newPrice");
        orderSide = intent.getCharExtra("atws.act.contractdetails.orderSide", '0');
        // From API 33 on, the typed getParcelableExtra is used; earlier versions use the untyped
        // call with a cast.
        OrderKey orderKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("atws.act.order.orderRules", OrderKey.class) : (OrderKey) intent.getParcelableExtra("atws.act.order.orderRules");
        // A missing key stops construction with IllegalArgumentException.
        if (orderKey == null) {
            throw new IllegalArgumentException("Order rules were not found in intent");
        }
        orderRules = OrderRulesResponse.fromSnapshot(orderKey);
        priceText = (TextView) findView(ViewIds.price_summary);
        setupButton();
    }

    public View findView(int id) {
        return view.findViewById(id);
    }

    /**
     * A negative controller price means unset, so it is seeded from newPrice parsed by the rule. A
     * positive price is formatted, and zero returns newPrice unchanged. Example: price -1 and
     * newPrice "12.5" store 12.5, and the formatted 12.5 is returned.
     */
    public final String resolvePrice(PriceRule snapshot) {
        if (controller.getPrice() < 0.0) {
            controller.setPrice(snapshot.parse(newPrice).getValue());
        }
        if (controller.getPrice() > 0.0) {
            return snapshot.toPrice(controller.getPrice()).toString();
        }
        return newPrice;
    }

    public void showPriceDialog() {
        PriceRule snapshot = controller.getOrderRules().getPriceRules();
        String adjustedPrice = resolvePrice(snapshot);
        // The picker gets the price increment at the price (its step) along with both price strings.
        double price = snapshot.parseAuto(controller.getOrderRules().convertPrice(adjustedPrice)).getValue();
        dialog = new OrderTypePicker(host.getRootView2(),
                host.getLayoutInflater(), snapshot, newPrice, adjustedPrice, price, host.getContentResId());
        dialog.setListener(new OrderTypePicker.SelectionListener() {
            @Override
            public void onSelected(CharSequence charSequence) {
                PriceRule snapshot = controller.getOrderRules().getPriceRules();
                controller.setPrice(snapshot.parse(charSequence.toString()).getValue());
                updateSummary();
            }
        });
    }

    public void setController(OrderDialogCallback controller) {
        // controller must be set first, because showPriceDialog and updateSummary both read it.
        this.controller = controller;
        showPriceDialog();
        updateSummary();
    }

    public void setupButton() {
        Button button = (Button) findView(ViewIds.order_button);
        if (orderSide == 'B') {
            button.setBackgroundTintList(BaseUIUtil.getThemeColorStateList(button.getContext(), ColorIds.buy_button_tint));
            button.setTextColor(BaseUIUtil.getThemeColorStateList(button.getContext(), ColorIds.buy_button_text));
        } else {
            button.setBackgroundTintList(BaseUIUtil.getThemeColorStateList(button.getContext(), ColorIds.sell_button_tint));
            button.setTextColor(BaseUIUtil.getThemeColorStateList(button.getContext(), ColorIds.sell_button_text));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The button's only action here is to set the host's title resource id to 0.
                host.setTitleResId(0);
            }
        });
    }

    /**
     * Id 13 gives the price dialog and 16 the error dialog; any other id returns null.
     */
    public Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        if (dialogId == 13) {
            dialog = controller.getPriceDialog();
        } else if (dialogId != 16) {
            dialog = null;
        } else {
            dialog = controller.getErrorDialog();
        }
        return dialog;
    }

    public void confirmOrder() {
        // Sends the picker's selected price, not the value stored in controller.
        controller.updateQuantity(orderId, dialog.getSelectedPrice());
    }

    /**
     * Copies the picker's price into controller.
     */
    public void saveState(Bundle outState) {
        controller.setPrice(dialog.getSelectedPrice());
    }

    public OrderRulesResponse getOrderRules() {
        return orderRules;
    }

    public char getOrderSide() {
        return orderSide;
    }

    /**
     * Builds HTML in the form from <b>base </b> to <b>new </b>, places it with the side label into
     * the summary string, and shows it as a Spanned.
     */
    public void updateSummary() {
        PriceRule snapshot = controller.getOrderRules().getPriceRules();
        String displayPrice = resolvePrice(snapshot);
        StringBuffer summary = new StringBuffer(ResourceUtils.getString(StringIds.price_change_from));
        summary.append(" <b>").append(basePrice).append(" </b>");
        summary.append(ResourceUtils.getString(StringIds.price_change_to)).append(" <b>").append(displayPrice).append(" </b>");
        String sideLabel = ResourceUtils.getString(orderSide == 'B' ? StringIds.buy : StringIds.sell);
        String summaryText = ResourceUtils.formatString(StringIds.modify_order_summary, sideLabel, summary.toString());
        priceText.setText(BaseUIUtil.htmlToSpanned(summaryText));
    }
}
