/*
 * Drives one chart view: it turns the subscribed Record and the saved chart settings into a
 * ChartData request, asks the time series manager to load it, and passes painted results or status
 * text to a delegate listener. onSubscribe calls subscribeToChart, as does binding to a host that
 * wants it, and startChartSubscription posts the work to the worker, where an equal key still
 * cached only repaints while any other key is loaded into the inner TimeSeriesDataProcessor. That
 * processor holds the key the chart currently wants; data, errors, status and painted results are
 * reposted to the worker and dropped when their key no longer matches it. Stored series are
 * painted by renderChart through ChartPainter, either inline or on a ChartBitmapThread, and order
 * changes are copied into ordersCopy and drawn with the series' price rule and price range.
 * StudyConfigWaiter runs a callback once study configs load, raising an hourglass if they take
 * longer than 300 ms.
 */
package atws.shared.activity.base;

import resources.StringResources;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import atws.activity.base.BaseFragmentHost;
import atws.shared.app.WorkerSubsystem;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartDebug;
import atws.shared.chart.ChartLookAndFeel;
import atws.shared.chart.ChartPaintResult;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartSettingsSync;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderListener;
import atws.shared.chart.ChartUtils;
import atws.shared.chart.ChartView;
import atws.shared.ui.tooltip.TextTooltip;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import app.contracts.ComboContract;

import control.AppType;
import control.Control;
import control.PriceRule;
import control.Record;
import control.TradeAction;

import heartbeat.HeartbeatListener;

import history.HistoryListener;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;
import history.TimeSeriesPan;

import jaltavio.OrdersTableRow;

import app.model.ItemList;

import app.resources.DimenRes;
import app.resources.StringIds;

import app.studies.ChartData;
import app.studies.SeriesMode;
import app.studies.StudyConfigManager;
import studies.StudyInfo;
import app.studies.TimeSeriesBase;

import app.logging.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import orders.OrderRecord;

import utils.CommonUtils2;
import utils.PipeVector;
import utils.TwsLocalBroadcastObserver;

/**
 * Chart sub system.
 *
 */
@SuppressWarnings("StaticNonFinalField")
public class ChartSubscription extends Subscription implements ChartTraderListener {

    /**
     * Read and written only through isFullScreen and setFullScreen; the processor's own fullScreen
     * flag is fed from readOnly instead.
     */
    public boolean fullScreen = false;

    /**
     * Status text used whenever a series has no bars to paint; it is read from the string
     * resources once, when the class loads.
     */
    public static final String DEFAULT_STATUS = StringResources.getString(StringIds.no_chart_data);

    public static boolean verboseChart = false;

    /**
     * Size used for the last repaint on an unchanged key; startChartSubscription compares it with
     * the delegate's paint size, and unbindChart zeroes it so the next resubscribe with the same
     * key counts as a resize.
     */
    public int chartHeight;                                            // dimensions of chart
    public int chartWidth;
    /**
     * Text sent to the delegate with status-only results: the loading message, an error,
     * DEFAULT_STATUS or a painted result's own status; applyData sets it to null.
     */
    public String statusText;
    /**
     * Series currently shown; null until data for the processor's key arrives, and set back to
     * null when a new key is requested, when a first load fails and when the chart is reset.
     */
    public TimeSeriesData chartData;
    /**
     * Receives painted results and status messages and supplies paint size and look and feel; null
     * after unbindChart, and while it is null those sends are skipped and the paint size reads as
     * 0.
     */
    public ChartTraderListener delegate;
    /**
     * Chart time zone setting last seen by checkRecordChanged, seeded from the setting when the
     * object is built.
     */
    public ChartTimeZoneType timeZone = ChartUtils.getTimeZoneType();
    /**
     * Set only when onSubscribe itself called onShow on the orders model, so resetChart calls
     * onHide only for a model this chart showed.
     */
    public boolean ordersSubscribed;

    /**
     * Starts null, so the first record with a non-null exchange zone counts as a change in
     * checkRecordChanged.
     */
    public String exchangeTimeZone = null;                                      // used only for change detection

    /**
     * Owner used to skip queued subscriptions once it is destroyed, to give the chart area width
     * for bar counts and to own the timer and hourglass states.
     */
    public final ActivityChartHelper parentSubscription;
    /**
     * Fixed at construction; passed as the flag of every processor key and into each bitmap
     * result.
     */
    public final boolean readOnly;

    /**
     * Default from the string resources, replaced by the activity's own dimension in bindActivity;
     * it goes into the bar count and is handed to the bitmap thread.
     */
    public int chartMargin = StringResources.getDimension(DimenRes.chart_margin);

    public StudyConfigWaiter studyWaiter;          // allow only single Study Info waiter / listener

    public OrdersTableRow ordersModel;
    /**
     * Snapshot of the orders taken in onOrdersChanged and read on the worker by
     * syncWithOrdersModel2; volatile so a snapshot written on one thread is seen by any other.
     */
    public volatile PipeVector ordersCopy;
    /**
     * Listener instance kept so cancelOrdersListener can remove exactly what setOrdersModel added.
     */
    public Runnable ordersListener;

    /**
     * The one history listener for every load; its key marks the request the chart currently
     * wants, and being final, the same instance is unsubscribed in resetChart.
     */
    public final TimeSeriesDataProcessor timeSeriesProcessor = new TimeSeriesDataProcessor();
    /**
     * Bundle handed out and replaced through getSavedState and setSavedState; nothing else in this
     * class reads it.
     */
    public Bundle savedState = new Bundle();

    /**
     * Thread of the latest threaded render; null when none was started or after stopBitmapThread
     * halted a live one.
     */
    public ChartBitmapThread bitmapThread;
    /**
     * Off by default, in which case renderChart hands its result straight to onBitmapReady2
     * instead of starting a thread.
     */
    public static boolean useBitmapThread = false;
    public final ChartDebug chartModel;
    /**
     * Kept in one field so unbindChart removes the same listener instance that bindActivity added.
     */
    public final ChartDebug.LineListener lineListener = this::onChartTrade;

    public ChartSubscription(ActivityChartHelper parentSubscription, boolean readOnly, ChartView.Mode mode) {
        this(parentSubscription, readOnly, new ChartDebug(mode));
    }

    public ChartSubscription(ActivityChartHelper parentSubscription, boolean readOnly
            , ChartView.Mode mode, boolean proxy) {
        this(parentSubscription, readOnly, new ChartDebug(mode, proxy));
    }

    /**
     * All constructors end here; initChartMode runs last because it reads the chart model's mode
     * and writes its Jalta vio flag.
     */
    public ChartSubscription(ActivityChartHelper parentSubscription, boolean readOnly, ChartDebug modelObject) {
        this.parentSubscription = parentSubscription;
        this.readOnly = readOnly;
        chartModel = modelObject;
        initChartMode();
    }

    /**
     * Called by the orders model's listener. The orders are always copied into ordersCopy, but a
     * resync and repaint is posted only once a series exists; before that the copy waits until
     * applyData syncs it.
     */
    public final void onOrdersChanged() {
        final TimeSeriesData data = chartData;
        final ItemList orders = ordersModel.getOrders();
        if (ChartDebug.isLogEnabled())
            getLogTag().debug("orders changed (num=" + orders.size() + ") - chart repaint? m_data=" + data);
        ordersCopy = new PipeVector(orders);
        if (data != null) {
            WorkerSubsystem worker = WorkerSubsystem.getInstance();
            if (worker != null)
                worker.post(this::resyncAndRender);
            else
                getLogTag().warning(".setOrdersModel AWorker is null");
        }
    }

    /**
     * Orders are synced into the chart model before painting so the repaint draws the new order
     * lines.
     */
    public final void resyncAndRender() {
        syncWithOrdersModel2();
        renderChart(chartData);
    }

