/*
 * Shows a quote snapshot for one contract, named by the conidExchange string read from the
 * launching Bundle, and keeps the dialog's views filled from Record updates. The static show
 * methods pack that string, a legs position and a BBO exchange into a Bundle and open the dialog
 * through Activity.showDialog. The constructor inflates the layout, binds every view into final
 * fields and fetches the record from Control. onCreate then requests a snapshot or reattaches the
 * listener, and each change is posted to the UI thread, where updateFromRecord refreshes the
 * toggle, header, exchanges and value rows. cancel ends the snapshot and removes the dialog under
 * the same id used to show it.
 */
package app.quoteinfo.ui;

import resources.StringResources;

import app.logging.StringUtils;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.contracts.ComboContract;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.app.BaseAlertDialog;
import atws.shared.util.BaseUIUtil;

import control.Control;
import control.ExchangeUtils;
import control.Record;
import control.RecordListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.CommonUtils2;
import utils.DateUtils2;

public class SnapshotDialog extends BaseAlertDialog {

    /**
     * Resolved once, when the class is initialised, and shared by every instance; formatTimestamp
     * also reads TIMESTAMP_FORMAT from a static context.
     */
    public static final String LAST_EXCHANGES_LABEL = StringResources.getString(StringIds.last_exchanges_label);
    public static final String BID_EXCHANGES_LABEL = StringResources.getString(StringIds.bid_exchanges_label);
    public static final String ASK_EXCHANGES_LABEL = StringResources.getString(StringIds.ask_exchanges_label);
    public static final String LEFT_VALUE_LABEL = StringResources.getString(StringIds.left_value_label);
    public static final String RIGHT_VALUE_LABEL = StringResources.getString(StringIds.right_value_label);
    public static final String HIGH_LEFT_LABEL = StringResources.getString(StringIds.high_left_label);
    public static final String LOW_LEFT_LABEL = StringResources.getString(StringIds.low_left_label);
    public static final String HIGH_RIGHT_LABEL = StringResources.getString(StringIds.high_right_label);
    public static final String LOW_RIGHT_LABEL = StringResources.getString(StringIds.low_right_label);
    public static final String TIMESTAMP_FORMAT = StringResources.getString(StringIds.timestamp_format);
    public static final String STREAM_ON_LABEL = StringResources.getString(StringIds.stream_on);
    public static final String STREAM_OFF_LABEL = StringResources.getString(StringIds.stream_off);

    /**
     * Record looked up once in the constructor; it supplies the symbol and exchange code, while
     * m_record holds whatever the listener last delivered.
     */
    public final Record snapshotRecord;
    public final Activity activity;

    public final RecordListener recordListener = new RecordListener() {

        // Stores the record for the click handlers, then rewrites every bound view from it, so one
        // call brings the whole dialog up to date.
        public final void updateFromRecord(Record record) {
            m_record = record;

            String bboExchange = record.getBboExchange();

            // An update without a BBO exchange keeps the previous value, which starts out as the
            // one passed in the Bundle.
            if (StringUtils.isNotEmpty(bboExchange)) {
                SnapshotDialog.this.bboExchange = bboExchange;
            }

            updateToggle(record);
            updateHeader(record);
            changeView.setText(record.getChange());
            changeView.setTextColor(BaseUIUtil.getChangeColor(record.getChange(), getContext()));
            changePercentView.setText(record.getChangePercent());
            changePercentView.setTextColor(BaseUIUtil.getChangeColor(record.getChangePercent(), getContext()));
            // Null when the layout has no last-exchanges row; see the constructor.
            if (lastExchangesView != null) {
                lastExchangesView.setText(StringUtils.notNull(record.getLastExchanges()));
            }
            updateExchanges(record);

            leftValueView.setText(record.getLeftValue());
            rightValueView.setText(record.getRightValue());
            highLeftView.setText(record.getHighLeftValue());
            highRightView.setText(record.getHighRightValue());
            lowLeftView.setText(record.getLowLeftValue());
            lowRightView.setText(record.getLowRightValue());
        }

        @Override
        public void onRecordChanged(final Record record) {
            // Posting through runOnUiThread means the views are only touched on the UI thread,
            // whatever thread reports the change.
            activity.runOnUiThread(() -> updateFromRecord(record));
        }
    };

