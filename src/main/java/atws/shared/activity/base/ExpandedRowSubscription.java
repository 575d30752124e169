/*
 * Keeps one expanded table row, keyed by a combo contract, supplied with a chart and live record
 * fields while it is subscribed. onSubscribe loads the record, builds the row's ExpanderChartCell,
 * requests a chart and registers rowListener (and, for combos with legs, columnSubscription) on
 * the record; onUnsubscribe releases them and detaches the chart processor on the worker thread.
 * Chart requests run on the worker subsystem and come back through ChartTimeSeriesProcessor, which
 * paints the series and stores the result in the row. Record updates arrive in
 * ExpandedRowBase.onRecordChanged, which refreshes the row and may request a new chart. Results go
 * to the bound ExpandedRowActivity as a new cell built from the row; chart results are dropped
 * when the row's contract no longer matches the current key or the subscription has ended.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import app.contracts.ComboContract;
import app.contracts.SecurityType;
import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.quote.QuotePersistentItem;
import app.model.ColumnItem;
import resources.AndroidResources;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.StringIds;
import app.studies.ChartData;
import history.StudyData;
import atws.contract.info.NamedValue;

import atws.activity.base.BaseFragmentHost;
import atws.shared.app.WorkerSubsystem;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartLookAndFeel;
import atws.shared.chart.ChartPaintResult;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartPanel;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.table.ExpanderChartCell;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.TableRowHolder;
import atws.shared.util.ScreenMetrics;

import control.AllowedFeatures;
import control.Control;
import control.ExchangeUtils;
import control.PortfolioProvider;
import control.RefreshAware;
import control.Record;

import history.HistoryListener;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;

import java.util.List;
import java.util.Objects;

import portfolio.PartitionFlags;

import sorting.SortDescriptor;

import utils.Logger;
import utils.StringVector;

/**
 * Subscription of an expanded table row: keeps the row's chart and record fields up to date.
 */
public class ExpandedRowSubscription extends Subscription implements SubscriptionOwner {
    /**
     * Owning subscription; here only its context is read, to size the chart width.
     */
    public final BaseSubscription subscription;
    /**
     * Single chart listener for this row; created once in the constructor and pointed at a new
     * conid before each chart request.
     */
    public final ChartTimeSeriesProcessor chartProcessor;
    /**
     * Bitmap thread last started by processSeries; checked there so a running paint for the same
     * contract is not repeated and one for another contract is cancelled.
     */
    public ChartBitmapThread seriesThread;
    /**
     * Record of the current key, set by onSubscribe; updateSubscriptions and releaseSubscriptions
     * dereference it, so they must run after onSubscribe has set it.
     */
    public Record record;

    /**
     * Receiver set by bind and cleared by unbind; while null, chart results are still stored in
     * the row but are not pushed anywhere.
     */
    public ExpandedRowActivity boundActivity;
    /**
     * Record listener for the row's own contract; registered on the record by updateSubscriptions.
     */
    public final ExpandedRowBase rowListener = new ExpandedRowBase();

    /**
     * Set by markPendingReset; consumed by releaseSubscriptions for combos with legs, which then
     * clears the cached column flags so they are rebuilt on the next subscribe.
     */
    public boolean pendingReset;
    /**
     * When non-empty, record subscription changes are sent with this account key instead of as a
     * plain records update.
     */
    public String accountId;
    /**
     * Flags built from fieldCodes; getPortfolio adds the feed type to this same instance on each
     * call while partitioned.
     */
    public final PartitionFlags fieldList = new PartitionFlags(fieldCodes);
    /**
     * When false, the default, charts are painted synchronously inside processSeries instead of on
     * a ChartBitmapThread.
     */
    public static boolean useBitmapThread = false;
    /**
     * Cell shown for the expanded row; replaced in onSubscribe when its contract differs from the
     * key. Receivers are given new ExpanderChartCell(row), never this field itself.
     */
    public ExpanderChartCell row;
    /**
     * Listener registered on all legs of a combo key, only for keys that have legs.
     */
    public final ExpandedRowColumnSubscription columnSubscription;

