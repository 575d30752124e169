/*
 * Drives the header above the full-screen chart. It looks up its labels and switch in the given
 * root view, reads theme colors once, and then refreshes the header from three inputs. Market-data
 * records arrive through postRecordUpdate, which defers bindRecord to the view's UI queue;
 * bindRecord sets price and colors and, through updateSymbolAndExchange, relabels the symbol and
 * exchange. Cursor callbacks from the chart swap the cursor panel for the header panel and fill in
 * price and time. The TV-mode switch is synced from ConfigStorage by updateTvModeSwitch and its
 * toggles go to the host, which also supplies the chart subscription behind the time zone label.
 */
package atws.chart;

import app.contracts.ContractDescription2;
import resources.StringResources;
import app.logging.StringUtils;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.Subscription;
import atws.shared.chart.BarGraphPainter;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.ExchangeUtils;
import control.Record;

/**
 * Header panel of the full-screen chart.
 * Owns cursor/header UI, graph update callbacks, last-price binding, symbol/exchange updates, and TV-mode
 * switch orchestration.
 */
public class ChartHeaderPanel implements ChartView.CursorListener {

    /**
     * Host contract for header-panel orchestration.
     */
    public interface ChartHeaderHost {
        /**
         * Host callbacks: showTooltip anchors the new-chart-mode tooltip on the switch,
         * setTvMode(true) and onTvModeOff receive switch toggles, and getChartSubscription may
         * return null, in which case updateTimeZone leaves the label unchanged.
         */
        void showTooltip(TextTooltip tooltip, View anchor);

        void onTvModeOff();

        void setTvMode(boolean enabled);

        ChartSubscription getChartSubscription();
    }

    public final ChartHeaderHost host;
    public final ContractDetailsViewModel contractDetails;
    public final View cursorPanel;
    public final View headerPanel;
    public final TextView timeZone;
    public final TextView lastPrice;
    public final TextView changePrice;
    public final TextView changePercent;
    public final TextView mdAvailability;
    public final TextView price;
    public final TextView time;
    public final SwitchCompat tvModeSwitch;
    public final TextView symbol;
    public final TextView extPosHolder;
    public final TextView exchangeLabel;
    public final View impactFeedbackIcon;
    /**
     * Theme colors resolved once in the constructor and never re-read; bindRecord picks one of
     * colorNa, colorNegative, colorPositive, colorFrozenUp and colorFrozenDown for both change
     * labels.
     */
    public final int colorNegative;
    public final int colorPositive;
    public final int colorNa;
    public final int colorFrozenUp;
    public final int colorFrozenDown;
    /**
     * transparentBlack and defaultTextColor are the fallbacks passed to the price background and
     * text color helpers in bindRecord.
     */
    public final int transparentBlack;
    public final int defaultTextColor;
    public final View root;

