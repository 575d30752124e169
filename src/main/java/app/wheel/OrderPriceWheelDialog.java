/*
 * Price wheel dialog for a quantity order parameter, whose layout puts two square option views
 * beside a NumberFieldFormatter wheel. While the base constructors run, initWheel creates that
 * wheel and keeps its scroll view as _tw. readIntent then sizes the wheel from a width narrowed by
 * the two options, and the wheel's applyConfig takes two more rows off and starts the wheel at one
 * increment. Afterwards the constructor sets the step from the order entry and selects its current
 * text on the bar. It also sends a tapped option's parsed text to the listener and highlights the
 * option that matches the current text.
 */
package app.wheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.activity.orders.OrderParamItemQuantity;
import atws.shared.ui.component.EditablePanel;
import atws.shared.ui.component.FormattedValueSource;
import atws.shared.ui.component.NumberFieldFormatter;
import atws.shared.ui.component.PriceIncrementRule;
import atws.shared.ui.component.TextSelectionBar;
import atws.shared.ui.component.WheelScrollView;

import app.logging.StringUtils;

import resources.AndroidResources;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * The editor wheel that is shown in price fields, with two option buttons next to the wheel.
 */
public class OrderPriceWheelDialog extends DecimalWheelDialog {

    /**
     * Has no initializer, so the bar stored by createScrollView during the base constructor is
     * kept.
     */
    public TextSelectionBar _tw;

    public final OrderParamItemQuantity orderEntry;

    public OrderPriceWheelDialog(Activity activity, Intent intent, final WheelEditorDialog.OnWheelValueListener listener,
                                 ViewGroup wheelStub,
                                 OrderParamItemQuantity orderEntry,
                                 View anchor)
    {
        super(activity, intent, listener, wheelStub, anchor);

        NumberFieldFormatter wheel = (NumberFieldFormatter) getEditorComponent();
        wheel.setStep(orderEntry.getPriceStepValue());
        String text = StringUtils.notNull(orderEntry.getDisplayText()).trim();
        // Stays null if the wheel never created its scroll view.
        if (_tw != null) {
            _tw.setSelectedText(text);
        }

        // Assigned only now, after the base constructors; the wheel's parseValue reads this field,
        // so it must not be called before this line.
        this.orderEntry = orderEntry;

        final View.OnClickListener webListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the option's label with the order entry's rules; when the order entry
                // returns null, null is passed on to the listener.
                Double value = OrderPriceWheelDialog.this.orderEntry.parseValue(((TextView) v).getText().toString());
                listener.onValueSet(OrderPriceWheelDialog.this, value == null ? null : value);
            }
        };

        EditablePanel panel = getEditorComponent();
        View primaryView = panel.findChild(ViewIds.primary_option);
        primaryView.setOnClickListener(webListener);

        View secondaryView = panel.findChild(ViewIds.secondary_option);
        secondaryView.setOnClickListener(webListener);

        // highlight the option that matches the current value
        if (StringUtils.stringsEqual(text, OrderParamItemQuantity.PRIMARY_OPTION)) {
            primaryView.setBackgroundDrawable(AndroidResources.getDrawable(ResourceIds.option_highlight));
        } else if (StringUtils.stringsEqual(text, OrderParamItemQuantity.SECONDARY_OPTION)) {
            secondaryView.setBackgroundDrawable(AndroidResources.getDrawable(ResourceIds.option_highlight));
        }
    }

    @Override
    public int computeWidth(Intent intent) {
        int width = super.computeWidth(intent);
        int slotHeight = getSlotHeight();
        // Example: a screen 1080 wide with a slot height of 66 leaves 948, so readIntent sets 948
        // / 66 - 1 = 13 rows and applyConfig then makes it 11.
        return width - slotHeight * 2; // subtract 2 buttons widths (they are square)
    }

    @Override
    public ViewGroup createContentView(Context context) {
        final int layout = LayoutIds.order_price_wheel_dialog;
        return (ViewGroup) LayoutInflater.from(context).inflate(layout, null);
    }

    @Override
    public void initWheel(ViewGroup container) {
        setWheelComponent(new NumberFieldFormatter(container, 1.0) {

            @Override
            public double parseValue(CharSequence text, double defaultValue) {
                String t = text.toString();
                // The parsed price is truncated to a whole number, so a text the order entry reads
                // as 12.7 gives 12; empty text gives the default, truncated the same way.
                return Double.valueOf(StringUtils.isNotEmpty(t) ? orderEntry.parseValue(t).doubleValue() : defaultValue).intValue();
            }

            @Override
            public WheelScrollView createScrollView() {
                WheelScrollView _tmp = super.createScrollView();
                // Runs during the base constructor; keeps the bar for the constructor's text
                // selection.
                _tw = (TextSelectionBar) _tmp;
                return _tmp;
            }

            @Override
            public FormattedValueSource[] createWheelItems(PriceIncrementRule rule) {
                final FormattedValueSource[] _wi = {
                        new FormattedValueSource(rule) {
                            @Override
                            public int getSize() {
                                // Raises the single item's size to at least the length of the
                                // longer trimmed option label.
                                return Math.max(Math.max(super.getSize(), OrderParamItemQuantity.SECONDARY_OPTION.trim().length()),
                                        OrderParamItemQuantity.PRIMARY_OPTION.trim().length());
                            }
                        }
                };
                configureItems(rule.getDisplayMode(), _wi);

                return _wi;
            }

            @Override
            public void applyConfig(PriceIncrementRule rule) {
                // Two rows fewer than readIntent computed, and the lowest price is one increment.
                rule.setDisplayMode(rule.getDisplayMode() - 2);
                rule.setMinPrice(rule.getIncrement());
                super.applyConfig(rule);
            }
        });
    }
}
