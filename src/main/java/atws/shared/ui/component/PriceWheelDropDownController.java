/*
 * Drives a price wheel shown as a drop-down for order entry. It formats wheel values as prices
 * under a price rule and parses typed text back. When a market data record is given, an info panel
 * shows bid, ask and last. The first wheel item built subscribes a listener to the record, and its
 * updates fill the panel through PriceWheelInfoHandler and relabel every wheel item; notifyChanged
 * unsubscribes it. Clicks in the panel pick a price, send an order, or clear the price and apply a
 * market order.
 */
package atws.shared.ui.component;

import resources.StringResources;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.logging.StringUtils;

import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.activity.orders.OrderEntryField;
import atws.shared.activity.orders.OrderStatusHandler;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.activity.wheeleditor.PriceWheelTextViewContainer;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.Notifier;

import control.ContractProvider;
import control.FractionalPrice;
import control.PriceRule;
import control.Record;

import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import utils.CommonUtils2;

public class PriceWheelDropDownController extends NumberFieldFormatter implements Notifier {
    /**
     * Field set handed to the record through the listener's getContractInfo.
     */
    public static final FlagSet DROP_DOWN_STYLE = new FlagSet(MarketDataField.tag4, MarketDataField.tag6, MarketDataField.tag93);
    /**
     * Text shown for a missing price; onTextEntered ignores it when it is entered.
     */
    public static final String EMPTY_TEXT = StringResources.getString(StringIds.empty_price);

    public final OrderStatusHandler activity;
    public final OrderEntryField priceProvider;
    public final PriceWheelInfoHandler infoView;
    public final PriceRule priceRules;
    public final Record record;
    /**
     * Created by the first DropDownWheelItem when an info panel exists. All later items share it,
     * and notifyChanged unsubscribes it.
     */
    public ContractProvider orderListener;
    public final boolean showTitle;

    public PriceWheelDropDownController(ViewGroup wheelScrollerLayout, double modifier, PriceRule rules, Record r, boolean enableEmptyState,
                                        final OrderStatusHandler activity, OrderEntryField priceProvider, boolean showTitle) {
        super(wheelScrollerLayout, modifier, enableEmptyState);
        this.activity = activity;
        this.priceProvider = priceProvider;
        priceRules = rules;

        record = r;

        View dropDownContainer = wheelScrollerLayout.findViewById(ViewIds.drop_down_container);
        View infoContainer = wheelScrollerLayout.findViewById(ViewIds.price_info_container);
        View infoHeader = infoContainer.findViewById(ViewIds.price_info_header);
        infoHeader.setVisibility(android.view.View.GONE);
        // Without a record the info panel stays hidden and infoView is null, so no wheel item
        // subscribes for updates.
        infoContainer.setVisibility(hasRecord() ? View.VISIBLE : View.GONE);
        // The side passed in is the activity's action code; the panel shows the buy row for 'B' or
        // the sell row for 'S'.
        infoView = hasRecord() ? new PriceWheelInfoHandler(infoContainer, dropDownContainer, enableEmptyState,
                priceProvider.isValueSelectable(), activity.getActionCode()) : null;
        this.showTitle = showTitle;
    }

    /**
     * When showTitle is false the item gets a null label.
     */
    @Override
    public WheelScrollView createLinkButton(View.OnClickListener clickListener, String s) {
        return new DropDownWheelItem(getRoot(), clickListener, !showTitle ? null : s);
    }

    /**
     * Unsubscribes the listener from the record. Does nothing when there is no record or no item
     * has subscribed yet.
     */
    @Override
    public void notifyChanged() {
        if (record != null && orderListener != null) {
            record.unsubscribe(orderListener);
        }
    }

    public final void sendOrderRequest() {
        activity.applyOrder(new OrderTypeSpec(OrderTypeToken.IBOT.getCode()), true);
    }

    public static FlagSet getDefaultStyle() {
        return DROP_DOWN_STYLE;
    }

    public boolean hasRecord() {
        return record != null;
    }

    public static String getEmptyText() {
        return EMPTY_TEXT;
    }

