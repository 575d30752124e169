/*
 * Drives a post-trade screen for one order. The constructor reads the contract type, OCA group id
 * and account from the bundle, builds an orders table model that uses rowFilter, and may add a
 * chart child that receives the model. onSubscribe loads the linked record, registers a listener
 * on each contract leg, starts the model when a chart exists and, for an OCA group, subscribes to
 * the order list; onUnsubscribe undoes these steps. Order-list updates are posted and merged into
 * two ordered maps, and the result is published through summaryState. Record events post fragment
 * updates, and emptyRows carries a delayed refresh signal to observers.
 */
package atws.activity.orders;

import android.os.Bundle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import atws.activity.base.BaseFragmentHost;
import atws.activity.orders.posttrade.OrderSummaryData;
import atws.activity.orders.posttrade.OrderSummaryItem;
import atws.activity.orders.posttrade.PostTradeOcaGroupData;
import atws.shared.activity.alerts.AlertsUtility;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.orders.BaseOrderActivity;
import atws.shared.activity.orders.OrderDialogView;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.chart.ChartUtils;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import app.activity.base.PostTradeExperienceChart;

import app.contracts.SecurityType;

import app.contract.selection.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.Control;
import control.ContractProvider;
import control.FixTagChangesSet;
import control.Record;

import app.fix.FixMessage;

import fixtags.FixTags;

import app.logging.StringUtils;

import jaltavio.OrdersTableRow;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.order.OrderListManager;
import app.order.OrderListRequestParams;
import app.order.OrderRecord;

import orders.OrderData;
import orders.OrderRulesResponse;
import orders.OrdersStatusFilter;

import app.base3.JaltaVioTableModel;

import resources.StringResources;

import utils.Filter2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kotlin.Pair;

public class PostTradeExperienceSubscription extends BaseOrderActivity implements OrderListManager.OrderListListener {

    /**
     * Full field set returned by getReporter.
     */
    public static final FlagSet ALL_COLUMNS = new FlagSet(new Integer[] {
            MarketDataField.top14,
            MarketDataField.top19,
            MarketDataField.top579,
            MarketDataField.top0,
            MarketDataField.top2,
            MarketDataField.top18,
            MarketDataField.top46,
            MarketDataField.top48,
            MarketDataField.top424,
            MarketDataField.top426,
            MarketDataField.top93,
            MarketDataField.top100,
            MarketDataField.top565,
            MarketDataField.top478,
            MarketDataField.top578,
            MarketDataField.top135,
            MarketDataField.top447,
            MarketDataField.top694});

    /**
     * Its flags become the column list of the orders table model.
     */
    public static final FlagSet SUMMARY_COLUMNS = new FlagSet(new Integer[] {
            MarketDataField.top14,
            MarketDataField.top19,
            MarketDataField.top0,
            MarketDataField.top2,
            MarketDataField.top18,
            MarketDataField.top46,
            MarketDataField.top48,
            MarketDataField.top565});

    /**
     * Fields requested by refreshListener, with the chart time-zone field added when that feature
     * is allowed.
     */
    public static final FlagSet BASIC_COLUMNS = new FlagSet(new Integer[] {
            MarketDataField.top14,
            MarketDataField.top19,
            MarketDataField.top18,
            MarketDataField.top50});

    /**
     * Single field requested by updateListener.
     */
    public static final FlagSet MINIMAL_COLUMNS = new FlagSet(new Integer[] {
            MarketDataField.top18});

    /**
     * Starts true only outside the OCA UI and when the stored auto-refresh setting is on.
     */
    public boolean autoRefresh;
    public final ContractProvider refreshListener;
    public final ContractProvider updateListener;
    public AlertsUtility.MtaAlertTask helpDialog;
    public final Filter2 rowFilter;
    public final OrdersTableRow jaltaVioModel;
    public Record linkedRecord;
    public OrderDialogView fragment;
    /**
     * Holds a PostTradeOcaGroupData that is set in the constructor and never cleared, which is why
     * readers call requireNonNull on it.
     */
    public final MutableLiveData summaryState;
    /**
     * Null means no refresh signal is pending. refreshView sets an EmptyRows instance and
     * clearRows resets it to null.
     */
    public MutableLiveData<Object> emptyRows;
    /**
     * Insertion-ordered, so the values keep the order compareEntries gives during a full rebuild.
     */
    public final Map<Long, OrderSummaryItem> summaryEntries;
    /**
     * Gets an entry only when a record has a non-null description, so it can hold fewer entries
     * than summaryEntries.
     */
    public final Map<Long, String> summaryTexts;
    public final OrderListManager orderSummaryCache;
    public final AtomicBoolean loadingFlag;
    public final String ocaGroupId;
    public final String accountId;
    /**
     * Kept as one instance so that removeCallbacks can cancel an earlier delayed post of it.
     */
    public Runnable refreshRunnable;
    /**
     * Set by clearRows; after that refreshView no longer publishes.
     */
    public boolean closed = false;