    /**
     * Create controller for the full-screen chart header.
     *
     * @param view root header container.
     * @param host owning host.
     * @param contractDetails contract details model.
     */
    public ChartHeaderPanel(View view, ChartHeaderHost host, ContractDetailsViewModel contractDetails) {
        this.host = host;
        this.root = view;
        this.contractDetails = contractDetails;
        final Context context = view.getContext();
        // requireViewById throws if an id is absent from the layout, so every view looked up here
        // must exist in the inflated header.
        cursorPanel = view.requireViewById(R.id.cursor_panel);
        headerPanel = view.requireViewById(R.id.header_panel);
        lastPrice = (TextView) view.requireViewById(R.id.last_price);
        BaseUIUtil.setAccessibilityLabelRes(lastPrice, R.string.LAST_PRICE, "LAST_PRICE");
        changePrice = (TextView) view.requireViewById(R.id.change_price);
        BaseUIUtil.setAccessibilityLabelRes(changePrice, R.string.CHANGE_PRICE_FULL, "CHANGE_PRICE");
        changePercent = (TextView) view.requireViewById(R.id.change_percent);
        BaseUIUtil.setAccessibilityLabelRes(changePercent, R.string.CHANGE_PERCENT, "CHANGE_PERCENT");
        mdAvailability = (TextView) view.requireViewById(R.id.md_availability);
        BaseUIUtil.setAccessibilityLabelRes(mdAvailability, R.string.MD_AVAILABILITY, "MD_AVAILABILITY");
        price = (TextView) view.requireViewById(R.id.price);
        BaseUIUtil.setAccessibilityLabelRes(price, R.string.PRICE, "PRICE");
        time = (TextView) view.requireViewById(R.id.time);
        BaseUIUtil.setAccessibilityLabelRes(time, R.string.TIME, "TIME");
        timeZone = (TextView) view.requireViewById(R.id.time_zone);
        BaseUIUtil.setAccessibilityLabelRes(timeZone, R.string.TIME_ZONE, "TIME_ZONE");
        extPosHolder = (TextView) view.requireViewById(R.id.ext_pos_holder);
        symbol = (TextView) view.requireViewById(R.id.symbol);
        exchangeLabel = (TextView) view.requireViewById(R.id.exchange_label);
        tvModeSwitch = (SwitchCompat) view.requireViewById(R.id.tv_mode);
        impactFeedbackIcon = view.requireViewById(R.id.impact_feedback_icon);
        colorNegative = BaseUIUtil.getThemeColor(context, R.attr.colorNegative);
        colorPositive = BaseUIUtil.getThemeColor(context, R.attr.colorPositive);
        colorNa = BaseUIUtil.getThemeColor(context, R.attr.na_color);
        colorFrozenUp = BaseUIUtil.getThemeColor(context, R.attr.frozen_up);
        colorFrozenDown = BaseUIUtil.getThemeColor(context, R.attr.frozen_down);
        transparentBlack = StringResources.getColor(R.color.transparent_black);
        // Captured from the layout before any record is bound; bindRecord later overwrites
        // lastPrice's text color, so reading it afterwards would lose the layout default.
        defaultTextColor = lastPrice.getCurrentTextColor();
        // Starts in header mode, then fills the symbol from contract details alone (no record yet,
        // so the extended-position label is untouched) and the time zone from whatever data the
        // host's chart subscription already holds; the host must answer getChartSubscription
        // during construction.
        setCursorMode(false);
        BaseUIUtil.setAccessibilityLabel(view, null, "WINDOW_HEADER_LAYOUT");
        updateSymbolAndExchange(null);
        updateTimeZone();
    }

    /**
     * Stops the "new chart mode" tooltip from being shown again.
     */
    public static void dismissNewChartTooltip() {
        // Persists the flag so updateTvModeSwitch stops showing the tooltip on later calls; it is
        // wired as the tooltip's dismiss action.
        ConfigStorage.instance.setNewChartModeTooltipPending(false);
    }

    @Override
    public void onCursorModeChanged(boolean cursorMode) {
        // requestLayout is needed because swapping which panel is visible changes the header's
        // measured size.
        setCursorMode(cursorMode);
        root.requestLayout();
    }

    @Override
    public void onCursorValue(BarGraphPainter.CursorValue cursorValue) {
        // Only the cursor panel's price and time change here; the header labels keep the values of
        // the last bound record.
        price.setText(cursorValue.priceText());
        time.setText(cursorValue.timeText());
    }

    /**
     * Handle TV mode switch toggles and delegate activity actions to the host.
     *
     * @param buttonView switch instance.
     * @param isChecked new checked value.
     */
    public final void onTvModeToggled(CompoundButton buttonView, boolean isChecked) {
        // Checked asks the host to enter TV mode only when ConfigStorage does not already report
        // it, so a switch restored to the stored state does not restart the mode. Unchecked always
        // goes to onTvModeOff, whatever the stored state.
        if (isChecked) {
            if (!ConfigStorage.instance.isTvChartMode()) {
                host.setTvMode(true);
            }
            return;
        }
        host.onTvModeOff();
    }