    public final String conidExchange;

    public final TextView timestampView;
    public final TextView lastPriceView;
    public final TextView lastSizeView;
    public final TextView changeView;
    public final TextView changePercentView;
    public final TextView lastExchangesView;

    public final TextView bidSizePriceView;
    public final TextView askPriceSizeView;

    public final View combinedRow;
    public final View bidRow;
    public final View askRow;
    public final TextView bidExchangesView;
    public final TextView askExchangesView;

    public final TextView leftValueView;
    public final TextView rightValueView;
    public final TextView highLeftView;
    public final TextView highRightView;
    public final TextView lowLeftView;
    public final TextView lowRightView;
    public final TextView lastXView;

    public final ViewGroup toggleContainer;
    public final TextView toggleView;

    /**
     * Stays null until the first update arrives, so the exchange click handlers do nothing before
     * then.
     */
    public Record m_record;
    public String bboExchange;

    /**
     * Every final view field must be assigned here, and in order: the layout is inflated and set
     * first, the record is fetched before anything that reads snapshotRecord, and the listeners
     * are attached last.
     */
    public SnapshotDialog(final Activity activity, final Bundle bundle) {
        super(activity);

        this.activity = activity;

        // A missing bundle or an empty conidExchange fails fast with IllegalArgumentException,
        // because every later step and the snapshot subscription depend on that key.
        if (bundle == null) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
        }

        conidExchange = bundle.getString("atws.activity.conidExchange");