    public final SecurityType contractType;

    public PostTradeExperienceSubscription(BaseSubscription.SubscriptionKey params, Bundle bundle) {
        super(params, bundle);
        refreshRunnable = () -> refreshView();
        // Registers this object as the list listener, so onOrdersUpdated and onOrdersError receive
        // the results.
        orderSummaryCache = new OrderListManager("post_trade", this);
        summaryEntries = new LinkedHashMap<>();
        summaryTexts = new LinkedHashMap<>();
        refreshListener = new ContractProvider() {

            // Runs reloadActions through postToUi instead of calling it directly from the record
            // callback.
            @Override public void onRecordEvent(Record rec, FixTagChangesSet fl) {
                PostTradeExperienceSubscription.this.postToUi(this::reloadActions);
            }

            @Override public FlagSet getContractInfo() {
                FlagSet res = new FlagSet(getBasicColumns());
                if (AllowedFeatures.isChartTimeZoneAllowed()) {
                    res.addFlag(MarketDataField.top617);
                }
                return res;
            }

            // Acts only when the hosted fragment is a PostTradeExperienceFragment that still has a
            // host activity.
            private void reloadActions() {
                BaseFragmentHost fragment = PostTradeExperienceSubscription.this.getFragment();
                if (fragment instanceof PostTradeExperienceFragment) {
                    if (fragment.getHostActivity() != null) {
                        ((PostTradeExperienceFragment) fragment).updateMainOrderFromOrderData();
                    }
                }
            }
        };

        updateListener = new ContractProvider() {

            @Override public void onRecordEvent(Record rec, FixTagChangesSet fl) {
                PostTradeExperienceSubscription.this.postToUi(this::refreshActions);
            }

            @Override public FlagSet getContractInfo() {
                return getMinimalColumns();
            }

            private void refreshActions() {
                BaseFragmentHost fragment = PostTradeExperienceSubscription.this.getFragment();
                if (fragment instanceof PostTradeExperienceFragment) {
                    if (fragment.getHostActivity() != null) {
                        ((PostTradeExperienceFragment) fragment).refreshOrderActions();
                    }
                }
            }
        };

        rowFilter = new Filter2() {

            // Maps a row id string to the underlying conid string. It is filled only when a
            // message carries an underlying that matches, so later messages for the same id
            // without that tag still match. The put never uses a null key or value.
            public Map cache = new Hashtable();

            @Override public boolean accept(Object object) {
                return matches((FixMessage) object);
            }

            // With orderId 42, a message whose top4940 is 42 matches at once. A message with id 7
            // and top6509 "42" matches and stores "7"->"42". A later message with id 7 and no
            // top6509 finds "42" in the cache and also matches.
            public boolean matches(FixMessage m) {
                Long id = FixTags.top4940.get(m);
                if (StringUtils.objectsEqual(id, getConid(PostTradeExperienceSubscription.this))) {
                    return true;
                }
                String alternateConId = Long.toString(getConidAlt(PostTradeExperienceSubscription.this));
                String underlyingConId = FixTags.top6509.get(m);
                String key = id != null ? Long.toString(id) : null;
                if (underlyingConId == null) {
                    underlyingConId = key != null ? (String) cache.get(key) : null;
                } else if (key != null && StringUtils.stringsEqual(underlyingConId, alternateConId)) {
                    cache.put(key, underlyingConId);
                }
                return StringUtils.stringsEqual(underlyingConId, alternateConId);
            }
        };

        loadingFlag = new AtomicBoolean(false);

        // The model is keyed by the contract's conid-exchange and uses the summary column flags.
        jaltaVioModel = new OrdersTableRow(getConidExchange(), new ArrayList(SUMMARY_COLUMNS.getFlags())) {
            @Override public String getTag() {
                return "PostTradeExperienceSubscription.ContractJaltaVioTableModel";
            }

            @Override public List getSupportedOrderTypes() {
                List amendedStates = new ArrayList(super.getSupportedOrderTypes());
                amendedStates.addAll(OrdersTableRow.SUPPORTED_STATUSES);
                return amendedStates;
            }

            @Override public String getEmptyMessage2() {
                return "pt";
            }

            @Override public String getEmptyMessage() {
                return StringResources.getString(atws.app.R.string.NO_ORDERS);
            }
        };

        // rowFilter goes to the model through setSort, every status is allowed, and all orders are
        // shown.
        JaltaVioTableModel jaltaVioTableModel = (JaltaVioTableModel) jaltaVioModel.getSubscription();
        jaltaVioTableModel.setSort(rowFilter);
        jaltaVioTableModel.setStatusFilter(OrdersStatusFilter.ALL);
        jaltaVioTableModel.setShowAllOrders(true);

        // The contract details parcelable is mandatory; without it the constructor throws.
        ContractSelectedParcelable contractSelected = bundle.getParcelable("atws.contractdetails.data");
        if (contractSelected == null) {
            throw new IllegalArgumentException("CONTRACT_DETAILS_EXTRAS is mandatory but was not found");
        }
        // When the parcelable has no security type code, the underlying security type from the
        // bundle is used instead.
        String secType = contractSelected.getSecTypeCode();
        if (StringUtils.isEmpty(secType)) {
            secType = bundle.getString("atws.activity.underlying.secType");
        }
        contractType = SecurityType.fromCode(secType);

        // A non-null OCA group id switches on the OCA UI through the initial summary state below.
        ocaGroupId = bundle.getString("atws.act.order.oca_group_id");
        accountId = bundle.getString("atws.act.order.account");

        summaryState = new MutableLiveData(new PostTradeOcaGroupData(ocaGroupId != null, Collections.emptyList(), Collections.emptyList()));
        emptyRows = new MutableLiveData<>(null);

        autoRefresh = !Objects.requireNonNull((PostTradeOcaGroupData) summaryState.getValue()).isDisplayOcaUI()
                && ConfigStorage.instance.isPostTradeAutoRefresh();

        // A chart child is created only for a non-placeholder contract that ChartUtils reports as
        // ordering-blocked, and only outside the OCA UI.
        Record contract = getRecord();
        if (!contract.isPlaceholder() && ChartUtils.isOrderingBlocked(contract)
                && !Objects.requireNonNull((PostTradeOcaGroupData) summaryState.getValue()).isDisplayOcaUI()) {
            PostTradeExperienceChart chart = new PostTradeExperienceChart(this);
            chart.setKeyAndData(getConidExchange(), contract);
            setChildSubscription(chart);
        }

        // Null when no chart child was created, in which case the model is not attached to a
        // chart.
        PostTradeExperienceChart chartSubscription = getSummaryActivity();
        if (chartSubscription != null) {
            chartSubscription.setOrdersModel(jaltaVioModel);
        }

        // onSubscribe calls this again, but the null check on linkedRecord keeps it from loading a
        // second time.
        loadLinkedRecord(contract);
    }