    /**
     * Posted by setShowJaltaVio; it resyncs the orders without repainting.
     */
    public final void onJaltaVioChanged() {
        syncWithOrdersModel2();
    }

    /**
     * Installed on the chart model as lineListener.
     */
    public final void onChartTrade(ChartTraderLine l, MotionEvent e) {
        renderChart(chartData);
        // The touch is forwarded only when there is a line, a delegate, and either a known trade
        // action of the line or an order behind it. The chart is repainted in every case.
        if (l != null && delegate != null && (l.side() != TradeAction.UNKNOWN || l.s() != null)) {
            delegate.onTraderLineTouch(l, e);
        }
    }

    /**
     * Paints the given series for the processor's current key and does nothing without one of the
     * two. With bars it builds a ChartPainter and a bitmap result; with none it builds a
     * status-only result carrying DEFAULT_STATUS. The result goes either to a new bitmap thread or
     * to onBitmapReady2, which reposts it to the worker, where it is dropped if the key has moved
     * on.
     */
    public final void renderChart(final TimeSeriesData timeSeriesData) {
        final ChartData timeSeriesKey = timeSeriesProcessor.getKey();
        if (timeSeriesKey == null || timeSeriesData == null)
            return;

        ChartPaintResult paintResult;
        // rthOnly is the key's own flag, which the RTH setting gave it when it was built.
        boolean rthOnly = !timeSeriesKey.outsideRth();
        timeSeriesData.prepare();

        // An empty series sets statusText too, so later refreshDelegate calls repeat the no-data
        // message.
        if (timeSeriesData.getBarCount() > 0) {
            ChartPainter painter = new ChartPainter(timeSeriesData, rthOnly, timeSeriesKey.getSeriesMode(), false,
                    chartModel, (Record) getData());
            paintResult = new ChartPaintResult.BitmapResult(painter, rthOnly, readOnly, true,
                    chartModel.getMode());
            // Flags results drawn from a series whose request status is SNAPSHOT.
            paintResult.setSnapshot(timeSeriesData.getStatus() == TimeSeriesManager.RequestStatus.SNAPSHOT);
        } else {
            statusText = DEFAULT_STATUS;
            paintResult = new ChartPaintResult(statusText);
        }

        // Each threaded render starts a new ChartBitmapThread and keeps it in bitmapThread, where
        // stopBitmapThread can reach it.
        if (useBitmapThread) {
            bitmapThread = new ChartBitmapThread(this, timeSeriesData, (ComboContract) key(), paintResult,
                    chartMargin);
            bitmapThread.start();
            if (Control.isDebugEnabled()) {
                getLogTag().trace("Bitmap thread started:" + timeSeriesKey.getConidEx() + " " +
                        timeSeriesData.getTimePeriod(), true);
            }
        } else {
            // The series' own key travels with the result; applyBitmap compares it with the
            // processor's key before use.
            onBitmapReady2(timeSeriesData.getKey(), paintResult);
            if (Control.isDebugEnabled()) {
                getLogTag().trace("Will use realtime chart painting:" + timeSeriesKey.getConidEx() + " " +
                        timeSeriesData.getTimePeriod(), true);
            }
        }
    }

    /**
     * Only a live thread is stopped: painting is halted first, then the thread is interrupted. A
     * thread that already ended stays referenced.
     */
    public final void stopBitmapThread() {
        if (bitmapThread != null && bitmapThread.isAlive()) {
            bitmapThread.stopPainting();
            bitmapThread.interrupt();
            bitmapThread = null;
        }
    }

    /**
     * Clearing the processor key and the time series cache first leaves no current key to match,
     * so the following subscribeToChart, outside trading view mode, takes the new-request path and
     * reloads the series.
     */
    public void onDestroyChart() {
        timeSeriesProcessor.setKey(null, readOnly);
        getControl().getTimeSeries().clearCache();
        subscribeToChart();
    }

    /**
     * Undoes bindActivity: the line listener comes off, the delegate goes, and the zero size
     * forces a repaint on the next resubscribe with the same key.
     */
    public final void unbindChart() {
        chartModel.removeLineListener(lineListener);
        delegate = null;
        chartWidth = 0;
        chartHeight = 0;
    }

    /**
     * Removes the listener but keeps both fields; setOrdersModel calls this before adding its new
     * listener.
     */
    public final void cancelOrdersListener() {
        if (ordersListener != null && ordersModel != null)
            ordersModel.removeListener(ordersListener);
    }

    public void releaseOrdersListener() {
        cancelOrdersListener();
    }

    public final void clearChartCache() {
        chartModel.clearCache();
    }

    /**
     * Resends the current statusText for the key rebuilt from the record and settings, without the
     * bitmap flag.
     */
    public final void refreshDelegate() {
        notifyDelegateDefault(false);
    }

    /**
     * Sends the given message in place of statusText, leaving the field as it is; with no record
     * nothing is sent.
     */
    public final void notifyDelegateMessage(ChartData chartData, final String msg) {
        if (getData() == null) {
            getLogTag().warning(".notifyDelegateMessage ignored null params");
            return;
        }
        sendDelegateMessage(chartData, msg, false);
    }

    /**
     * Wraps the text in a status-only result; without a delegate the message is lost.
     */
    public final void sendDelegateMessage(ChartData chartData, final String statusText, boolean bitmapFlag) {
        if (delegate != null)
            delegate.onBitmapReady2(chartData, new ChartPaintResult(statusText, bitmapFlag));
    }

    /**
     * Sends statusText; nothing is sent without a record or when the key is null.
     */
    public final void notifyDelegateStatus(ChartData chartData, boolean bitmapFlag) {
        if (getData() == null) {
            getLogTag().warning(".notifyDelegateMessage ignored null params");
            return;
        }

        if (chartData != null)
            sendDelegateMessage(chartData, statusText, bitmapFlag);
    }

    /**
     * The key is rebuilt by getTimeSeriesKey from the record and saved settings on each call, not
     * read from the processor.
     */
    public final void notifyDelegateDefault(boolean bitmapFlag) {
        notifyDelegateStatus(getTimeSeriesKey(), bitmapFlag);
    }

    /**
     * Copies the record's exchange time zone into the current series; without a series or a record
     * nothing changes.
     */
    public final void updateTimeZone() {

        if (chartData != null) {
            Record record = (Record) getData();
            if (record != null) {
                chartData.setExchangeTimeZone(record.getExchangeTimeZone());
            }
        }
    }

    /**
     * Copies the record's live notice into the current series; does nothing without either of
     * them.
     */
    public final void updateLiveNotice() {
        Record record = (Record) getData();
        if (record != null) {
            final TimeSeriesBase data = chartData;
            if (data != null) {
                data.setLiveNotice(record.getLiveNotice());
            }
        }
    }

    /**
     * Jalta vio lines show only when the account allows them and either the stored setting is on
     * or the chart is in one of the three exit-strategy style modes. Example: allowed, setting off
     * and mode postTradeExperience gives true; not allowed gives false whatever the rest.
     */
    public final void initChartMode() {
        boolean jaltaVioAllowed = Control.getInstance().getAuthStore().isJaltaVioAllowed();
        ChartView.Mode mode = chartModel.getMode();
        boolean exitStrategyMode = mode == ChartView.Mode.exitStrategy || mode == ChartView.Mode.exitStrategyNoParabola
                || mode == ChartView.Mode.postTradeExperience;
        setShowJaltaVio(jaltaVioAllowed && (ConfigStorage.instance.isJaltaVioShown() || exitStrategyMode));
    }