        if (StringUtils.isEmpty(conidExchange)) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
        }

        final String positionKey = bundle.getString("atws.activity.legs.position");
        bboExchange = bundle.getString("bbo_exchange_key");

        // createView is public and overridable, so a subclass can supply another layout as long as
        // it contains the same view ids.
        final View snapDetailsView = createView();
        setView(snapDetailsView);

        final TextView snapshotMktData = snapDetailsView.findViewById(ViewIds.snapshot_symbol);
        timestampView = snapDetailsView.findViewById(ViewIds.timestamp);
        BaseUIUtil.setAccessibilityInfo(timestampView, null, "TIMESTAMP");

        lastPriceView = snapDetailsView.findViewById(ViewIds.last_price);
        BaseUIUtil.setAccessibilityInfoRes(lastPriceView, StringIds.last_price_description, "LAST_PRICE");

        lastSizeView = snapDetailsView.findViewById(ViewIds.last_size);
        BaseUIUtil.setAccessibilityInfoRes(lastSizeView, StringIds.last_size_description, "LAST_SIZE");

        lastXView = snapDetailsView.findViewById(ViewIds.last_x);
        BaseUIUtil.setAccessibilityInfo(lastXView, null, "LAST_X");

        changeView = snapDetailsView.findViewById(ViewIds.change);
        BaseUIUtil.setAccessibilityInfoRes(changeView, StringIds.change_description, "CHANGE");

        changePercentView = snapDetailsView.findViewById(ViewIds.change_percent);
        BaseUIUtil.setAccessibilityInfoRes(changePercentView, StringIds.change_percent_description, "CHANGE_PERCENT");

        bidSizePriceView = snapDetailsView.findViewById(ViewIds.bid_size_x_price);
        BaseUIUtil.setAccessibilityInfo(bidSizePriceView, null, "BID_SIZE_X_PRICE");
        askPriceSizeView = snapDetailsView.findViewById(ViewIds.ask_price_x_size);
        BaseUIUtil.setAccessibilityInfo(askPriceSizeView, null, "ASK_PRICE_X_SIZE");

        combinedRow = snapDetailsView.findViewById(ViewIds.bid_ask_row);

        // Snapshot data
        snapshotRecord = Control.getInstance().getRecordWithName(new ComboContract(conidExchange), positionKey);

        // Header
        updateSymbol(snapshotMktData);

        // Sections shown only for supported exchange types
        final int dayRangeVisibility = ExchangeUtils.isSupported(snapshotRecord.getExchangeCode())
                ? View.VISIBLE : View.GONE;

        // dayRangeVisibility comes from snapshotRecord's exchange code, so the record lookup above
        // must happen first; unsupported exchanges hide both optional sections (GONE, taking no
        // space).
        snapDetailsView
                .findViewById(ViewIds.optional_section_top)
                .setVisibility(dayRangeVisibility);

        snapDetailsView
                .findViewById(ViewIds.optional_section_bottom)
                .setVisibility(dayRangeVisibility);

        ViewGroup lastExchangesRow = snapDetailsView.findViewById(ViewIds.last_exchanges_row);

        // The last-exchanges row is optional: when it is absent, lastExchangesView stays null, and
        // its label, accessibility info and click listener are all skipped.
        lastExchangesView = lastExchangesRow != null
                ? lastExchangesRow.findViewById(ViewIds.exchanges_value)
                : null;

        if (lastExchangesRow != null) {
            final View hintView = lastExchangesRow.findViewById(ViewIds.row_label);
            if (hintView instanceof TextView) {
                ((TextView) hintView).setText(LAST_EXCHANGES_LABEL);
                BaseUIUtil.setAccessibilityInfoRes(lastExchangesView, StringIds.last_exchanges_description, "LAST_EXCHANGES");
            }
        }

        bidRow = snapDetailsView.findViewById(ViewIds.bid_exchanges_row);

        // The bid and ask rows reuse the same inner ids (row_label, exchanges_value), so each
        // lookup is scoped to its own row rather than to the whole view.
        View hintView = bidRow.findViewById(ViewIds.row_label);
        if (hintView != null) {
            ((TextView) hintView).setText(BID_EXCHANGES_LABEL);
        }

        bidExchangesView = bidRow.findViewById(ViewIds.exchanges_value);

        BaseUIUtil.setAccessibilityInfoRes(bidExchangesView, StringIds.bid_exchanges_description, "BID_EXCHANGES");

        askRow = snapDetailsView.findViewById(ViewIds.ask_exchanges_row);

        hintView = askRow.findViewById(ViewIds.row_label);
        if (hintView != null) {
            ((TextView) hintView).setText(ASK_EXCHANGES_LABEL);
        }

        askExchangesView = askRow.findViewById(ViewIds.exchanges_value);

        BaseUIUtil.setAccessibilityInfoRes(askExchangesView, StringIds.ask_exchanges_description, "ASK_EXCHANGES");

        // The three table rows share left/right label and value ids. Each pair is found inside its
        // row, labelled from the static constants and then given accessibility info.
        final ViewGroup tab1Row1 = snapDetailsView.findViewById(ViewIds.tab1Row1);
        ((TextView) tab1Row1.findViewById(ViewIds.left_label)).setText(LEFT_VALUE_LABEL);
        leftValueView = tab1Row1.findViewById(ViewIds.left_value);
        BaseUIUtil.setAccessibilityInfoRes(leftValueView, StringIds.left_value_description, "LEFT_VALUE");
        ((TextView) tab1Row1.findViewById(ViewIds.right_label)).setText(RIGHT_VALUE_LABEL);
        rightValueView = tab1Row1.findViewById(ViewIds.right_value);
        BaseUIUtil.setAccessibilityInfoRes(rightValueView, StringIds.right_value_description, "RIGHT_VALUE");

        final ViewGroup tab1Row2 = snapDetailsView.findViewById(ViewIds.tab1Row2);
        ((TextView) tab1Row2.findViewById(ViewIds.left_label)).setText(HIGH_LEFT_LABEL);
        highLeftView = tab1Row2.findViewById(ViewIds.left_value);
        BaseUIUtil.setAccessibilityInfoRes(highLeftView, StringIds.high_left_value_description, "HIGH_LEFT_VALUE");
        ((TextView) tab1Row2.findViewById(ViewIds.right_label)).setText(HIGH_RIGHT_LABEL);
        highRightView = tab1Row2.findViewById(ViewIds.right_value);
        BaseUIUtil.setAccessibilityInfoRes(highRightView, StringIds.high_right_value_description, "HIGH_RIGHT_VALUE");

        final ViewGroup tab1Row3 = snapDetailsView.findViewById(ViewIds.tab1Row3);
        ((TextView) tab1Row3.findViewById(ViewIds.left_label)).setText(LOW_LEFT_LABEL);
        lowLeftView = tab1Row3.findViewById(ViewIds.left_value);
        BaseUIUtil.setAccessibilityInfoRes(lowLeftView, StringIds.low_left_value_description, "LOW_LEFT_VALUE");
        ((TextView) tab1Row3.findViewById(ViewIds.right_label)).setText(LOW_RIGHT_LABEL);
        lowRightView = tab1Row3.findViewById(ViewIds.right_value);
        BaseUIUtil.setAccessibilityInfoRes(lowRightView, StringIds.low_right_value_description, "LOW_RIGHT_VALUE");

        toggleContainer = snapDetailsView.findViewById(ViewIds.stream_toggle_container);
        toggleView = toggleContainer.findViewById(ViewIds.stream_toggle);

        // The bid and ask rows are clickable as a whole, and each opens the exchange list for its
        // side.
        toggleContainer.setOnClickListener(SnapshotDialog.this::onToggleClicked);
        snapDetailsView.findViewById(ViewIds.close_button).setOnClickListener(SnapshotDialog.this::onCloseClicked);
        if (lastExchangesRow != null) {
            lastExchangesRow.setOnClickListener(SnapshotDialog.this::onOpenClicked);
        }

        bidRow.setOnClickListener(SnapshotDialog.this::onBidExchangeClicked);

        askRow.setOnClickListener(SnapshotDialog.this::onAskExchangeClicked);
    }

    public static SnapshotDialog create(final Activity activity, final Bundle bundle) {
        return new SnapshotDialog(activity, bundle);
    }

    /**
     * Turns an epoch-millisecond timestamp into display text; null, or a NumberFormatException
     * from formatting, yields "--".
     */
    public static String formatTimestamp(final Long timestamp, final SimpleDateFormat sdf, final boolean append) {
        if (timestamp == null) {
            return "--";
        }

        try {
            final String time = sdf.format(new Date(timestamp));
            // With append true, the formatted time is substituted into TIMESTAMP_FORMAT with
            // String.format; with append false, it is returned bare.
            return append
                    ? String.format(TIMESTAMP_FORMAT, time)
                    : time;
        } catch (final NumberFormatException nfe) {
            CommonUtils2.logErrorWithCause("Could not parse snapshot time", nfe);
        }

        return "--";
    }

    /**
     * The toggle re-requests a snapshot, and updateToggle disables it while snapshot mode is on.
     */
    private void onToggleClicked(View v) {
        subscribeSnapshot();
    }

    private void onCloseClicked(View v) {
        cancel();
    }

    /**
     * Ignored until a record has arrived, because the exchange list comes from m_record.
     */
    private void onOpenClicked(View v) {
        if (m_record == null) {
            return;
        }
        BboExchangesDialog.show16(activity, bboExchange, m_record.getLastExchanges());
    }

    public static void showSnapshot(Activity activity, Record fullRecord) {
        showSnapshotWithCurrency(activity, fullRecord, null);
    }

    /**
     * Reads the contract key, BBO exchange and legs position from an existing record, so callers
     * need not unpack it themselves.
     */
    public static void showSnapshotWithCurrency(Activity activity, Record fullRecord, String tradingCurrency) {
            showSnapshotDialog(
                    activity,
                    fullRecord.getConidEx(),
                    fullRecord.getBboExchange(),
                    fullRecord.getLegsPosition(),
                    tradingCurrency);
    }

    /**
     * Logs and returns without showing anything when there is no activity or the conidEx is empty,
     * which mirrors the constructor's checks.
     */
    public static void showSnapshotDialog(Activity activity, String conidEx, String bboExchange, String legsPosition, String tradingCurrency) {
        if (activity == null || !StringUtils.isNotEmpty(conidEx)) {
            CommonUtils2.logError("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
            return;
        }

        // These keys must match the ones the constructor reads; the trading currency is added only
        // when it is non-empty.
        final Bundle args = new Bundle();
        args.putString("atws.activity.conidExchange", conidEx);
        args.putString("atws.activity.legs.position", legsPosition);
        args.putString("bbo_exchange_key", bboExchange);
        if (StringUtils.isNotEmpty(tradingCurrency)) {
            args.putString("atws.order.rule.trading.currency", tradingCurrency);
        }

        // The same numeric id is passed to removeDialog in cancel.
        activity.showDialog(122, args);
    }

    /**
     * Returns an empty string when the ask side has nothing to show. Otherwise it yields "price x
     * size", e.g. "1.30 x 200"; right-to-left layouts get "200 x 1.30", wrapped for bidi display.
     * The record argument is not read.
     */
    public CharSequence formatAskLine(boolean shouldShow, String askPrice, String askSize, Record record) {
        if (!shouldShow) {
            return "";
        }

        // Right-to-left layouts show the two values in reverse order.
        if (BaseUIUtil.isRtl()) {
            return BaseUIUtil.wrapBidi(String.format("%s x %s",
                    StringUtils.notNull(askSize),
                    StringUtils.notNull(askPrice)));
        }

        return String.format("%s x %s",
                StringUtils.notNull(askPrice),
                StringUtils.notNull(askSize));
    }

    /**
     * Mirror of formatAskLine for the other side: "size x price" (e.g. "100 x 1.25"), swapped and
     * bidi-wrapped in right-to-left layouts.
     */
    public CharSequence formatBidLine(boolean shouldShow, String bidSize, String bidPrice, Record record) {
        if (!shouldShow) {
            return "";
        }

        // Right-to-left layouts show the two values in reverse order.
        if (BaseUIUtil.isRtl()) {
            return BaseUIUtil.wrapBidi(String.format("%s x %s",
                    StringUtils.notNull(bidPrice),
                    StringUtils.notNull(bidSize)));
        }

        return String.format("%s x %s",
                StringUtils.notNull(bidSize),
                StringUtils.notNull(bidPrice));
    }

    public Record getRecord() {
        return snapshotRecord;
    }

    /**
     * Inflated with a null parent, because the dialog attaches the view itself through setView.
     */
    public View createView() {
        return getLayoutInflater().inflate(LayoutIds.snapshot_details, null);
    }

    public final void onBidExchangeClicked(View v) {
        if (m_record != null) {
            BboExchangesDialog.show16(activity, bboExchange, m_record.getBidExchanges());
        }
    }

    public final void onAskExchangeClicked(View v) {
        if (m_record != null) {
            BboExchangesDialog.show16(activity, bboExchange, m_record.getAskExchanges());
        }
    }

    public TextView getLastPriceView() {
        return lastPriceView;
    }

    public View getToggleView() {
        return toggleView;
    }

    /**
     * Snapshot mode disables the toggle, shows STREAM_OFF_LABEL and blanks the timestamp to "--".
     * Otherwise the toggle is enabled with STREAM_ON_LABEL and shows the record's snapshot time,
     * wrapped in TIMESTAMP_FORMAT.
     */
    public final void updateToggle(Record record) {
        final boolean isSnapshot = record.snapshotMode().get();

        toggleContainer.setEnabled(!isSnapshot);
        toggleView.setEnabled(!isSnapshot);
        toggleView.setText(!isSnapshot
                ? STREAM_ON_LABEL
                : STREAM_OFF_LABEL);

        final Long lastUpdateTs = record.getSnapshotTime();
        // The timestamp shows "--" whenever snapshot mode is on, even if a snapshot time exists.
        if (isSnapshot || lastUpdateTs == null) {
            timestampView.setText("--");
        } else {
            timestampView.setText(formatTimestamp(
                    lastUpdateTs,
                    DateUtils2.getTimeZoneFormat(),
                    true));
        }
    }

    /**
     * Asks Control for a snapshot for this conidExchange, with the exchange group taken from the
     * initial record's exchange code, and registers recordListener for the results.
     */
    public void subscribeSnapshot() {
        final Control control = Control.getInstance();
        final ExchangeUtils exchangeGroup = ExchangeUtils.of(snapshotRecord.getExchangeCode());

        control.requestSnapshot(conidExchange, recordListener, exchangeGroup);
        // Refreshes the toggle at once from Control's snapshot record, without waiting for the
        // first listener callback.
        updateToggle(control.getSnapshotRecord(conidExchange));
    }

    /**
     * Fills the exchange lists, then decides which quote rows to show from the bid and ask values.
     */
    public final void updateExchanges(Record record) {
        bidExchangesView.setText(StringUtils.notNull(record.getBidExchanges()));
        askExchangesView.setText(StringUtils.notNull(record.getAskExchanges()));

        final String bidPrice = record.getBidPrice();
        final String bidSize = record.getBidSize();

        final String askPrice = record.getAskPrice();
        final String askSize = record.getAskSize();

        // A side counts as present if either its price or its size is non-empty; e.g. bid price
        // "1.25" with an empty bid size still shows the bid row.
        final boolean hasBid = StringUtils.isNotEmpty(bidPrice) || StringUtils.isNotEmpty(bidSize);
        final boolean hasAsk = StringUtils.isNotEmpty(askPrice) || StringUtils.isNotEmpty(askSize);
        final boolean hasAny = hasBid || hasAsk;

        // When neither side has data, the combined line keeps its old text but is hidden just
        // below.
        if (hasAny) {
            bidSizePriceView.setText(formatBidLine(hasBid, bidSize, bidPrice, record));
            askPriceSizeView.setText(formatAskLine(hasAsk, askPrice, askSize, record));
        }

        BaseUIUtil.setVisible(combinedRow, hasAny);
        BaseUIUtil.setVisible(askRow, hasAsk);
        BaseUIUtil.setVisible(bidRow, hasBid);

        onExchangesUpdated(hasBid, hasAsk);
    }

    /**
     * Empty hook called after each exchange refresh with the visibility flags, for subclasses to
     * override.
     */
    public void onExchangesUpdated(boolean hasBid, boolean hasAsk) {}

    public void updateSymbol(TextView snapshotMktData) {
        snapshotMktData.setText(BaseUIUtil.wrapBidi(snapshotRecord.getSymbol()));
        BaseUIUtil.setAccessibilityInfo(snapshotMktData, snapshotRecord.getSymbol(), "SYMBOL");
    }

    /**
     * The last-trade separator view is hidden only when both price and size are empty, and shown
     * if either has a value.
     */
    public void updateHeader(Record record) {
        final String price = record.getLastPrice();
        final String size = record.getLastSize();

        lastSizeView.setText(size);
        lastPriceView.setText(price);

        lastXView.setVisibility(StringUtils.isEmpty(price) && StringUtils.isEmpty(size)
                ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void cancel() {
        Control.getInstance().cancelSnapshot(conidExchange);
        activity.removeDialog(122);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // A fresh creation subscribes; a restore from saved state only reattaches recordListener
        // to the existing snapshot instead of requesting a new one.
        if (savedInstanceState == null) {
            subscribeSnapshot();
        } else {
            Control.getInstance().attachSnapshotListener(conidExchange, recordListener);
        }

        super.onCreate(savedInstanceState);
    }
}