    /**
     * Sets the wheel's lowest value by rule kind. Fractional rules go down to -1e6, adjustable
     * rules to 0, and others keep the increment rule's own minimum. For an adjustable rule with
     * start value -5, the wheel starts at 0.
     */
    @Override
    public FormattedValueSource[] createWheelItems(PriceIncrementRule incrementRule) {
        double minValue = 0;
        if (priceRules.isFractional()) {
            minValue = -1e+6;
        } else if (priceRules.isAdjustable()) {
            minValue = 0;
        } else {
            minValue = incrementRule.getMinPrice();
        }
        // Edits go to the object returned by copy(). The start value is raised to the minimum when
        // it lies below it.
        PriceIncrementRule rule = incrementRule.copy().setMinPrice(minValue);
        if (incrementRule.getStartValue() < minValue) {
            rule.setStartValue(minValue);
        }
        return super.createWheelItems(rule);
    }

    /**
     * Entering the empty-price text only logs and leaves the value alone.
     */
    @Override
    public void onTextEntered(String s) {
        if (!StringUtils.areEqual(s, EMPTY_TEXT)) {
            super.onTextEntered(s);
        } else {
            CommonUtils2.logDebug("PriceWheelConrollerForDropDown.onItemClicked ignored " + s);
        }
    }

    @Override
    public String formatPrice(double price) {
        // Wheel values are step counts, so value 25 with step 0.05 formats as 1.25.
        // Double.MIN_VALUE formats as the none label.
        return price != Double.MIN_VALUE ? OrderUtils.formatPrice(price * getStep(), priceRules) : PriceRule.noneLabel;
    }

    @Override
    public Double parseText(String s) {
        // The none label maps to PriceRule.minValue. Text the rule cannot parse falls back to the
        // base parser, and a result equal to the rule's max value yields null.
        if (PriceRule.isNoneLabel(s)) {
            return PriceRule.minValue;
        }
        FractionalPrice parsed = priceRules.parse(s);
        double value = parsed != null ? parsed.getValue() : super.parseText(s);
        if (PriceRule.isMaxValue(value)) {
            return null;
        }
        return value;
    }

    /**
     * Wheel item whose view carries the price labels; building one may also start the record
     * subscription.
     */
    public final class DropDownWheelItem extends TextSelectionBar {

        public final String label;

        @Override
        public WheelScrollView.ItemHolder createItemView(LayoutInflater inflater) {
            PriceWheelTextViewContainer inflate = (PriceWheelTextViewContainer) inflater.inflate(LayoutIds.price_wheel_text_view_container, null, false);
            // Only the item label is set here; the record listener fills in the bid, ask, last and
            // open interest labels later.
            inflate.setLabels(null, null, null, label, null);
            return new WheelScrollView.ItemHolder(inflate.getInputView(), inflate);
        }

        @Override
        public void loadResources(Resources resources) {
            setTextSize2(StringResources.getDimension(DimenRes.price_wheel_text_size));
        }

        /**
         * Empty or null input gives null. Other text goes through parseValue with Double.MAX_VALUE
         * as the second argument, then through the outer formatPrice, and is trimmed.
         */
        public final String formatPrice(String s) {
            return StringUtils.isNotEmpty(s) ? PriceWheelDropDownController.this.formatPrice(parseValue(s, Double.MAX_VALUE)).trim() : null;
        }