    /**
     * Receives time series for the current conid, paints them and stores the result in the row;
     * also answers the painter's size and look queries. Results arriving for a conid other than
     * the row's, or after unsubscribe, are dropped.
     */
    public class ChartTimeSeriesProcessor implements HistoryListener, ChartTraderListener {
        /**
         * Contract of the pending chart; written on the worker thread by requestChart and
         * onUnsubscribe and read by callbacks on other threads, hence volatile. null means no
         * chart is wanted.
         */
        public volatile ComboContract conid;
        public TimeSeriesData chartSource;
        public String chartTitle;
        /**
         * Upper limit on bars, read from resources once per processor; getMaxBars returns it.
         */
        public final int maxBars = AndroidResources.getInteger(DimenRes.chartMaxBars);
        /**
         * Integer division of the chart alpha resource by 100: an alpha of 255 gives 2 and 99
         * gives 0. getPaintWidth multiplies the screen width by it.
         */
        public final int sampleDivisor = AndroidResources.getColorAlpha(ColorRes.chartAlpha) / 100;

        public int getMaxBars() {
            return maxBars;
        }

        /**
         * Paints the stored series for the current conid. Both fields are read once into locals
         * because callbacks and the worker thread can reassign them meanwhile; nothing happens
         * while either is null.
         */
        public final void processSeries() {
            TimeSeriesData chartSource = this.chartSource;
            ComboContract listenerConid = conid;

            if (chartSource == null || listenerConid == null) {
                return;
            }
            Record record = Control.instance().getRecord(listenerConid);
            // Title and subtitle come from the live record, so a repaint triggered by
            // refreshSeriesTitle shows the new title.
            chartSource.setChartTitle(record.getChartTitle());
            chartSource.setChartSubtitle(record.getMarket().getDisplayName());

            this.chartSource = chartSource;
            ChartBitmapThread thread = seriesThread;
            // A live thread already painting this contract will deliver that result itself, so a
            // second paint is skipped.
            if (thread != null && thread.isAlive() && StringUtils.equalsSafe(thread.getKey(), listenerConid)) {
                if (Control.isVerboseLog()) {
                    Logger.logWithFlag("Expander ignoring series data thread is busy with same bitmap:" + conid, true);
                }
                return;
            }
            // A live thread for a different contract is cancelled before the new series is
            // painted.
            if (thread != null && thread.isAlive() && !StringUtils.equalsSafe(thread.getKey(), listenerConid)) {
                stopThread(thread);
            }
            // An empty series paints nothing; the row gets the empty-chart message through
            // onFailure instead.
            if (chartSource.getDataSize() > 0) {
                ChartData key = chartSource.getKey();
                ChartPainter painter = new ChartPainter(chartSource, false, key.getChartMode(), true, null, null);
                painter.setAnimated(true);
                ChartPaintResult resultBuilder = new ChartPaintResult.BitmapResult(painter, false, false, false, ChartView.Mode.readonly);
                if (useBitmapThread) {
                    thread = new ChartBitmapThread(this, chartSource, (ComboContract) key(), resultBuilder, TableRowHolder.getChartTextSize());
                    thread.start();
                    seriesThread = thread;
                    if (Control.isVerboseLog()) {
                        Logger.logWithFlag("Bitmap thread started:" + listenerConid + " " + chartSource.getTimePeriod(), true);
                    }
                } else {
                    // Synchronous path: animation is on only for a SNAPSHOT status, and the result
                    // is delivered at once through onBitmapReady2 on the calling thread.
                    resultBuilder.setPaintAnimated(chartSource.getStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
                    onBitmapReady2(key, resultBuilder);
                }
            } else {
                onFailure(ChartPanel.emptyMessage, chartSource.getKey());
            }
        }

        /**
         * Cancels the thread, then interrupts it; an exception from interrupt is logged and not
         * rethrown.
         */
        public final void stopThread(ChartBitmapThread seriesThread) {
            seriesThread.cancel();
            try {
                seriesThread.interrupt();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        @Override
        public void onData(ChartData chartData, TimeSeriesData seriesData) {
            ExpanderChartCell row = ExpandedRowSubscription.this.row;

            if (row == null) {
                return;
            }

            ComboContract dataConid = row.getContract();
            if (!StringUtils.equalsSafe(conid, dataConid) || !isSubscribed()) {
                Logger.logError("Chart data ignored not subscribed or wrong conid");
                return;
            }

            this.chartSource = seriesData;
            processSeries();
        }

        /**
         * Reports a failure message through onError with no second ChartData.
         */
        public void onFailure(String message, ChartData chartData) {
            onError(chartData, null, message);
        }

        @Override
        public void onError(ChartData chartData, ChartData chartData1, String message) {
            if (Control.isVerboseLog()) {
                Logger.logWithFlag("Expander chart fail " + message, true);
            }
            ChartReceiver receiver = boundActivity;
            ExpanderChartCell row = ExpandedRowSubscription.this.row;
            if (row == null) {
                return;
            }
            ComboContract rowConid = row.getContract();
            ComboContract listenerConid = conid;

            if (!StringUtils.equalsSafe(listenerConid, rowConid) || !isSubscribed()) {
                Logger.logError("Chart failure ignored not subscribed or wrong conid");
                return;
            }
            row.setChartPaint(new ChartPaintResult(message));

            if (receiver != null) {
                receiver.submitChart(new ExpanderChartCell(row));
            } else {
                if (Control.isVerboseLog()) {
                    Logger.logWarning("Chart fail ignored due to null receiver!");
                }
            }
        }

        public void setConid(ComboContract conid) {
            this.conid = conid;
        }

        // repaints only when the record's chart title changed
        public void refreshSeriesTitle() {
            ComboContract listenerConid = conid;
            if (listenerConid == null) {
                return;
            }
            Record record = Control.instance().getRecord(listenerConid);
            String title = record.getChartTitle();
            // Objects.equals handles nulls, so a null title against a null cached title does not
            // repaint.
            if (!Objects.equals(title, chartTitle)) {
                chartTitle = title;
                processSeries();
            }
        }

        @Override
        public void onBitmapReady2(ChartData data, ChartPaintResult result) {
            Bitmap chartBitmap = result.getBitmap();
            ChartReceiver receiver = boundActivity;
            ExpanderChartCell row = ExpandedRowSubscription.this.row;
            if (row == null) {
                return;
            }
            ComboContract rowConid = row.getContract();
            ComboContract listenerConid = conid;

            if (!StringUtils.equalsSafe(listenerConid, rowConid) || !isSubscribed()) {
                Logger.logWarning("Chart paint result ignored!");
                return;
            }
            if (Control.isVerboseLog()) {
                Logger.logWithFlag("Expander Bitmap ready " + conid + " " + data.getTitle() + " " + chartBitmap, true);
            }
            row.setChartPaint(result);

            if (receiver != null) {
                if (Control.isVerboseLog()) {
                    Logger.logWithFlag("Expander Bitmap pushed to receiver " + conid + " " + data.getTitle() + " " + chartBitmap, true);
                }
                receiver.submitChart(new ExpanderChartCell(row));
            }
        }

        @Override
        public void onTraderLineTouch(ChartTraderLine line, MotionEvent e) {
        }

        @Override
        public int getPaintWidth() {
            return ScreenMetrics.getWidth(subscription.getContext()) * sampleDivisor;
        }

        @Override
        public ChartLookAndFeel getLookAndFeel() {
            return defaultChartMode;
        }

        /**
         * The height of the chart in an expanded row.
         */
        @Override
        public int getPaintHeight() {
            return AndroidResources.getDimensionPixelSize(DimenRes.chart_height);
        }

        /**
         * A progress or error message takes the row's chart place, as a failure does.
         */
        @Override
        public void showProgress(String message, ChartData chartData) {
            onError(chartData, null, message);
        }

        @Override
        public boolean isDestroyed(ComboContract dataConid) {
            return !isSubscribed() || !StringUtils.equalsSafe(dataConid, key());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChartTimeSeriesProcessor processor = (ChartTimeSeriesProcessor) o;
            return StringUtils.equalsSafe(conid, processor.conid);
        }

        @Override
        public int hashCode() {
            return conid == null ? 0 : conid.hashCode();
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor[conidEx=" + conid + "]";
        }
    }

    /**
     * Listener registered on each leg of a combo key: it supplies the layout columns and lets leg
     * updates refresh the row, but never requests charts.
     */
    public class ExpandedRowColumnSubscription extends ExpandedRowBase implements RefreshAware {
        /**
         * Column flags filled on first use by getContractInfo and cleared by onRefresh.
         */
        public FlagSet columns = new FlagSet();

        @Override
        public FlagSet getContractInfo() {
            // fill the portfolio layout columns while they are still empty
            if (Logger.isEmpty(columns.getFlags())) {
                // Partitioned accounts use the partitioned layout's columns, others the portfolio
                // layout's; two fixed tags are always added, and tag228 only for the extended
                // layout.
                List list = Control.instance().getAuthStore().isPartitioned() ? LayoutManager.getCymeRexLayout().getColumns() : LayoutManager.getPortfolioLayout().getColumns();
                columns.addAll(list);
                columns.addFlag(MarketDataField.tag0Order);
                columns.addFlag(MarketDataField.tag14);
                if (getControlInstance().getAuthStore().isExtendedLayout()) {
                    columns.addFlag(MarketDataField.tag228);
                }
            }
            return columns;
        }

        @Override
        public void onRefresh() {
            columns = new FlagSet();
        }

        @Override
        public void handleRecord(Record record, ComboContract conid) {
            // ignore
        }

        @Override
        public boolean canUpdateRowFor(Record record, ExpandedRowActivity receiver, ExpanderChartCell row) {
            if (receiver == null || row == null) {
                return false;
            }

            ComboContract rowConid = row.getContract();
            ComboContract listenerConid = (ComboContract) key();

            if (!StringUtils.equalsSafe(rowConid, listenerConid)) {
                return false;
            }

            ComboContract recordConid = record.getContract();

            for (ComboContract.ComboLeg leg : (List<ComboContract.ComboLeg>) listenerConid.getLegs()) {
                if (leg.getContract().getConId() == recordConid.getConId()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Record listener for the row's own contract. It supplies partition flags and columns for the
     * record subscription and, on each update, refreshes the row and may re-request the chart.
     */
    public class ExpandedRowBase implements PortfolioProvider {
        /**
         * Contract of the record that last triggered a chart request; handleRecord compares
         * incoming records against it.
         */
        public ComboContract lastRecordConid;
        public ExpandedRowActivity receiver;
        /**
         * Key for which the row-data lookup in onRecordChanged has already run; while it equals
         * key() the lookup is skipped.
         */
        public ComboContract subscribedConid;

        public void setLastConid(ComboContract conid) {
            lastRecordConid = conid;
        }

        public void setReceiver(ExpandedRowActivity receiver) {
            this.receiver = receiver;
        }

        /**
         * Requests a new chart only when the record's contract differs from conid, then remembers
         * that contract. onSubscribe presets the last conid right before its own request, so the
         * first update for the same contract does not request again.
         */
        public void handleRecord(Record record, ComboContract conid) {
            if (!StringUtils.equalsSafe(conid, record.getContract())) {
                updateChart(record);
                lastRecordConid = record.getContract();
            }
        }

        public boolean canUpdateRowFor(Record record, ExpandedRowActivity receiver, ExpanderChartCell row) {
            // The row may update only for a record of the current key; see isRowCurrent.
            return ExpandedRowSubscription.this.isRowCurrent(record.getContract(), receiver, row);
        }

        @Override
        public PartitionFlags getPortfolio() {
            // Partitioned accounts get fieldList with the current feed type added; others get
            // PartitionFlags.EMPTY.
            if (Control.instance().getAuthStore().isPartitioned()) {
                PartitionFlags portfolio = fieldList;
                portfolio.addField(getFeedType());
                return portfolio;
            } else {
                return PartitionFlags.EMPTY;
            }
        }

        @Override
        public FlagSet getContractInfo() {
            // Columns depend on the record's security type; see buildColumns.
            return buildColumns();
        }

        @Override
        public void onRecordChanged(Record r) {
            // Receiver, row and last conid are read once before any work, because bind, unbind and
            // handleRecord can reassign them.
            ExpandedRowActivity receiver = this.receiver;
            ExpanderChartCell row = ExpandedRowSubscription.this.row;
            ComboContract lastConidEx = lastRecordConid;

            if (Control.isVerboseLog()) {
                Logger.logWithFlag("Expander rec update " + r.getConid(), true);
            }
            if (canUpdateRowFor(r, receiver, row)) {
                // receiver is non-null here because canUpdateRowFor returned true. The title
                // refresh may repaint; the new row cell is pushed either way.
                chartProcessor.refreshSeriesTitle();
                receiver.submitChart(new ExpanderChartCell(row));
                SortDescriptor descriptor = (SortDescriptor) ExpandedRowSubscription.this.getData();
                String type = r.getSecType();
                String symbol = r.getSymbol();
                String exchange = r.getExchange();
                // A blank exchange falls back to the descriptor's chart period value.
                if (StringUtils.isBlank(exchange)) {
                    if (descriptor != null) {
                        exchange = descriptor.getChartPeriod();
                    }
                }
                boolean symbolReady = StringUtils.isNotEmpty(symbol)
                        && StringUtils.isNotEmpty(type);
                // The row-data lookup runs at most once per key: only while the row is attached,
                // the exchange is known, the flow router flag is on and symbol and type are set,
                // and not after subscribedConid matches the key.
                if (receiver.isRowAttached()
                        && !StringUtils.equalsSafe(subscribedConid, key())
                        && ExchangeUtils.isKnownExchange(exchange)
                        && AppFacade.getInstance().getFlowRouter()
                        && symbolReady) {
                    // Asks the receiver for row data only when the persistent store has no cached
                    // value for this type and symbol; the alternate symbol below gets the same
                    // check.
                    if (AppFacade.getPersistentStore().getCachedValue(type, symbol) == null) {
                        receiver.onRowDataReady(QuotePersistentItem.getRecordDisplayName(r), new NamedValue(symbol, type));
                    }

                    String idx = descriptor != null ? descriptor.getAlternateSymbol() : null;
                    if (StringUtils.isNotEmpty(idx)) {
                        if (AppFacade.getPersistentStore().getCachedValue(type, idx) == null) {
                            receiver.onRowDataReady(QuotePersistentItem.getRecordDisplayName(r), new NamedValue(idx, type));
                        }
                    }
                }
                // Set whenever the symbol is ready, even if the lookup conditions above failed, so
                // later updates for this key skip the lookup.
                if (symbolReady) {
                    subscribedConid = (ComboContract) key();
                }
                // Uses the last conid captured before this update to decide whether to request a
                // new chart.
                handleRecord(r, lastConidEx);
            }
        }
    }

    /**
     * What an activity or fragment must implement to be bound; bind ignores any other object.
     */
    public interface ExpandedRowActivity extends ChartReceiver {
        boolean isRowAttached();

        /** The expanded row's chart cell changed; by default it is submitted like any chart. */
        default void onRowSelected(ExpanderChartCell row) {
            submitChart(row);
        }

        /**
         * Called with the record's display name and a symbol and type pair that has no cached
         * value yet.
         */
        void onRowDataReady(String record, NamedValue shortInfo);
    }

    /**
     * Codes used to build each instance's fieldList.
     */
    public static final String[] fieldCodes = new String[]{"cl", "fp", "mv", "t"};

    public static final ChartLookAndFeel defaultChartMode = ChartLookAndFeel.EXPANDED_ROW;

    /**
     * Shared column sets; buildColumns starts each call from a new FlagSet made from one of them.
     */
    public static final FlagSet baseColumns;
    public static final FlagSet extendedColumns;

    static {
        baseColumns = new FlagSet(MarketDataField.tag14,
                MarketDataField.tag23,
                MarketDataField.tag590,
                MarketDataField.tag15,
                MarketDataField.tag16,
                MarketDataField.tag18,
                MarketDataField.tag0Alias,
                MarketDataField.tag19,
                MarketDataField.tag8,
                MarketDataField.tag9,
                MarketDataField.tag6,
                MarketDataField.tag5,
                MarketDataField.tag4,
                MarketDataField.tag3,
                MarketDataField.tag46,
                MarketDataField.tag53,
                MarketDataField.tag565);

        // Extended set: every base flag plus tag78.
        extendedColumns = (new FlagSet(baseColumns)).addFlag(MarketDataField.tag78);
    }

    /**
     * The column listener comes from createColumnSubscription, which subclasses may override; it
     * runs during construction, before a subclass's own fields are initialised.
     */
    public ExpandedRowSubscription(BaseSubscription subscription) {
        this.subscription = subscription;
        this.chartProcessor = new ChartTimeSeriesProcessor();
        this.columnSubscription = createColumnSubscription();
    }

    /**
     * Same as above, also setting the account key used when sending record updates.
     */
    public ExpandedRowSubscription(BaseSubscription subscription, String accountId) {
        this(subscription);
        this.accountId = accountId;
    }

    public ExpandedRowColumnSubscription createColumnSubscription() {
        return new ExpandedRowColumnSubscription();
    }

    private static Control getControlInstance() {
        return Control.instance();
    }

    /**
     * "dpl" when isDplMode is true, otherwise "fupl"; getPortfolio adds it to the partition flags.
     */
    public static String getFeedType() {
        return AppFacade.getInstance().isDplMode() ? "dpl" : "fupl";
    }

    // Subscription interface
    @Override
    public void onCreate(Activity activity) {
        // Lifecycle hooks only bind or unbind: onCreate and onAttach bind, onDetach and onUpdate
        // unbind.
        bind(activity);
    }

    @Override
    public void onAttach(BaseFragmentHost fragment) {
        bind(fragment);
    }

    @Override
    public void onSubscribe() {
        // Does nothing for a null or invalid key. Otherwise loads the record, keeps the row cell
        // only if it already shows this contract, requests a chart when the descriptor has a name
        // and study data, and registers the record listeners.
        ComboContract conid = (ComboContract) key();
        if (conid != null && conid.isValid()) {
            SortDescriptor info = (SortDescriptor) getData();
            record = getControlInstance().getRecord(conid);
            ExpanderChartCell row = this.row;

            if (row == null || !StringUtils.equalsSafe(row.getContract(), conid)) {
                this.row = new ExpanderChartCell(record, conid);
            }
            if (info != null && StringUtils.isNotEmpty(info.getName())) {
                StudyData lastUpdate = info.getValue();

                if (lastUpdate != null) {
                    // Marks this contract as already charted, so handleRecord does not request
                    // again on the first record update.
                    rowListener.setLastConid(conid);
                    // The descriptor's name is passed as the third argument, which requestChart
                    // uses to pick periods and the chart feature flag.
                    requestChart(conid, lastUpdate, info.getName());
                }
            }
            updateSubscriptions(conid);
            if (Control.isVerboseLog()) {
                Logger.logWithFlag("Expander subscribed conid " + record.getConid(), true);
            }
        }
    }

    /**
     * Ignores null or invalid keys. Record listeners are released on the calling thread; the time
     * series listener is removed and its conid cleared on the worker thread, where requestChart
     * also sets it.
     */
    public void onUnsubscribe(final ComboContract conid) {
        if (conid == null || !conid.isValid()) {
            return;
        }

        rowListener.setLastConid(null);
        releaseSubscriptions(conid);

        if (Control.isVerboseLog()) {
            Logger.logWithFlag("Expander Unsubscribed conid" + record.getConid(), true);
        }
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                getControlInstance().getTimeSeries().unsubscribe(chartProcessor);
                chartProcessor.setConid(null);
            }
        });
    }

    @Override
    public void onUnsubscribe(Object conid) {
        // Untyped entry point; a key that is not a ComboContract makes the cast throw
        // ClassCastException.
        onUnsubscribe((ComboContract) conid);
    }

    @Override
    public SortDescriptor extractRowData(ColumnItem column) {
        // Row data is the column item's second payload, which must be a SortDescriptor.
        return (SortDescriptor) column.getPayload2();
    }

    @Override
    public ComboContract createKey(String conid) {
        return new ComboContract(conid);
    }

    @Override
    public void onDetach(Activity activity) {
        unbind(activity);
    }

    @Override
    public void onUpdate(BaseFragmentHost fragment) {
        unbind(fragment);
    }

    /**
     * Starts from the extended set for the legacy layout, otherwise the base set, then adds flags
     * by the record's security type, plus optional flags for the extended layout and chart time
     * zone. Example: a FUTURE record adds tag160, tag452 and tag46; with no record only the
     * optional flags are added.
     */
    public FlagSet buildColumns() {
        FlagSet fields = Control.instance().getAuthStore().isLegacyLayout() ? new FlagSet(extendedColumns) : new FlagSet(baseColumns);
        Record record = this.record;
        if (record != null) {
            SecurityType type = SecurityType.fromCode(record.getSecType());
            if (type == SecurityType.FUTURE) {
                fields.addFlag(MarketDataField.tag160);
                fields.addFlag(MarketDataField.tag452);
                fields.addFlag(MarketDataField.tag46);
            } else if (type == SecurityType.OPTION || type == SecurityType.FUTURES_OPTION) {
                fields.addFlag(MarketDataField.tag65);
                fields.addFlag(MarketDataField.tag66);
            } else if (type == SecurityType.WARRANT || type == SecurityType.IOPTION) {
                fields.addFlag(MarketDataField.tag100);
            } else if (type == SecurityType.COMMODITY || type == SecurityType.FOREX) {
                fields.addFlag(MarketDataField.tag452);
                fields.addFlag(MarketDataField.tag46);
            } else if (type == SecurityType.BOND || type == SecurityType.BILL) {
                fields.addFlag(MarketDataField.tag161);
            } else {
                // Any type not matched above gets tag41 and tag42.
                fields.addFlag(MarketDataField.tag41);
                fields.addFlag(MarketDataField.tag42);
            }
        }

        if (Control.instance().getAuthStore().isExtendedLayout()) {
            fields.addFlag(MarketDataField.tag228);
        }
        if (AllowedFeatures.isChartTimeZoneAllowed()) {
            fields.addFlag(MarketDataField.tag617);
        }

        return fields;
    }

    public final void bind(Object object) {
        // Binds only an ExpandedRowActivity; anything else is logged and ignored. Sets the
        // receiver for both record listeners and the chart path, then, if already subscribed,
        // pushes the current row at once so the newly bound screen shows it.
        if (!(object instanceof ExpandedRowActivity)) {
            Logger.logError("Unable to bind to non " + ExpandedRowActivity.class.getSimpleName() + " object: " + object);
            return;
        }
        ExpandedRowActivity receiver = (ExpandedRowActivity) object;

        rowListener.setReceiver(receiver);
        columnSubscription.setReceiver(receiver);
        boundActivity = receiver;
        if (isSubscribed()) {
            ComboContract key = (ComboContract) key();
            forceRowUpdate(key);
        }
    }

    public final void unbind(Object object) {
        if (!(object instanceof ExpandedRowActivity)) {
            Logger.logError("Unable to unbind from non " + ExpandedRowActivity.class.getSimpleName() + " activity: " + object);
            return;
        }
        // Clears the receiver in all three places; chart results arriving afterwards still update
        // the row but reach no screen, and record updates no longer pass canUpdateRowFor.
        boundActivity = null;
        rowListener.setReceiver(null);
        columnSubscription.setReceiver(null);
    }

    public void forceRowUpdate(ComboContract conid) {
        // Pushes a new row cell only if isRowCurrent holds for the given conid.
        ExpandedRowActivity receiver = boundActivity;
        ExpanderChartCell row = this.row;
        if (isRowCurrent(conid, receiver, row)) {
            receiver.submitChart(new ExpanderChartCell(row));
            if (Control.isVerboseLog()) {
                Logger.logWithFlag("Row force update called :" + conid, true);
            }
        }
    }

    public final boolean isRowCurrent(ComboContract conid, ExpandedRowActivity receiver, ExpanderChartCell row) {
        // True when a receiver and a row exist, the row shows the current key, and the given conid
        // is that key.
        return receiver != null && row != null && StringUtils.equalsSafe(row.getContract(), key()) && StringUtils.equalsSafe(key(), conid);
    }

    public void markPendingReset() {
        // Makes the next release of a combo key clear the cached leg columns.
        pendingReset = true;
    }

    public void resubscribe() {
        // Re-registers record listeners for the current key; with a pending reset, a combo's
        // columns are cleared on release and rebuilt on the new subscribe.
        if (isSubscribed()) {
            ComboContract conid = (ComboContract) key();
            releaseSubscriptions(conid);
            updateSubscriptions(conid);
        }
    }

    @Override
    public String getName() {
        return "ExpandedRowSubscription";
    }

    @Override
    public void refreshRow(Object conid) {
        // Untyped refresh; the key must be a ComboContract.
        forceRowUpdate((ComboContract) conid);
    }

    public final void requestChart(final ComboContract conid, StudyData record, String secType) {
        // Picks a period, shows a loading message in the row, then hands the time series request
        // to the worker thread.
        String tmpPeriod;
        StringVector periods = record.getPeriods(secType);
        // When the record has as many periods for this type as its count, selectPeriodChange
        // chooses; otherwise the first matching period is taken. A blank result falls back to the
        // configured default period.
        if (periods.size() == record.count()) {
            tmpPeriod = ChartUtils.selectPeriodChange(periods);
        } else {
            tmpPeriod = ChartUtils.selectFirstMatchingPeriod(periods);
        }
        if (StringUtils.isBlank(tmpPeriod)) {
            tmpPeriod = ConfigStorage.instance.getDefaultPeriod();
        }
        final String period = tmpPeriod;
        final ChartReceiver receiver = boundActivity;
        ExpanderChartCell row = this.row;

        // The loading message replaces any previous paint and is pushed without the key checks
        // applied to chart results.
        if (row != null) {
            row.setChartPaint(new ChartPaintResult(AndroidResources.getString(StringIds.chartLoading)));
            if (receiver != null) {
                receiver.submitChart(new ExpanderChartCell(row));
            }
        }

        if (Control.isVerboseLog()) {
            Logger.logWithFlag("Expander requesting chart " + conid + " " + period, true);
        }
        // On the worker thread the processor's conid is set just before the request, so callbacks
        // for this contract pass its conid checks.
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                chartProcessor.setConid(conid);
                Control.instance().getTimeSeries().requestChart(conid, period, ChartUtils.isFeatureEnabled(secType), SourceWidget.EXPANDED_ROW, chartProcessor);
            }
        });
    }