    public static FlagSet getMinimalColumns() {
        return MINIMAL_COLUMNS;
    }

    public static FlagSet getBasicColumns() {
        return BASIC_COLUMNS;
    }

    /**
     * Returns the order id, which rowFilter compares with a message's top4940.
     */
    public static long getConid(PostTradeExperienceSubscription instance) {
        return instance.orderId;
    }

    /**
     * Also returns the order id, as a Long string compared with a message's top6509.
     */
    public static long getConidAlt(PostTradeExperienceSubscription instance) {
        return instance.orderId;
    }

    /**
     * Publishes only when the stored auto-refresh setting is on, no signal is pending and
     * clearRows has not run.
     */
    private void refreshView() {
        if (ConfigStorage.instance.isPostTradeAutoRefresh()) {
            if (emptyRows.getValue() == null && !closed) {
                emptyRows.setValue(new EmptyRows());
            }
        }
    }

    /**
     * Posts the message display instead of showing it directly from the callback.
     */
    @Override public void onError(final String errorMsg) {
        postToUi(() -> showMessage(errorMsg));
    }

    /**
     * Reads the field into a local once, so the null check and the dismiss use the same view.
     */
    @Override public void onOrderRulesReceived(OrderRulesResponse orderRules) {
        OrderDialogView fragment = this.fragment;
        if (fragment != null) {
            fragment.dismissView();
        }
    }