        public DropDownWheelItem(ViewGroup wheelScrollerLayout, View.OnClickListener clickListener, String s) {
            super(wheelScrollerLayout, clickListener, s);
            label = s;

            // The null check on orderListener keeps it to one subscription per controller, however
            // many items are built.
            if (infoView != null && orderListener == null) {
                orderListener = new ContractProvider() {
                    @Override
                    public FlagSet getContractInfo() {
                        return getDefaultStyle();
                    }

                    @Override
                    public void onRecordUpdate(Record recordUpdate) {

                        // Bid and ask come back null when the record field is empty, while last
                        // uses the empty-price text instead. Open interest comes from the update,
                        // not from the stored record.
                        final String bid = formatPrice(record.getBid());
                        final String ask = formatPrice(record.getAsk());
                        final String last = StringUtils.isNotEmpty(record.getLast()) ? formatPrice(record.getLast()) : getEmptyText();
                        final String openInterest = recordUpdate.getOpenInterest();

                        // The info panel applies these values after its own 100 ms delay.
                        PriceWheelInfoHandler.updateTexts(infoView, bid, ask, last, openInterest);

                        final LinearLayout wheel = getItemsLayout();
                        // Relabelling is posted to the wheel's view queue so it runs on the UI
                        // thread. Every child must be a PriceWheelTextViewContainer or the cast
                        // fails.
                        wheel.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < wheel.getChildCount(); i++) {
                                    ((PriceWheelTextViewContainer) wheel.getChildAt(i)).setLabels(bid, ask, last, label, openInterest);
                                }
                            }
                        });
                    }
                };
                record.subscribe(orderListener);
            }
        }
    }

    /**
     * Wires the price info panel: the bid, ask and last rows, marker views, buy, sell, clear and
     * more-options rows, and a delayed task that writes the latest prices.
     */
    public class PriceWheelInfoHandler extends Handler {
        public final View root;
        public final View rowA;
        public final View rowB;
        public final View rowC;
        public final TextView valueA;
        public final TextView valueB;
        public final TextView valueC;
        public final TextView valueD;

        public final TextView labelA;
        public final TextView labelB;
        public final TextView labelC;

        public final TextView extraA;
        public final TextView extraB;
        public final TextView extraC;

        public final View buyRow;
        public final View sellRow;
        public final View rowD;

        public final View headerRow;

        public PriceWheelInfoHandler(View infoContainer, View dropDownContainer, boolean showOptions, boolean showSide, char side) {

            root = dropDownContainer;
            rowA = infoContainer.findViewById(ViewIds.bid_row);
            rowB = infoContainer.findViewById(ViewIds.last_row);
            rowC = infoContainer.findViewById(ViewIds.ask_row);
            rowD = infoContainer.findViewById(ViewIds.clear_price_row);
            // The value fields pair up as A bid, B ask and C last, while rowB is the last row and
            // rowC the ask row; the click listener maps them accordingly.
            valueA = (TextView) infoContainer.findViewById(ViewIds.bid_value);
            valueB = (TextView) infoContainer.findViewById(ViewIds.ask_value);
            valueC = (TextView) infoContainer.findViewById(ViewIds.last_value);
            valueD = (TextView) infoContainer.findViewById(ViewIds.more_options);
            buyRow = infoContainer.findViewById(ViewIds.buy_row);
            sellRow = infoContainer.findViewById(ViewIds.sell_row);

            labelA = (TextView) infoContainer.findViewById(ViewIds.bid_label);
            labelB = (TextView) infoContainer.findViewById(ViewIds.ask_label);
            labelC = (TextView) infoContainer.findViewById(ViewIds.last_label);

            // Markers pair differently again: extraA ask, extraB last, extraC bid.
            extraA = (TextView) infoContainer.findViewById(ViewIds.ask_marker);
            extraB = (TextView) infoContainer.findViewById(ViewIds.last_marker);
            extraC = (TextView) infoContainer.findViewById(ViewIds.bid_marker);

            // Marker views are null-checked, unlike the other views, so a layout without them is
            // accepted; all markers start hidden.
            if (extraA != null) {
                extraA.setVisibility(android.view.View.GONE);
            }

            if (extraB != null) {
                extraB.setVisibility(android.view.View.GONE);
            }

            if (extraC != null) {
                extraC.setVisibility(android.view.View.GONE);
            }

            labelA.setText(StringResources.getString(StringIds.bid).toUpperCase());
            labelB.setText(StringResources.getString(StringIds.ask).toUpperCase());
            labelC.setText(StringResources.getString(StringIds.last).toUpperCase());

            headerRow = infoContainer.findViewById(ViewIds.price_info_header);

            valueA.setText("");
            valueB.setText("");
            valueC.setText("");

            // A click on a price row reports its value view to onViewClicked. Buy and sell rows
            // send an order and report null. Any other view, such as more-options or the
            // container, reports itself.
            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View item = v;
                    if (v == rowA) {
                        item = valueA;
                    } else if (v == rowC) {
                        item = valueB;
                    } else if (v == rowB) {
                        item = valueC;
                    } else if (v == buyRow || v == sellRow) {
                        sendOrderRequest();
                        item = null;
                    }
                    onViewClicked(item);
                }
            };

            rowA.setOnClickListener(clickListener);
            rowC.setOnClickListener(clickListener);
            rowB.setOnClickListener(clickListener);

            valueD.setOnClickListener(clickListener);
            buyRow.setOnClickListener(clickListener);
            sellRow.setOnClickListener(clickListener);

            // With showSide true and side 'S', only the sell row shows; with showSide false,
            // neither row does.
            BaseUIUtil.setVisibleOrGone(valueD, showOptions);
            BaseUIUtil.setVisibleOrGone(buyRow, showSide && side == 'B');
            BaseUIUtil.setVisibleOrGone(sellRow, showSide && side == 'S');

            infoContainer.setOnClickListener(clickListener);

            // The clear row appears only when the price field allows clearing.
            boolean clearable = priceProvider.isClearable();
            BaseUIUtil.setVisibleOrGone(rowD, clearable);
            if (clearable) {
                rowD.setOnClickListener(v -> onSubmitClick(v));
            }
        }

        /**
         * Order matters: the price is cleared before the market order is applied, and then the
         * click is reported.
         */
        public final void onSubmitClick(View v) {
            priceProvider.setValue(null);
            activity.applyOrder(new OrderTypeSpec(OrderTypeToken.MARKET.getCode()), false);
            onViewClicked(v);
        }

        public String primaryText;
        public String secondaryText;
        public String tertiaryText;

        /**
         * Static entry point used by the record listener; it forwards to setTexts.
         */
        public static void updateTexts(PriceWheelInfoHandler infoView, String primary, String secondary, String tertiary, String caption) {
            infoView.setTexts(primary, secondary, tertiary, caption);
        }

        public String caption;

        /**
         * Each call posts another run of updateTask after 100 ms. Every run reads the fields when
         * it executes, so it shows the latest values.
         */
        public final void setTexts(String primary, String secondary, String tertiary, String caption) {
            primaryText = primary;
            secondaryText = secondary;
            tertiaryText = tertiary;
            this.caption = caption;
            postDelayed(updateTask, 100);
        }

        public final Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                // An empty bid or ask shows the empty-price text and hides its marker. Last shows
                // only when bid, ask and last are all present and last differs from both. For
                // example, bid 1.25, ask 1.30 and last 1.30 shows the empty text.
                if (StringUtils.isNotEmpty(primaryText)) {
                    valueA.setText(primaryText);
                } else {
                    valueA.setText(getEmptyText());
                    if (extraC != null) {
                        extraC.setVisibility(android.view.View.GONE);
                    }
                }

                if (StringUtils.isNotEmpty(secondaryText)) {
                    valueB.setText(secondaryText);
                } else {
                    valueB.setText(getEmptyText());
                    if (extraA != null) {
                        extraA.setVisibility(android.view.View.GONE);
                    }
                }

                if (StringUtils.isNotEmpty(tertiaryText) && StringUtils.isNotEmpty(primaryText) && StringUtils.isNotEmpty(secondaryText)) {
                    valueC.setText(!StringUtils.areEqual(tertiaryText, secondaryText) && !StringUtils.areEqual(tertiaryText, primaryText) ? tertiaryText : getEmptyText());
                } else {
                    valueC.setText(getEmptyText());
                    if (extraB != null) {
                        extraB.setVisibility(android.view.View.GONE);
                    }
                }

                // Markers get the caption under the same conditions as their prices. The last
                // marker can get it even while last shows the empty text.
                if (extraA != null && StringUtils.isNotEmpty(secondaryText)) {
                    PriceWheelTextViewContainer.applyMarker(caption, extraA);
                }
                if (extraB != null && StringUtils.isNotEmpty(tertiaryText) && StringUtils.isNotEmpty(primaryText) && StringUtils.isNotEmpty(secondaryText)) {
                    PriceWheelTextViewContainer.applyMarker(caption, extraB);
                }
                if (extraC != null && StringUtils.isNotEmpty(primaryText)) {
                    PriceWheelTextViewContainer.applyMarker(caption, extraC);
                }

                // The header, hidden when the controller is built, appears with the first update.
                if (headerRow.getVisibility() != View.VISIBLE) {
                    headerRow.setVisibility(android.view.View.VISIBLE);
                }

                // -1 is MATCH_PARENT, so the drop-down container spans its parent's width.
                root.getLayoutParams().width = -1;
            }
        };
    }
}