    /**
     * Render a record update into the header labels and mode-specific coloring.
     *
     * @param record live market-data record.
     */
    public final void bindRecord(final Record record) {
        // record must be non-null here, unlike updateSymbolAndExchange. The price state derived
        // from the last-price flags drives both the background and the text color of lastPrice.
        int mdAvailabilityColors = BaseUIUtil.getPriceState(record, record.lastPriceFlags(), false);
        View view = lastPrice;
        view.setBackgroundColor(BaseUIUtil.getPriceBackgroundColor(mdAvailabilityColors, transparentBlack, true, view.getContext()));
        TextView textView = lastPrice;
        textView.setTextColor(BaseUIUtil.getPriceTextColor(mdAvailabilityColors, defaultTextColor, true, textView.getContext()));
        int pips = record.getPips();
        // The last price is normalized with the record's pips and then formatted with the same
        // pips.
        lastPrice.setText(BaseUIUtil.formatPrice(BaseUIUtil.normalizePrice(pips, record.lastPrice()), pips));
        String changeText = record.changePrice();
        boolean isFreezed = ExchangeUtils.isFrozen(record.marketDataAvailability());
        // The local named colorNegative holds whichever color is chosen: a neutral change gives
        // colorNa; a negative change gives colorFrozenDown on frozen data, else colorNegative;
        // anything else gives colorFrozenUp or colorPositive. For example a negative change on
        // frozen data yields colorFrozenDown, which is then reused for the percent label.
        int colorNegative = BaseUIUtil.isNeutralChange(changeText) ? this.colorNa : BaseUIUtil.isNegativeChange(changeText) ? isFreezed ? this.colorFrozenDown : this.colorNegative : isFreezed ? this.colorFrozenUp : this.colorPositive;
        BaseUIUtil.setColoredText(BaseUIUtil.formatPrice(changeText, pips), changePrice, colorNegative);
        // Visibility tests the raw change text, not the formatted one, so an empty change hides
        // the label.
        BaseUIUtil.setVisible(changePrice, StringUtils.isNotEmpty(changeText));
        String percentText = StringUtils.nullToEmpty(record.changePercent());
        // A non-empty percent is forced left-to-right and wrapped, so "1.5%" shows as "(1.5%)"; a
        // null percent becomes empty and hides the label.
        if (StringUtils.isNotEmpty(percentText)) {
            percentText = '(' + BaseUIUtil.forceLtr(percentText) + ')';
        }
        BaseUIUtil.setColoredText(percentText, changePercent, colorNegative);
        BaseUIUtil.setVisible(changePercent, StringUtils.isNotEmpty(percentText));
        mdAvailability.setText(BaseUIUtil.getMarketDataAvailabilityText(record, true));
        // Passing the record lets the extended-position holder update and suppress an exchange
        // label equal to it.
        updateSymbolAndExchange(record);
        root.requestLayout();
    }

    /**
     * Force the TV-mode switch into the checked state.
     */
    public void checkTvModeSwitch() {
        // If updateTvModeSwitch has attached its listener and the switch was unchecked, this fires
        // onTvModeToggled with true.
        tvModeSwitch.setChecked(true);
    }

    /**
     * Toggle visibility between cursor mode and static header layout.
     *
     * @param isCursorMode true when the chart is showing a cursor overlay.
     */
    public final void setCursorMode(boolean isCursorMode) {
        // Exactly one of the two panels is visible at any time.
        BaseUIUtil.setVisible(cursorPanel, isCursorMode);
        BaseUIUtil.setVisible(headerPanel, !isCursorMode);
    }