    /**
     * Saves the request so the next built key reuses it. A non-empty time period is stored with
     * the bar size cleared, and a non-empty bar size with the time period cleared; if both are set
     * the bar size wins, being written last. The series mode is saved by id in every case.
     */
    public void persistSubscription(ChartData chartData) {
        final String searchTerm = chartData.getTimePeriod();
        if (StringUtils.isNotEmpty(searchTerm)) {
            ConfigStorage.instance.setChangeSource("SUBSCRIPTION_CHANGER");
            ConfigStorage.instance.setTimePeriod(searchTerm);
            ConfigStorage.instance.setBarSize(null);
        }

        final String barSize = chartData.getBarSize();
        if (StringUtils.isNotEmpty(barSize)) {
            ConfigStorage.instance.setBarSize(barSize);
            ConfigStorage.instance.setTimePeriod(null);
        }
        ConfigStorage.instance.setSeriesMode(chartData.getSeriesMode().getId());
    }

    /**
     * Falls back to the default look while no delegate is bound.
     */
    @Override
    public ChartLookAndFeel getLookAndFeel() {
        return delegate != null ? delegate.getLookAndFeel() : ChartLookAndFeel.DEFAULT;
    }

    /**
     * Only a host that is a ChartProvider supplies a delegate and binds; for any other host the
     * delegate is left as it was.
     */
    @Override
    public void onAttach(BaseFragmentHost activity) {
        if (activity instanceof ChartProvider) {
            delegate = ((ChartProvider) activity).getChartDelegate();
            bindActivity(activity.getActivity());
        }
    }

    /**
     * Only a ChartActivityHost supplies a delegate and binds; any other activity leaves the
     * delegate as it was.
     */
    @Override
    public void onCreate(Activity activity) {
        if (activity instanceof ChartActivityHost) {
            delegate = ((ChartActivityHost) activity).getChartDelegate();
            bindActivity(activity);
        }
    }

    /**
     * Binds the chart to a live activity. The margin is reread from its resources, the line
     * listener added and the Jalta vio flag re-evaluated. A changed exchange or chart time zone
     * repaints the current series, and the series request is made only when the activity is a
     * ChartActivityHost that wants Jalta vio shown.
     */
    public final void bindActivity(Activity activity) {
        if (activity == null) {
            getLogTag().err(".bindInt: activity is null");
            return;
        }
        chartMargin = (int) activity.getResources().getDimension(DimenRes.chart_margin);
        chartModel.addLineListener(lineListener);
        initChartMode();
        if (checkRecordChanged()) {
            updateTimeZone();
            renderChart(chartData);
        }
        final boolean isChart =
                activity instanceof ChartActivityHost && ((ChartActivityHost) activity).shouldShowJaltaVio();
        if (isChart)
            subscribeToChart();
    }

    @Override
    public void onDetach(Activity activity) {
        unbindChart();
    }

    /**
     * Unbinds before the base class switches to the new host, so the old delegate gets no further
     * results.
     */
    @Override
    public void onUpdate(BaseFragmentHost newActivity) {
        unbindChart();
        super.onUpdate(newActivity);
    }

    /**
     * Rebuilds the request key from the record and the contract key on each call; null, with a
     * warning, if either is missing.
     */
    public ChartData getTimeSeriesKey() {
        final Record r = (Record) getData();
        final ComboContract conidEx = (ComboContract) key();
        if (r == null || conidEx == null) {
            getLogTag().warning(getClass().getSimpleName() + " returning null TimeSeriesKey since record=" + r + "; conidEx=" + conidEx);
            return null;
        }
        return buildTimeSeriesKey(r, conidEx);
    }

    /**
     * Turns the record's study info and the saved chart settings into a request. A bid/ask line
     * market starts as LINE, others as CANDLE, and a parsable saved series mode overrides that. At
     * most one of time period and bar size survives: the first branch below keeps a time period
     * and nulls the bar size, the second does the reverse. Extras and volume fields are asked for
     * only when the chart mode wants them and the matching setting is on.
     */
    public ChartData buildTimeSeriesKey(Record r, ComboContract conidEx) {
        // make decisions about what parameters we want to request from server

        final String mdQualifier = r.getMdQualifier();
        final StudyInfo studyInfo = r.getStudyInfo();
        final boolean wantBidAskLine = studyInfo.isBidAskLine(mdQualifier);
        SeriesMode seriesMode = wantBidAskLine ? SeriesMode.LINE : SeriesMode.CANDLE;

        String lastSeriesMode = ConfigStorage.instance.getSeriesMode();
        if (lastSeriesMode != null) {
            SeriesMode tSeriesMode = SeriesMode.fromString(lastSeriesMode);
            if (tSeriesMode != null)
                seriesMode = tSeriesMode;
        }
        ChartView.Mode prevChartMode = chartModel.getMode();
        boolean fetchExtraValues = prevChartMode.wantExtras();
        boolean wantMarketDepth = prevChartMode.wantVolume(seriesMode);

        String timePeriod = ConfigStorage.instance.getTimePeriod(getDefaultBarSize());
        String barSize = ConfigStorage.instance.getBarSize();

        // RTH-only needs both the setting and the market's support for it.
        boolean rthOnly = ConfigStorage.instance.isRthOnly() && studyInfo.supportsRthOnly();
        boolean tickSubscribe = ConfigStorage.instance.isVolumeShown();
        boolean realExtraValues = ConfigStorage.instance.isExtrasShown();

        String selectedPriceType = studyInfo.getPriceType(mdQualifier);
        // Study labels are fetched only when the price type has extras and the chart mode wants
        // extras.
        final List fetchValues = studyInfo.hasExtras(selectedPriceType) && fetchExtraValues ? fetchExtraValues(mdQualifier) : null;

        List<String> allowedPeriods = studyInfo.getAllowedPeriods(mdQualifier);
        List<String> allowedBarSized = studyInfo.getAllowedBarSizes(mdQualifier);

        boolean changeToBid = studyInfo.isBidAskLine(mdQualifier);

        // True for any market that is not a bid/ask line, and for one that allows more than one
        // period.
        final boolean allowMultiplePeriods = allowedPeriods.size() > 1 || !changeToBid;

        // Bid/ask line markets keep a time period when they allow a single period or no bar size
        // was saved. Example: one allowed period, saved period "2h", LINE mode and "2h" among the
        // allowed sizes keeps "2h" and stays LINE, since a single period forces LINE.
        if (changeToBid && (!allowMultiplePeriods || !StringUtils.isNotEmpty(barSize))) {
            if (seriesMode != SeriesMode.LINE)
                allowedBarSized = studyInfo.getBarChartSizes(mdQualifier);
            // An empty saved period takes the last allowed size; an allowed one is kept; any other
            // is replaced by the nearest allowed size.
            timePeriod = StringUtils.isEmpty(timePeriod) ?
                    allowedBarSized.get(allowedBarSized.size() - 1) : allowedBarSized.contains(timePeriod) ?
                    timePeriod : findNearestBarSize(timePeriod, allowedBarSized);
            if (!allowMultiplePeriods || !studyInfo.supportsBarChart(mdQualifier, timePeriod))
                seriesMode = SeriesMode.LINE;
            barSize = null;
        } else {
            // LINE is only kept in the first branch, so here it turns into CANDLE while BAR or
            // CANDLE stay.
            seriesMode = seriesMode == SeriesMode.LINE ? SeriesMode.CANDLE : seriesMode;
            // Example: saved "3h" with allowed periods "1h", "4h", "1d" is not allowed, so the
            // nearest by minutes wins: 180 is 120 from 60, 60 from 240 and 1260 from 1440, giving
            // "4h".
            barSize = StringUtils.isEmpty(barSize) || !allowedPeriods.contains(barSize) ?
                    findNearestBarSize(barSize, allowedPeriods) : barSize;
            timePeriod = null;
        }

        // Volume depends on the final series mode chosen above and on the volume setting.
        String[] marketDepth = tickSubscribe && wantMarketDepth ? studyInfo.getVolumeFields(mdQualifier).toStringArray() : null;
        String[] topics = realExtraValues && fetchExtraValues ? studyInfo.getExtraFields().toStringArray() : null;
        return new ChartData(conidEx, selectedPriceType, timePeriod, barSize, seriesMode, marketDepth, topics, fetchValues, rthOnly,
                ChartUtils.isFeatureEnabled(mdQualifier), TimeSeriesPan.NONE);
    }