    @Override public FlagSet getReporter() {
        return ALL_COLUMNS;
    }

    public void observeSummaries(LifecycleOwner owner, Observer<PostTradeOcaGroupData> observer) {
        summaryState.observe(owner, observer);
    }

    /**
     * Adapts the untyped LiveData by casting each value to EmptyRows; a null value reaches the
     * observer as null.
     */
    public void observeRows(LifecycleOwner owner, Observer<EmptyRows> observer) {
        emptyRows.observe(owner, rows -> observer.onChanged((EmptyRows) rows));
    }

    @Override public PostTradeExperienceChart createSubscription() {
        return null;
    }

    public PostTradeOcaGroupData getSummaryState() {
        return Objects.requireNonNull((PostTradeOcaGroupData) summaryState.getValue());
    }

    /**
     * Sets closed so that later refreshView calls cannot publish again.
     */
    public void clearRows() {
        emptyRows.setValue(null);
        closed = true;
    }

    /**
     * Each OrderSummaryData entry with a non-empty value becomes a label/value pair. A null
     * description becomes an empty string, and the exchange suffix is added only when
     * isUSOvernightTrading is exactly TRUE, so null counts as false. The map key, as a string,
     * becomes the item id.
     */
    public final void addSummaryRow(Map.Entry<Long, OrderRecord> entry) {
        final long conId = entry.getKey();
        final OrderRecord rec = entry.getValue();

        List<Pair<String, String>> additionalData = new ArrayList<>();

        for (OrderSummaryData orderSummaryData : OrderSummaryData.getEntries()) {
            String dataValue = orderSummaryData.getValueFromOrderRecord(rec);
            if (StringUtils.isNotEmpty(dataValue)) {
                additionalData.add(new Pair(orderSummaryData.getLabel(), dataValue));
            }
        }

        final String info = rec.getOrderDescriptionWithContractAndExchange();
        final OrderSummaryItem item = new OrderSummaryItem(String.valueOf(conId), (info == null ? "" : info),
                BaseUIUtil.appendSuffixIfNeeded(rec.getDirectedExchange(), Boolean.TRUE.equals(rec.isUSOvernightTrading())), additionalData);
        summaryEntries.put(conId, item);
        if (rec.getOrderDescriptionWithContractAndExchange() != null) {
            summaryTexts.put(conId, rec.getOrderDescriptionWithContractAndExchange());
        }
    }

    /**
     * The entry whose order id equals orderId sorts first and the rest sort by ascending id. With
     * orderId 5 and ids 3, 5 and 9: (3,5) gives 1, (3,9) gives -1 and (5,3) gives -1, so the order
     * is 5, 3, 9. Equal ids give 0.
     */
    public final int compareEntries(Map.Entry<Long, OrderRecord> o1, Map.Entry<Long, OrderRecord> o2) {
        long leftId = o1.getValue().getOrderId();
        long rightId = o2.getValue().getOrderId();
        if (leftId != rightId && (leftId == orderId || (rightId != orderId && leftId < rightId))) {
            return -1;
        }
        if (rightId == orderId || rightId < leftId) {
            return 1;
        }
        return 0;
    }