    /**
     * Refresh symbol and exchange labels from current record and contract details.
     *
     * @param record optional quote record, may be null during initial binding.
     */
    public final void updateSymbolAndExchange(Record record) {
        String exchange = null;
        String extendedPositionsHolder = null;
        // With a null record the extended-position label is left as it was and the holder stays
        // null, so the exchange label is then always shown.
        if (record != null) {
            extendedPositionsHolder = record.extPosHolder();
            BaseUIUtil.setTextAndVisibility(this.extPosHolder, extendedPositionsHolder);
        }
        // Symbol and exchange come from contract details rather than the record, so they are
        // filled even before market data arrives.
        ContractDescription2 details = contractDetails.getDetailsModel();
        String text = details.getDescription();
        this.symbol.setText(BaseUIUtil.forceLtr(text));
        BaseUIUtil.setAccessibilityLabel(this.symbol, text, "SYMBOL");
        String label = details.getExchangeLabel();
        // The exchange is hidden when it repeats the extended position holder.
        if (!StringUtils.isNotEmpty(label) || !StringUtils.areEqual(label, extendedPositionsHolder)) {
            exchange = label;
        }
        this.exchangeLabel.setText(exchange);
        BaseUIUtil.setAccessibilityLabel(this.exchangeLabel, exchange, "EXCHANGE");
    }

    /**
     * Show or hide the impact-feedback icon.
     *
     * @param visible true to show the icon.
     */
    public void setImpactIconVisible(boolean visible) {
        // GONE means the hidden icon takes no space in the header.
        impactFeedbackIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sync the TV mode switch state and visibility.
     *
     * @param softReset true to hide the switch even when the TradingView chart is allowed.
     */
    public void updateTvModeSwitch(boolean softReset) {
        // Feature off: the switch is hidden and nothing else changes. Feature on with softReset:
        // hidden, but its state and listener are left alone. Feature on without softReset: shown,
        // synced to the stored TV mode, and given the toggle listener.
        final boolean tradingViewChartEnabled = AllowedFeatures.isTradingViewChartEnabled();
        if (tradingViewChartEnabled && softReset) {
            BaseUIUtil.setVisible(tvModeSwitch, false);
        } else {
            BaseUIUtil.setVisible(tvModeSwitch, tradingViewChartEnabled);
            if (tradingViewChartEnabled) {
                // The stored state is applied before this call attaches its listener, so on the
                // first sync restoring it does not invoke onTvModeToggled.
                tvModeSwitch.setChecked(ConfigStorage.instance.isTvChartMode());
                tvModeSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) (SetCheckStateRunnable, flag) -> ChartHeaderPanel.this.onTvModeToggled(SetCheckStateRunnable, flag));
                // The tooltip is shown on every sync until its dismissal clears the pending flag
                // through dismissNewChartTooltip.
                if (ConfigStorage.instance.isNewChartModeTooltipPending()) {
                    Context context = tvModeSwitch.getContext();
                    TextTooltip textTooltip = new TextTooltip(context, StringResources.getString(R.string.NEW_CHART_MODE), StringResources.getString(R.string.TRY_OUR_NEW_CHARTS), 8388661, TextTooltip.HighlightMode.RECTANGULAR, TooltipType.DUMMY, true);
                    textTooltip.setOnDismissAction(ChartHeaderPanel::dismissNewChartTooltip);
                    host.showTooltip(textTooltip, tvModeSwitch);
                }
            }
        }
    }

    /**
     * Post a record-driven header update onto the header view thread.
     *
     * @param record incoming market-data record.
     */
    public void postRecordUpdate(final Record record) {
        // View.post queues bindRecord on the UI thread, so records may arrive from any thread; the
        // record is read when the runnable runs, not when it is posted.
        lastPrice.post(() -> bindRecord(record));
    }

    /**
     * Update the timezone label from the active chart subscription state.
     */
    public void updateTimeZone() {
        // No subscription, or no data in it yet, leaves the previous time zone text in place.
        Subscription subscription = host.getChartSubscription();
        if (subscription != null) {
            Record record = (Record) subscription.getData();
            if (record != null) {
                timeZone.setText(ChartUtils.getDisplayTimeZone(record.timeZone()));
            }
        }
    }

}