    public OrdersTableRow getOrdersModel() {
        return ordersModel;
    }

    /**
     * Passed to the saved time period lookup as its default.
     */
    public final String getDefaultBarSize() {
        return AppType.impact() ? "1d" : "2h";
    }

    /**
     * Writes the value both as the last and the current time period; an empty or null value writes
     * nothing.
     */
    public void persistBarSize(String barSize) {
        if (StringUtils.isNotEmpty(barSize)) {
            ConfigStorage.instance.setLastTimePeriod(barSize);
            ConfigStorage.instance.setTimePeriod(barSize);
        }
    }

    /** The screens key the chart by the record's conidex: the chart reads it as its contract. */
    @Override
    public void setKeyAndData(Object key, Object data) {
        super.setKeyAndData(key instanceof String ? new ComboContract((String) key) : key, data);
    }

    /** As setKeyAndData: a conidex key (the post-trade and converter charts) is read as its contract. */
    @Override
    public void subscribe(Object key, Object data) {
        super.subscribe(key instanceof String ? new ComboContract((String) key) : key, data);
    }

    /** Shows the chart of another contract: the chart of the old key is dropped and the new one subscribed. */
    public void setSymbol(String key, Record record) {
        // the chart is keyed by the contract (getTimeSeriesKey reads key() as a ComboContract)
        ComboContract contract = new ComboContract(key);
        // The old subscription is dropped only when the key really changes; the new contract is
        // subscribed either way.
        if (this.key != null && !StringUtils.isEqual(contract, this.key)) {
            unsubscribe(this.key);
        }
        subscribe(contract, record);
    }

    /**
     * Detaches from the previous model first, then listens to the new one; the value must not be
     * null because addListener is called on it.
     */
    public void setOrdersModel(OrdersTableRow value) {
        cancelOrdersListener();
        ordersModel = value;
        ordersListener = this::onOrdersChanged;
        value.addListener(ordersListener);
    }

    /**
     * The flag on the chart model changes at once, while the orders resync it needs is posted to
     * the worker.
     */
    public void setShowJaltaVio(boolean value) {
        chartModel.setShowJaltaVio(value);
        WorkerSubsystem worker = WorkerSubsystem.getInstance();
        if (worker != null)
            worker.post(this::onJaltaVioChanged);
        else
            getLogTag().warning(".setShowLiveOrder AWorker is null!");
    }

    /**
     * Requests the series for the rebuilt key unless the chart is in trading view mode; the chart
     * model is told it subscribed in both cases, but not when the record or key is missing.
     */
    public void subscribeToChart() {
        if (getData() == null) {
            getLogTag().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no Record");
            return;
        }
        final ChartData chartData = getTimeSeriesKey();
        if (chartData == null) {
            getLogTag().warning(getClass().getSimpleName() + ".subscribeToChart ignored - no timeSeriesKey");
            return;
        }

        final ChartView.Mode chartMode = chartModel.getMode();

        if (chartMode != ChartView.Mode.tradingView)
            startChartSubscription(chartData, false);
        chartModel.onSubscribed();
    }

    /**
     * The record reaches the chart model before the series is requested; the orders model is shown
     * only when it is not waiting on a refresh, and ordersSubscribed records that.
     */
    @Override
    public void onSubscribe() {
        chartModel.setRecord((Record) getData());
        if (ordersModel != null && !ordersModel.isRefreshPending()) {
            ordersModel.onShow();
            ordersSubscribed = true;
        }
        subscribeToChart();
        requestAlerts();
    }

    @Override
    public void onUnsubscribe(Object contract) {
        resetChart((ComboContract) contract);
    }