    public final void updateSummaries(Long key, Map records) {
        // Updates one entry in place only when a selected key is present in both maps and the
        // record count matches the cached count. Otherwise everything is rebuilt.
        if (key != null && records.size() == summaryEntries.size()
                && records.get(key) != null && summaryEntries.get(key) != null) {
            // In-place path: the pairs are rebuilt from OrderSummaryData.values() and the existing
            // item's id is kept.
            OrderRecord record = Objects.requireNonNull((OrderRecord) records.get(key));

            OrderSummaryItem item = Objects.requireNonNull(summaryEntries.get(key));
            List<Pair<String, String>> additionalData = new ArrayList<>();

            for (OrderSummaryData orderSummaryData : OrderSummaryData.values()) {
                String dataValue = orderSummaryData.getValueFromOrderRecord(record);
                if (StringUtils.isNotEmpty(dataValue)) {
                    additionalData.add(new Pair(orderSummaryData.getLabel(), dataValue));
                }
            }

            final String info = record.getOrderDescriptionWithContractAndExchange();
            OrderSummaryItem updatedItem = new OrderSummaryItem(item.getId(), (info == null ? "" : info),
                    BaseUIUtil.appendSuffixIfNeeded(record.getDirectedExchange(), Boolean.TRUE.equals(record.isUSOvernightTrading())), additionalData);
            summaryEntries.put(key, updatedItem);
            if (record.getOrderDescriptionWithContractAndExchange() != null) {
                summaryTexts.put(key, record.getOrderDescriptionWithContractAndExchange());
            }
        } else {
            // Full rebuild: both maps are cleared and refilled in compareEntries order, which
            // their insertion order then preserves.
            summaryEntries.clear();
            summaryTexts.clear();
            records.entrySet().stream().sorted((o1, o2) -> compareEntries((Map.Entry<Long, OrderRecord>) o1, (Map.Entry<Long, OrderRecord>) o2)).forEach(entry -> addSummaryRow((Map.Entry<Long, OrderRecord>) entry));
        }
        // Publishes new lists built from both maps and keeps the existing OCA UI flag.
        PostTradeOcaGroupData state = Objects.requireNonNull((PostTradeOcaGroupData) summaryState.getValue());
        summaryState.setValue(new PostTradeOcaGroupData(state.isDisplayOcaUI(), new ArrayList<>(summaryEntries.values()), new ArrayList<>(summaryTexts.values())));
    }

    /**
     * onClear and showOrderMessage run only when a PostTradeExperienceFragment with a host
     * activity is present; otherwise the message is dropped.
     */
    public final void showMessage(final String errorMsg) {
        BaseFragmentHost fragment = getFragment();
        if (fragment instanceof PostTradeExperienceFragment) {
            if (fragment.getHostActivity() != null) {
                onClear();
                ((PostTradeExperienceFragment) fragment).showOrderMessage(errorMsg);
            }
        }
    }

    /**
     * The field is cleared before the base class handles the detach.
     */
    @Override public void onFragmentDetached(BaseFragmentHost f) {
        fragment = null;
        super.onFragmentDetached(f);
    }

    /**
     * Adds updateListener to the record and returns the result of addListener; cancelOrders uses
     * it as a filter.
     */
    public final boolean isCancellable(Record m) {
        return m.addListener(updateListener, true);
    }

    /**
     * Removes updateListener from the record and returns the result of removeListener;
     * modifyOrders uses it as a filter.
     */
    public final boolean isModifiable(Record m) {
        return m.removeListener(updateListener, true);
    }

    /**
     * The hosted fragment must be an OrderDialogView; it is stored and attached to the order
     * tracker.
     */
    @Override public void onFragmentAttached(BaseFragmentHost f) {
        super.onFragmentAttached(f);
        fragment = (OrderDialogView) getFragment();
        getOrderTracker().attachView(fragment);
    }

    public SecurityType getContractType() {
        return contractType;
    }

    /**
     * Order: base subscribe, linked record, leg listeners, model refresh when a chart child
     * exists, then the OCA group list.
     */
    @Override public void onSubscribe() {
        super.onSubscribe();
        loadLinkedRecord(getRecord());
        cancelOrders();
        if (getSummaryActivity() != null) {
            startRefresh();
        }
        if (Objects.requireNonNull((PostTradeOcaGroupData) summaryState.getValue()).isDisplayOcaUI()) {
            // isDisplayOcaUI comes from ocaGroupId being non-null, so the requireNonNull holds on
            // this path.
            orderSummaryCache.subscribe(OrderListRequestParams.forOcaGroup(Objects.requireNonNull(ocaGroupId), accountId));
        }
    }

    /**
     * The alert task is created on first use and restarted on later calls.
     */
    public void showHelp() {
        if (helpDialog == null) {
            helpDialog = new AlertsUtility.MtaAlertTask(this);
        }
        helpDialog.start();
    }