    public final void updateChart(Record record) {
        // Re-requests the chart with the record's own contract, type and study data; handleRecord
        // calls it when the contract changes.
        String curSecType = record.getSecType();
        ComboContract conid = record.getContract();
        StudyData value = record.getStudyData();

        requestChart(conid, value, curSecType);
    }

    public final void updateSubscriptions(ComboContract conid) {
        // Registers rowListener on the record and, when subscribe returns true, sends the update,
        // keyed by accountId when set. Combos with legs also register the column listener on all
        // legs.
        Control controller = Control.instance();
        if (record.subscribe(rowListener, true)) {
            if (StringUtils.isNotEmpty(accountId)) {
                controller.sendRecordWithKey(record, accountId);
            } else {
                controller.sendRecordsUpdate(record);
            }
        }
        if (conid.hasLegs()) {
            if (record.subscribeAll(columnSubscription, true)) {
                controller.sendRecordsToAccount(record);
            }
        }
    }

    public final void releaseSubscriptions(ComboContract conid) {
        // Reverse of updateSubscriptions with the same true-return and account rules; for combos
        // with legs it also consumes pendingReset and clears the cached columns.
        Control controller = Control.instance();
        if (record.unsubscribe(rowListener, true)) {
            if (StringUtils.isNotEmpty(accountId)) {
                controller.sendRecordWithKey(record, accountId);
            } else {
                controller.sendRecordsUpdate(record);
            }
        }
        if (conid.hasLegs()) {
            if (record.unsubscribeAll(columnSubscription, true)) {
                controller.sendRecordsToAccount(record);
            }
            if (pendingReset) {
                pendingReset = false;
                columnSubscription.onRefresh();
            }
        }
    }
}