    /**
     * The series teardown is posted to the worker, and clearing the processor key there makes
     * answers still in flight for the old key drop; the cache clear and orders hide below run on
     * the calling thread without waiting for it.
     */
    public void resetChart(ComboContract contract) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                stopBitmapThread();
                getControl().getTimeSeries().unsubscribe(timeSeriesProcessor);
                timeSeriesProcessor.setKey(null, readOnly);
                statusText = null;
                chartData = null;
            }
        });
        clearChartCache();
        // Orders are hidden only if this chart showed them and the model reports a pending
        // refresh.
        if (ordersSubscribed && ordersModel != null && ordersModel.isRefreshPending()) {
            ordersModel.onHide();
            ordersSubscribed = false;
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Status updates are applied on the worker, where onStatusMessage checks the key.
     */
    @Override
    public void showProgress(final String message, final ChartData key) {
        WorkerSubsystem worker = WorkerSubsystem.getInstance();
        if (worker != null)
            worker.post(() -> onStatusMessage(key, message));
        else
            getLogTag().warning(".showProgress AWorker is null");
    }

    /**
     * Applies a progress or status message only for the key the processor is waiting on, then
     * resends it to the delegate.
     */
    public final void onStatusMessage(final ChartData chartData, final String message) {
        // assert: Worker Thread
        final ChartData expectedKey = timeSeriesProcessor.getKey();
        if (StringUtils.isEqual(chartData, expectedKey)) {
            statusText = message;
            refreshDelegate();
        }
    }

    /**
     * Entry point for painted results; renderChart calls it directly when the bitmap thread is
     * off, and the work is reposted to the worker.
     */
    @Override
    public void onBitmapReady2(final ChartData chartData, final ChartPaintResult data) {
        WorkerSubsystem worker = WorkerSubsystem.getInstance();
        if (worker != null)
            worker.post(() -> applyBitmap(chartData, data));
        else
            getLogTag().warning(".onBitmapReady AWorker is null");
    }

    /**
     * Results for a key other than the processor's are dropped, so a late paint of an old request
     * cannot replace a newer chart.
     */
    public final void applyBitmap(ChartData chartData, ChartPaintResult data) {
        // assert: Worker Thread
        final  ChartData expectedKey = timeSeriesProcessor.getKey();
        if (StringUtils.isEqual(chartData, expectedKey)) {
            statusText = data.getStatusText();
            sendLineToDelegate(data);
        }
    }

    /**
     * Forwards the result under the processor's key, which applyBitmap has just matched.
     */
    public final void sendLineToDelegate(ChartPaintResult data) {
        if (delegate != null)
            delegate.onBitmapReady2(timeSeriesProcessor.getKey(), data);
    }

    /**
     * Asks for the same chart with a new time period or bar size and saves it.
     */
    public void changeBarSize(String timePeriod) {
        updateTimeSeriesKey(timePeriod, false);
    }

    /**
     * Requests the current chart again marked as a BACKWARD pan.
     */
    public void panBackward() {
        updateTimeSeriesKey(null, true);
    }

    /**
     * Builds the next request from the current key. Panning takes both values from the old key:
     * newTimePeriod gets its getBarSize and newBarSize its getTimePeriod, with a BACKWARD pan.
     * Otherwise newPeriod goes to newTimePeriod when the old key has a bar size, else to
     * newBarSize. Example: an old key with bar size "1h" and changeBarSize("4h") give
     * newTimePeriod "4h", so persistBarSize writes nothing and the settings are saved by
     * persistSubscription.
     */
    public final void updateTimeSeriesKey(String newPeriod, boolean forward) {
        ChartData oldChartKey = getTimeSeriesKey();
        if (oldChartKey == null) {
            getLogTag().err(".updateTimeSeriesKey getTimeSeriesKey returns null");
            return;
        }

        TimeSeriesPan pan = TimeSeriesPan.NONE;
        String newTimePeriod = null;
        String newBarSize = null;

        if (forward) {
            pan = TimeSeriesPan.BACKWARD;
            newTimePeriod = oldChartKey.getBarSize();
            newBarSize = oldChartKey.getTimePeriod();
        } else {
            if (oldChartKey.getBarSize() != null)
                newTimePeriod = newPeriod;
            else
                newBarSize = newPeriod;
        }

        // Both empty, for example changeBarSize(null) on a key with a bar size, aborts with an
        // error log and no request.
        if (StringUtils.isEmpty(newBarSize) && StringUtils.isEmpty(newTimePeriod)) {
            getLogTag().err(".updateTimeSeriesKey TimeSeries & Bar Size selector failed to select proper value:" + newPeriod);
            return;
        }

        persistBarSize(newBarSize);
        startChartSubscription(oldChartKey.withPeriods(newBarSize, newTimePeriod, pan),  true);
    }

    /**
     * Saves the new zone and broadcasts the setting change; without user settings nothing happens
     * at all. The chart repaints only when checkRecordChanged sees a change.
     */
    public void onChartTimeZoneChanged(ChartTimeZoneType newTimeZone) {
        PersistentSettings config = UserPersistentStorage.getSettings();
        if (config == null) {
            return;
        }

        config.setChartTimeZone(newTimeZone.getId());
        TwsLocalBroadcastObserver.broadcastAction("atws.CHART_TIME_ZONE_SETTING_CHANGED");

        if (checkRecordChanged()) {
            updateTimeZone();
            renderChart(chartData);
        }
    }

    /**
     * Left empty; touches reach the delegate through onChartTrade instead.
     */
    @Override
    public void onTraderLineTouch(ChartTraderLine l, MotionEvent e) {
    }

    /*
    * Checks whether the exchange time zone of the record or the chart time zone setting has changed.
    */
    public final boolean checkRecordChanged() {
        // Without a record nothing is compared and neither cached field changes.
        Record record = (Record) getData();
        if (record == null) {
            return false;
        }

        String newExchangeTimeZone = record.getExchangeTimeZone();
        ChartTimeZoneType timeZoneType = ChartUtils.getTimeZoneType();
        boolean changedFlag = false;

        // Only the exchange zone check broadcasts; the chart zone check still runs after it, so
        // both cached values stay current.
        if (!Objects.equals(newExchangeTimeZone, exchangeTimeZone)) {
            exchangeTimeZone = newExchangeTimeZone;
            TwsLocalBroadcastObserver.broadcastAction("atws.CHART_EXCHANGE_TIMEZONE_AVAILABILITY_CHANGED");
            changedFlag = true;
        }

        if (!Objects.equals(timeZoneType, timeZone)) {
            timeZone = timeZoneType;
            changedFlag = true;
        }

        return changedFlag;
    }

    /**
     * Requests a chart key. A contract that is present but empty is skipped, saving runs on the
     * calling thread, and the rest runs on the worker, where three cases follow: a pan always
     * reloads; an equal key whose series is still cached only repaints on a new size or series
     * mode; anything else becomes a fresh request with a loading message.
     */
    public void startChartSubscription(final ChartData chartData, final boolean persistSubscription) {
        final ComboContract conidEx = chartData.getConidEx();
        if (conidEx != null && conidEx.isEmpty())
            return;

        if (persistSubscription)
            persistSubscription(chartData);

        final WorkerSubsystem worker = WorkerSubsystem.getInstance();
        if (worker != null) {
            worker.post(new Runnable() {
                @Override
                public void run() {
                    // Queued requests are dropped once the owner is destroyed.
                    if (parentSubscription.isDestroyed()) {
                        getLogTag().warning(".subscribeToChart inWorker ignored - Parent subscription destroyed");
                        return;
                    }

                    final int newWidth = getDelegateWidth();
                    // Reads the delegate's paint height, which is compared with chartHeight below.
                    final int newHeight = getDelegateBarCount();

                    if (Control.isDebugEnabled())
                        getLogTag().trace("Subscribe to chart:", true);

                    final ChartData oldChartKey = timeSeriesProcessor.getKey();
                    // Whether the time series manager already holds this key at the bar count the
                    // chart area width allows.
                    boolean chartPresent = getControl().getTimeSeries().hasMatchingKey(chartData, barCountFor(chartData), SourceWidget.QUOTE_DETAILS);

                    // A pan is checked first, so it reloads even when its key equals the current
                    // one.
                    boolean pan = chartData.getPan().isPan();
                    if (pan) {
                        reloadChart();
                    } else if (StringUtils.isEqual(chartData, oldChartKey) && chartPresent) {
                        if (Control.isDebugEnabled()) {
                            getLogTag().trace("Chart keys are equal:" + chartData.describe(), true);
                        }
                        if (delegate != null) {
                            // Repaints only when something was shown and the size or series mode
                            // differs. Example: after unbindChart the width is 0, so a delegate
                            // now 800 wide triggers a repaint.
                            if ((ChartSubscription.this.chartData != null || statusText != null)
                                    && (chartHeight != newHeight || chartWidth != newWidth
                                    || chartData.getSeriesMode() != oldChartKey.getSeriesMode())) {
                                // The equal key still replaces the stored one, so later matches
                                // compare against this instance.
                                timeSeriesProcessor.setKey(chartData, readOnly);
                                if (Control.isDebugEnabled()) {
                                    if (chartWidth != newWidth) {
                                        getLogTag().trace("Chart width changed form:" + chartWidth + " to:" + newWidth, true);
                                    } else if (chartHeight != newHeight) {
                                        getLogTag().trace("Chart height changed form:" + chartHeight + " to:" + newHeight, true);
                                    } else {
                                        getLogTag().trace("Chart bitmap is empty", true);
                                    }
                                }

                                // stop bitmap thread before making changes
                                stopBitmapThread();
                                chartWidth = newWidth;
                                chartHeight = newHeight;
                                // Zero bars or a zero size leaves only the no-data message to
                                // show.
                                if (ChartSubscription.this.chartData != null) {
                                    if (ChartSubscription.this.chartData.getBarCount() > 0 && chartWidth > 0 && chartHeight > 0) {
                                        renderChart(ChartSubscription.this.chartData);
                                    } else {
                                        statusText = DEFAULT_STATUS;
                                    }
                                }
                                // refresh user's info area
                                if (statusText != null) {
                                    refreshDelegate();
                                }
                            }
                        } else if (Control.isDebugEnabled())
                            getLogTag().trace("Delegate is null", true);
                    } else {
                        if (Control.isDebugEnabled())
                            getLogTag().trace("New chart data requested for period:" + chartData.describe(), true);
                        // The new key is set before loading so its answers pass the key checks,
                        // and the old series is dropped so nothing stale is painted meanwhile.
                        timeSeriesProcessor.setKey(chartData, readOnly);
                        stopBitmapThread();

                        statusText = StringResources.format(StringIds.loading_chart, chartData.getDisplayName());
                        ChartSubscription.this.chartData = null;
                        // Sends the loading message with the bitmap flag set.
                        notifyDelegateDefault(true);
                        reloadChart();
                    }
                }

                // Bar count worked out by ChartPainter from the owner's chart area width and the
                // margin.
                public final int barCountFor(ChartData chartData) {
                    return ChartPainter.calcBarCount(parentSubscription.getChartAreaWidth(), chartMargin, chartData);
                }

                // Resets the first-load flag so the next applied series calls onFirstData, then
                // asks the manager to load into the processor.
                public final void reloadChart() {
                    timeSeriesProcessor.resetFirstLoad();
                    final TimeSeriesManager timeSeries = getControl().getTimeSeries();
                    timeSeries.loadChart(chartData, barCountFor(chartData), SourceWidget.QUOTE_DETAILS, timeSeriesProcessor);
                }
            });
        } else {
            getLogTag().err(".subscribeToChart ignored. worker is null");
        }
    }

    public void runWhenStudiesReady(Runnable doAfterStudiesReady) {
        // A request made during an open wait is dropped rather than queued, so its callback never
        // runs.
        if (studyWaiter == null || studyWaiter.isBusy())  // ignore new requests while the previous waiter is pending
            (studyWaiter = new StudyConfigWaiter()).waitForStudies(() -> resetSettingsAndRun(doAfterStudiesReady));
    }

    /**
     * Order matters: the loaded study config and groups are stored and the chart defaults applied
     * before the caller's callback runs.
     */
    public static void resetSettingsAndRun(Runnable doAfterStudiesReady) {
        ConfigStorage.instance.setStudyConfig(StudyConfigManager.configText);
        ConfigStorage.instance.setStudyGroups(StudyConfigManager.groupText);
        ChartSettingsSync.applyDefaults();
        doAfterStudiesReady.run();
    }

    /**
     * Draws the latest orders snapshot on the chart using the series' price rule and its price
     * range; without a price rule, orders model or snapshot it only logs.
     */
    public final void syncWithOrdersModel2() {
        final PipeVector orders = ordersCopy;
        final PriceRule pr = getPriceRule();
        if (pr == null) {
            getLogTag().warning(".syncWithOrdersModel() no priceRule - ignore");
            return;
        }

        if (ordersModel == null) {
            getLogTag().warning(".syncWithOrdersModel() no ordersModel ignore");
            return;
        }

        if (orders == null) {
            getLogTag().warning(".syncWithOrdersModel() no ordersCopy - ignore");
            return;
        }
        chartModel.syncOrders(orders, pr, chartData.getMinPrice(), chartData.getMaxPrice());
    }

    /**
     * Null while no series is loaded, which makes syncWithOrdersModel2 skip.
     */
    public PriceRule getPriceRule() {
        final TimeSeriesBase data = chartData;
        if (data != null) {
            return data.getContractInfo().getPriceRule();
        }
        return null;
    }

    @Override
    public boolean isDestroyed(ComboContract comboContract) {
        // False while no delegate is bound.
        return delegate != null && delegate.isDestroyed(comboContract);
    }

    @Override
    public int getPaintHeight() {
        return delegate != null ? delegate.getPaintHeight() : 0;
    }

    @Override
    public int getPaintWidth() {
        return delegate != null ? delegate.getPaintWidth() : 0;
    }

    // Under the names the chart screens call.

    public OrdersTableRow jaltaVioModel() {
        return getOrdersModel();
    }

    public void setJaltaVioTable(OrdersTableRow table) {
        setOrdersModel(table);
    }

    public PriceRule priceRule() {
        return getPriceRule();
    }

    public ChartData currentTimeSeriesKey() {
        return getTimeSeriesKey();
    }

    /** Starts the chart anew: the next series that arrives counts as its first load. */
    public void initialize() {
        timeSeriesProcessor.resetFirstLoad();
    }

    public void requestChart(ChartData chartData, boolean persistSubscription) {
        startChartSubscription(chartData, persistSubscription);
    }

    public ChartDebug getChartModelObject() {
        return chartModel;
    }

    public static List configuredStudies(String mdQualifier) {
        return getStudiesConfig(mdQualifier);
    }

    public static String closestValue(String barSize, List<String> allowedBarSizes) {
        return findNearestBarSize(barSize, allowedBarSizes);
    }

    public int getDelegateWidth() {
        return getPaintWidth();
    }

    /** The height the delegate paints the chart in, compared with the chart height on resubscribe. */
    public int getDelegateBarCount() {
        return getPaintHeight();
    }

    /** The chart's view changed size: the chart is painted again at the new size. */
    public void onSizeChanged() {
        renderChart(chartData);
    }

    /** The selected account changed: the chart's alerts are requested for it. */
    public void onAccountChanged() {
        requestAlerts();
    }

    /** The parameters of the shown chart (its time series key), null before a chart is set. */
    public ChartData getParams() {
        return getTimeSeriesKey();
    }

    /**
     * Applies changed settings to the shown series: the time zone only on a change, the live
     * notice always, then a repaint.
     */
    public void refreshAfterSettingsChange() {
        if (checkRecordChanged()) {
            updateTimeZone();
        }
        updateLiveNotice();
        renderChart(chartData);
    }

    /** The studies (their labels) asked for with a series of the qualifier, as fetchExtraValues. */
    public static List getStudiesConfig(String mdQualifier) {
        return fetchExtraValues(mdQualifier);
    }

    /**
     * Null when the qualifier is null, studies are not allowed or study labels are off; otherwise
     * the labels selected for the qualifier.
     */
    public static List fetchExtraValues(String mdQualifier) {
        return mdQualifier != null && getControl().getAuthStore().isStudiesAllowed() && ConfigStorage.instance.isStudyLabelsEnabled() ?
                StudyConfigManager.getSelectedLabels(mdQualifier) : null;
    }

    /**
     * History listener whose key names the request the chart wants; data and errors from the
     * manager are reposted to the worker and applied only when their key still matches.
     */
    public class TimeSeriesDataProcessor implements HistoryListener {

        /**
         * Receives readOnly from every setKey call in this class.
         */
        public volatile boolean fullScreen;
        /**
         * Volatile so a key set on one thread is seen on any other that reads it.
         */
        public volatile ChartData m_key;

        public void setKey(ChartData chartData, boolean fullScreen) {
            m_key = chartData;
            this.fullScreen = fullScreen;
        }

        public ChartData getKey() {
            return m_key;
        }

        @Override
        public void onData(final ChartData chartData, final TimeSeriesData data) {
            WorkerSubsystem worker = WorkerSubsystem.getInstance();
            if (worker != null)
                worker.post(() -> applyData(chartData, data));
            else
                getLogTag().warning(".onTimeSeriesDataReceived AWorker is null");
        }

        @Override
        public void onError(final ChartData chartData, final ChartData oldChartData, final String errMsg) {
            WorkerSubsystem worker = WorkerSubsystem.getInstance();
            if (worker != null)
                worker.post(() -> applyFailure(chartData, oldChartData, errMsg));
            else
                getLogTag().warning("TimeSeriesDataProcessor.fail AWorker is null");
        }

        /**
         * A failure with no previous series clears the chart and shows the error as status; one
         * with a previous series only sends the error for that old key, keeping the shown series
         * and statusText.
         */
        public final void applyFailure(final ChartData chartData, final ChartData oldChartData, final String errMsg) {
            if (!StringUtils.isEqual(m_key, chartData))
                return;
            if (oldChartData == null) {
                ChartSubscription.this.chartData = null;
                statusText = errMsg;
                notifyDelegateStatus(m_key, false);
            } else
                notifyDelegateMessage(oldChartData, errMsg);
        }

        /**
         * Stores the series for the current key, brings its time zone, live notice and orders up
         * to date, and paints it. A null series is stored too and ends as the no-data message.
         */
        public final void applyData(final ChartData chartData, final TimeSeriesData data) {
            if (!StringUtils.isEqual(m_key, chartData))
                return;

            ChartSubscription.this.chartData = data;
            if (ChartSubscription.this.chartData != null) {
                updateTimeZone();
                updateLiveNotice();
                if (ChartDebug.isLogEnabled())
                    getLogTag().debug("got chart data, " +
                            (ordersCopy == null ? "ordersCopy==null" : "orders num=" + ordersCopy.size()));
                if (ordersModel != null)
                    syncWithOrdersModel2();

                // onFirstData fires once per load, since reloadChart and initialize reset the
                // flag.
                if (firstLoad) {
                    chartModel.onFirstData();
                    firstLoad = false;
                }
            }
            // Any loading or error text is cleared now that an answer arrived.
            statusText = null;
            // Without a delegate the series is stored but nothing is painted.
            if (delegate != null) {
                stopBitmapThread();
                int num = ChartSubscription.this.chartData != null ? ChartSubscription.this.chartData.getBarCount() : 0;
                getLogTag().debug("got " + num + " chart bars");
                if (num > 0)
                    renderChart(ChartSubscription.this.chartData);
                else
                    showProgress(DEFAULT_STATUS, chartData);
            }
        }

        public void resetFirstLoad() {
            firstLoad = true;
        }

        /**
         * Starts true so the very first series counts as a first load.
         */
        public boolean firstLoad = true;

        /**
         * Equal when the keys match by StringUtils.isEqual and the flags agree.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeSeriesDataProcessor that = (TimeSeriesDataProcessor) o;
            return StringUtils.isEqual(m_key, that.m_key) &&
                    fullScreen == that.fullScreen;

        }

        @Override
        public int hashCode() {
            // Example: a flagged processor with no key hashes to 31, an unflagged one to 0;
            // otherwise the key's hash is added.
            int result = (fullScreen ? 31 : 0);
            result += (m_key != null ? m_key.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // The identity hash tells apart processors that are equal.
            return "TimeSeriesDataProcessor" +
                    "[#" + System.identityHashCode(this) + " " + hashCode() +
                    "; fullScreen=" + fullScreen + ""
                    + "; m_key=" + m_key + "]";
        }
    }

    @Override
    public String getName() {
        return "ChartSubscription";
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle bundle) {
        savedState = bundle;
    }

    public List getValuesFor(ChartData key) {
        // Reads the values for a key from the record; a record must be set.
        return ((Record) getData()).getChartValues(key);
    }

    /**
     * Without a selected account nothing is requested; the symbol and description are read for the
     * debug log only, and the alerts request goes through the chart model.
     */
    public final void requestAlerts() {
        final Account account = getControl().getSelectedAccount();
        if (account == null) {
            return;
        }

        final String contractSymbolStr = ((Record) getData()).getShortSymbol();
        final String contractDescription = ((Record) getData()).getContractDescription();
        if (ChartDebug.isLogEnabled())
            getLogTag().debug("requestAlerts  shortSymbol=" + contractSymbolStr + "; contractDescription1=" + contractDescription + " ...");
        chartModel.requestAlerts(account);
    }

    /**
     * Switches the series mode of the current key: LINE becomes BAR and any other mode becomes
     * LINE. Going to BAR at a period the bar chart cannot show moves to the nearest bar chart
     * size, keeping the old period when none is found. Example: LINE at "2h" with bar sizes "1h"
     * and "1d" moves to "1h", 60 minutes away against 1320. The request is saved and the new mode
     * returned, or null without a key.
     */
    public SeriesMode subscribeWithDefaults() {
        ChartData currentChart = getTimeSeriesKey();
        if (currentChart != null) {
            SeriesMode defaultSeriesMode = SeriesMode.LINE;
            if (currentChart.getSeriesMode() == defaultSeriesMode)
                defaultSeriesMode = SeriesMode.BAR;

            final Record record = (Record) getData();
            final String mdQualifier = record.getMdQualifier();
            final StudyInfo studyInfo = record.getStudyInfo();
            final String selectedPriceType = studyInfo.getPriceType(mdQualifier);
            String timePeriod = currentChart.getTimePeriod();

            if (defaultSeriesMode == SeriesMode.BAR && !studyInfo.supportsBarChart(mdQualifier, timePeriod)) {
                timePeriod = findNearestBarSize(timePeriod, studyInfo.getBarChartSizes(mdQualifier));
                if (!StringUtils.isEmpty(timePeriod)) {
                    getLogTag().trace("bar chart does not support selected line timePeriod=" + currentChart.getTimePeriod()
                            + "; switching to nearest supported " + timePeriod, true);
                } else {
                    timePeriod = currentChart.getTimePeriod();
                }
            }

            final ChartData chartData = currentChart.withSeriesMode(defaultSeriesMode, timePeriod, selectedPriceType,
                    chartModel.getMode().wantVolume(defaultSeriesMode) ? studyInfo.getVolumeFields(mdQualifier).toStringArray() : null);
            startChartSubscription(chartData, true);
            return defaultSeriesMode;
        }
        return null;
    }

    /**
     * Converts a size such as "2h" into its count times a per-suffix factor: 1 for min, 60 for h,
     * 1440 for d, 10080 for w, 302400 for m and 3679200 for y. Example: "2h" gives 120 and "1d"
     * gives 1440. An unknown suffix, or an empty or non-numeric count, gives null, and suffixes
     * are matched case-sensitively.
     */
    public static Integer parseBarSizeMinutes(String barSize) {
        String barSizeStr = null;
        Integer barSizeInt = null;
        if (barSize.endsWith("min")) {
            barSizeStr = barSize.substring(0, barSize.indexOf("min"));
            barSizeInt = 1;
        } else if (barSize.endsWith("h")) {
            barSizeStr = barSize.substring(0, barSize.indexOf("h"));
            barSizeInt = 60;
        } else if (barSize.endsWith("d")) {
            barSizeStr = barSize.substring(0, barSize.indexOf("d"));
            barSizeInt = 1440;
        } else if (barSize.endsWith("w")) {
            barSizeStr = barSize.substring(0, barSize.indexOf("w"));
            barSizeInt = 10080;
        } else if (barSize.endsWith("m")) {
            barSizeStr = barSize.substring(0, barSize.indexOf("m"));
            barSizeInt = 302400;
        } else if (barSize.endsWith("y")) {
            barSizeStr = barSize.substring(0, barSize.indexOf("y"));
            barSizeInt = 3679200;
        }
        if (StringUtils.isNotEmpty(barSizeStr)) {
            try {
                int num = Integer.parseInt(barSizeStr);
                // The product is int arithmetic, so with the y factor any count above 583 wraps
                // around.
                return num * barSizeInt;
            } catch (NumberFormatException e) {
                CommonUtils2.logWarning("Can't parse string to number. String: " + barSizeStr);
            }
        }
        return null;
    }

    /**
     * Picks the allowed size whose minutes lie closest to the given size. A single allowed size is
     * returned as is, even if unparsable, and an empty list throws. An unparsable given size
     * counts as 0, so the smallest parsable allowed size wins. Allowed sizes are parsed
     * lower-cased but returned in their own spelling; when none parses the result is null.
     */
    public static String findNearestBarSize(final String barSize, final List<String> allowedBarSizes) {

        if (allowedBarSizes.size() == 1)
            return allowedBarSizes.get(0);

        if (allowedBarSizes.isEmpty())
            throw new IllegalArgumentException("No allowed sizes for bar chart");

        Integer currentBarSize = ChartSubscription.parseBarSizeMinutes(barSize);
        if (currentBarSize == null) {
            currentBarSize = 0;
        }

        Map<Integer, String> allowedBarSizesMap = new HashMap<>();
        for (String allowedBarSize : allowedBarSizes) {
            final Integer key = parseBarSizeMinutes(allowedBarSize.toLowerCase());
            if (key != null) {
                // Two sizes with the same minutes keep the later one.
                allowedBarSizesMap.put(key, allowedBarSize);
            }
        }

        Integer prevBarSize = null;
        int distance = Integer.MAX_VALUE;

        for (Integer key : allowedBarSizesMap.keySet()) {
            int diff = Math.abs(currentBarSize - key);
            // The strict comparison keeps the first of equal distances in the map's iteration
            // order.
            if (diff < distance) {
                distance = diff;
                prevBarSize = key;
            }
        }
        return allowedBarSizesMap.get(prevBarSize);
    }

    /**
     * Implemented by activities that host a chart; onCreate takes the delegate from it and
     * bindActivity asks it whether to subscribe.
     */
    public interface ChartActivityHost  {
        /** The chart was detached to be rebuilt with new preferences; hosts that keep no chart state of their own do nothing. */
        default void onChartDetached() {
        }
        /**
         * Checked in bindActivity: true makes binding request the chart series.
         */
        boolean shouldShowJaltaVio();
        ChartTraderListener getChartDelegate();
        /** The id of the view that lists the live orders shown with the chart (see shouldShowJaltaVio). */
        default int getJaltaVioListId() {
            return atws.app.R.id.live_orders_list;
        }
        /** The chart's room changed; hosts that lay out no chart of their own do nothing. */
        default void updateChartSize() {
        }
        /** The chart was shown or hidden; hosts that keep no chart state of their own do nothing. */
        default void onChartVisibilityChanged(boolean visible) {
        }
    }

    /**
     * Implemented by fragment hosts; onAttach takes the delegate from it.
     */
    public interface ChartProvider {
        ChartTraderListener getChartDelegate();
    }

    /**
     * The full-screen chart's activity: besides the chart activity's part it gives the chart's
     * fragment its subscriptions, mode and the actions it starts (order edit, restart, tooltips).
     */
    public interface ChartHost extends ChartActivityHost {
        void showTooltip(TextTooltip tooltip, View anchor);
        ChartSubscription getSubscription2();
        ActivityChartHelper getChartTraderHelper();
        void clearSession();
        void onRestartRequested(boolean tvModeOn);
        boolean isPriceSelectMode();
        void onChartRefresh();
        void openOrderEdit(Double newPrice, OrderRecord origOrder, TradeAction newOrderSide);
    }

    /**
     * Progress dialog state shown while study configs are still loading; StudyConfigWaiter passes
     * finishedRunnable as its timeout handler, so its timeout marks the wait finished and a late
     * config is then not applied.
     */
    public class LoadingHourglassState extends StateBoundSubscription.ProgressDialogState {

        public LoadingHourglassState(StateBoundSubscription owner, boolean dismissOnEnter, Runnable timeoutHandler) {
            // The owner's inner-class constructor is called explicitly because the parent state is
            // an inner class of StateBoundSubscription.
            owner.super(dismissOnEnter, timeoutHandler);
        }

        /**
         * Starts the Hourglass.
         */
        public void startHourglass () {
            start ();
        }

        @Override
        public String toString() {
            return "ChartSubscription.LoadingHourglassState";
        }
    }


    /**
     * Invisible state that waits 300 ms after completing and then calls onTimeout unless cleared
     * first; it shows and dismisses no dialog.
     */
    public abstract class TimerState extends StateBoundSubscription.ActivityState {

        public TimerState(StateBoundSubscription owner) {
            owner.super();
        }

        public void startTimer() {
            start();
        }

        @Override
        public void onComplete() {
            // The task runs on the Timer's own thread, not on the worker.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                // clearCurrent nulls the field, so a task that runs after a cancel skips
                // onTimeout.
                if (timer != null)
                    onTimeout();
                }
            };
            // Each completion creates a fresh timer, which clearCurrent cancels.
            timer = new Timer("TimerState");
            timer.schedule(task, 300L);
        }

        /**
         * Clears up the current timer.
         */
        @Override
        public boolean clearCurrent() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            return super.clearCurrent();
        }

        public abstract void onTimeout();

        @Override
        public void show2() {
            // do not show any dialogs
        }

        @Override
        public void dismissState() {
            // do not dismiss any dialogs
        }

        /**
         * Null when no delay is pending.
         */
        public Timer timer;
    }

    /**
     * One wait for study configs: it runs a callback once they load, and if they have not arrived
     * after 300 ms it raises an hourglass whose timeout cancels the wait.
     */
    public class StudyConfigWaiter {
        // set when the waiting was canceled
        public boolean finished;
        // set once the studies request has finished
        public boolean completed;
        public LoadingHourglassState hourglassState;

        public TimerState timerState;

        /**
         * Handed to the hourglass as its timeout handler.
         */
        public Runnable finishedRunnable = new Runnable() {
            @Override
            public void run() {
                finished = true;
            }
        };
        /**
         * Posted to the worker by clearStates; the owner hears of cleared states only if an
         * hourglass was up.
         */
        public final Runnable clearRunnable = new Runnable() {
            @Override
            public void run() {
                if (hourglassState != null) {
                    hourglassState.clearCurrent();
                    hourglassState = null;
                    parentSubscription.onStatesCleared();
                }
            }
        };

        /**
         * The timer is cancelled on the calling thread at once, while the hourglass is cleared on
         * the worker.
         */
        public void clearStates() {
            if (timerState != null) {
                timerState.clearCurrent();
                timerState = null;
            }
            WorkerSubsystem worker = WorkerSubsystem.getInstance();
            if (worker != null)
                worker.post(clearRunnable);
            else
                getLogTag().warning(".clearStates AWorker is null");
        }

        /**
         * True once the wait was cancelled or has ended, which is when runWhenStudiesReady may
         * replace this waiter.
         */
        public boolean isBusy() {
            return finished || completed;
        }

        /**
         * Runs the callback at once when configs are already loaded. Otherwise it requests them,
         * starts the delay before the hourglass and checks the connection on the next heartbeat;
         * when the configs arrive the states are cleared and the callback runs unless the wait was
         * cancelled.
         */
        public void waitForStudies(final Runnable runnable) {
            if (StudyConfigManager.isLoaded()) {
                runnable.run();
                completed = true;
                return;
            }

            HeartbeatListener hbListener = new HeartbeatListener() {
                @Override
                public void onDispatch() {
                    // The listener removes itself on its first dispatch, so the connection is
                    // checked only once.
                    Control.getInstance().removeDispatchCallback(this);
                    if (!Control.getInstance().isConnectedFlag()) {
                        getLogTag().err("Disconnected while waiting Studies config. cancel and dismiss");
                        clearStates();
                        // A disconnect marks the wait completed so a new waiter may replace this
                        // one.
                        completed = true;
                    }
                }
            };
            Control.getInstance().addDispatchCallback(hbListener);

            timerState = new TimerState(parentSubscription) {
                @Override
                public void onTimeout() {
                    hourglassState = new LoadingHourglassState(parentSubscription, true, finishedRunnable);
                    hourglassState.startHourglass();
                }

                @Override
                public String toString() {
                    return "ChartSubscription.TimerState";
                }
            };
            timerState.startTimer();
            StudyConfigManager.requestConfigs(new Runnable() {
                @Override
                public void run() {
                    Control.getInstance().removeDispatchCallback(hbListener);
                    clearStates();
                    // A wait cancelled through the hourglass timeout logs and skips the callback;
                    // completed is set either way.
                    if (finished) {
                        getLogTag().warning("got StudyConfig but request already canceled");
                    } else {
                        runnable.run();
                    }
                    completed = true;
                }
            });
        }
    }

    public ChartDebug getChartModel() {
        return chartModel;
    }

    /**
     * Shared accessor used by both the instance and the static code here.
     */
    public static Control getControl() {
        return Control.getInstance();
    }
}