    /**
     * The choice is saved to the setting only outside the OCA UI. The pending refresh is removed
     * and posted again with a 600 ms delay, so quick repeated toggles lead to a single refreshView
     * run 600 ms after the last one.
     */
    public void setAutoRefresh(boolean checkboxState) {
        if (!getSummaryState().isDisplayOcaUI()) {
            ConfigStorage.instance.setPostTradeAutoRefresh(checkboxState);
        }
        autoRefresh = checkboxState;
        BaseTwsPlatform.removeCallbacks(refreshRunnable);
        BaseTwsPlatform.postDelayed(refreshRunnable, 600L);
    }

    /**
     * Reverses onSubscribe: the fragment is cleared, the model is hidden, leg listeners and the
     * linked record are released, and the OCA list is dropped last.
     */
    @Override public void onUnsubscribe() {
        fragment = null;
        if (getSummaryActivity() != null) {
            stopRefresh();
        }
        modifyOrders();
        releaseLinkedRecord();
        super.onUnsubscribe();
        if (Objects.requireNonNull((PostTradeOcaGroupData) summaryState.getValue()).isDisplayOcaUI()) {
            orderSummaryCache.unsubscribe();
        }
    }

    public PostTradeExperienceChart getSummaryActivity() {
        return (PostTradeExperienceChart) super.getSubscription();
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Legs for which addListener returned true are sent in one list; nothing is sent when there
     * are no legs or none qualify.
     */
    public final void cancelOrders() {
        List<Record> contractReqs = getRecord().getLegs();
        if (!contractReqs.isEmpty()) {
            List<Record> cancellable = contractReqs.stream().filter(m -> isCancellable(m)).collect(Collectors.toList());
            if (!cancellable.isEmpty()) {
                Control.getInstance().sendRecordsList(cancellable);
            }
        }
    }

    /**
     * onShow is skipped while a refresh is already pending.
     */
    public final void startRefresh() {
        if (!jaltaVioModel.isRefreshPending()) {
            jaltaVioModel.onShow();
        }
    }

    @Override public String getSubscriptionName() {
        return "PostTradeExperienceSubscription";
    }

    @Override public void onOrdersError(String error) {
        onError(error);
    }

    public void loadLinkedRecord(Record contract) {
        String linkedConid = contract.getLinkedConid();
        // Loads only while no linked record is held, and only when the contract carries a
        // non-empty linked conid.
        if (linkedRecord == null && StringUtils.isNotEmpty(linkedConid)) {
            Control control = Control.getInstance();
            Record record = control.getRecordByConid(linkedConid);
            linkedRecord = record;
            // A records update is sent only when addListener reports true.
            if (record.addListener(refreshListener, true)) {
                control.sendRecordsUpdate(record);
            }
        }
    }

    public AtomicBoolean getLoadingFlag() {
        return loadingFlag;
    }

    /**
     * Legs for which removeListener returned true are sent in one list; with no legs nothing is
     * sent.
     */
    public final void modifyOrders() {
        List<Record> contractReqs = getRecord().getLegs();
        if (!contractReqs.isEmpty()) {
            List<Record> modifiable = contractReqs.stream().filter(this::isModifiable).collect(Collectors.toList());
            if (!modifiable.isEmpty()) {
                Control.getInstance().sendRecordsList(modifiable);
            }
        }
    }

    public final void stopRefresh() {
        if (jaltaVioModel.isRefreshPending()) {
            jaltaVioModel.onHide();
        }
    }

    public final void releaseLinkedRecord() {
        // The field is cleared before the listener is removed, so a second call finds null and
        // does nothing.
        Record linkedRecord = this.linkedRecord;
        this.linkedRecord = null;
        if (linkedRecord != null && linkedRecord.removeListener(refreshListener, true)) {
            Control.getInstance().sendRecordsUpdate(linkedRecord);
        }
    }

    @Override public void onOrdersUpdated(final Map records, final Long selectedOrderId, final List changedOrders) {
        // The merge into the summary maps is posted through the platform rather than run inside
        // the callback.
        BaseTwsPlatform.post(() -> updateSummaries(selectedOrderId, records));
    }

    @Override public OrderData getOrderDetails() {
        return getOrderTracker().createOrder(getOrderRules());
    }

    /**
     * Marker with no state; observers react to a new instance being set, not to any content.
     */
    public static class EmptyRows {

    }
}
