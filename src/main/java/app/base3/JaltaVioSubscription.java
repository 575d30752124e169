/*
 * Base logic for an orders list backed by a storage object taken from the subscriptions.
 * subscribe() puts the model into the loading state on the UI thread, rebuilds the storage under a
 * fresh key, lets the subclass send its request for the chosen account and marks a load as
 * pending. unsubscribe() releases the storage request only when a load is pending. Filter text,
 * status filter, flag type, flag and count are held here for subclasses to pass into their
 * requests. The class also supplies sorting by contract id or time, row matching by order id, and
 * a check that every live order can be cancelled.
 */
package app.base3;

import account.Account;

import amc.table.ListState;

import app.activity.base.OrderDisplayUtils;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.model.ColumnItem;
import app.model.ListModel;

import atws.shared.orders.OrderStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import orders.LiveOrderStatusFilterFlagType;
import orders.JaltaVioStorage;
import orders.OrderRecord;
import orders.OrdersCommandLight;
import orders.OrdersStatusFilter;

import utils.AccountKey;
import utils.OrderEntry;
import utils.CommonUtils2;
import utils.ObjectComparator;
import utils.OrderBookHandler;
import utils.OrderChainSorter;

public abstract class JaltaVioSubscription extends AbstractOrdersLogic {
    // sort modes
    public static int NO_SORT;
    public static int SORT_BY_CONID = 1;
    public static int SORT_BY_TIME = 2;

    /**
     * Orders rows by the numeric value of the market code, so "5" comes before "12" where string
     * order would put "12" first. Both items must be BaseOrderRow. A market code that is not a
     * decimal long makes Long.parseLong throw NumberFormatException.
     */
    public static final ObjectComparator CONID_COMPARATOR = new ObjectComparator() {
        @Override
        public int compare(Object lhs, Object rhs) {
            OrderRecord oc1 = ((BaseOrderRow)lhs).getOrder();
            OrderRecord oc2 = ((BaseOrderRow)rhs).getOrder();

            long conid1 = Long.parseLong(oc1.getMarketCode());
            long conid2 = Long.parseLong(oc2.getMarketCode());

            // The three-way comparison gives -1, 0 or 1 without subtracting, so ids far apart
            // cannot overflow the int result.
            return conid1 == conid2 ? 0 : (conid1 < conid2 ? -1 : 1);
        }
    };

    /**
     * Kept by reference, unlike the selected rows; replaceRows swaps in a new list.
     */
    public List m_rows;

    public String m_filterText;
    public List m_selectedRows;
    public final int m_viewType;

    public LiveOrderStatusFilterFlagType m_flagType;
    public Boolean m_flag;
    public Integer m_count;

    // prefix of the storage key; empty means no key
    public final String m_key;

    // optional subscription account; if not set the account of the subscriptions is used
    public Account m_descriptor;

    public final String m_orderKey;

    public OrdersStatusFilter m_statusFilter;

    /**
     * Storage that sends and holds the order requests; rebuildWebSubscription replaces it on each
     * subscribe.
     */
    public JaltaVioStorage m_webSubscription;

    // true once orders were requested; reset on unsubscribe
    public boolean m_loadPending;

    public boolean m_enabled = true;

    public boolean m_persistent = true;

    /**
     * m_key is assigned before rebuildWebSubscription because the storage key is built from it. At
     * that point m_webSubscription is still null, so no filter is carried over. The selected rows
     * are copied into a new list, so addRows never changes the caller's list; selectedRows must
     * not be null for that copy.
     */
    public JaltaVioSubscription(ListModel model, OrdersLogicHost host, List selectedRows,
             List rows, int viewType, String orderKey, String key, boolean enabled, LiveOrderStatusFilterFlagType flag, Boolean flag2, Integer count) {
        super(model, host, enabled);
        m_flagType = flag;
        m_flag = flag2;
        m_count = count;
        m_key = key;
        rebuildWebSubscription();
        m_rows = rows;
        m_selectedRows = new ArrayList(selectedRows);
        m_viewType = viewType;
        m_orderKey = orderKey;
    }

    public JaltaVioSubscription(ListModel model, OrdersLogicHost host, List selectedRows, List rows, int viewType, String key) {
        // Defaults: the fixed order key, enabled, and no flag type, flag or count.
        this(model, host, selectedRows, rows, viewType, "c\u001eo", key, true, null, null, null);
    }

    /**
     * True only when the row's order is present and its id, as a Long, equals conid. o must be a
     * BaseOrderRow, and a null conid never matches a present order.
     */
    public static boolean matchesConid(Long conid, Object o) {
        AccountKey accountKey = ((BaseOrderRow)o).getOrder();

        if (accountKey == null) {
            return false;
        }
        return ((Long)accountKey.getId()).equals(conid);
    }

    public LiveOrderStatusFilterFlagType getFlagType() {
        return m_flagType;
    }

    public void setFlagType(LiveOrderStatusFilterFlagType flagType) {
        m_flagType = flagType;
    }

    public List getRows() {
        return m_rows;
    }

    public boolean hasRows() {
        List rows = getRows();
        return rows != null && !rows.isEmpty();
    }

    public List getSelectedRows() {
        return m_selectedRows;
    }

    public String getOrderKey() {
        return m_orderKey;
    }

    public Integer getCount() {
        return m_count;
    }

    public OrdersStatusFilter getStatusFilter() {
        return m_statusFilter;
    }

    public void setStatusFilter(OrdersStatusFilter filter) {
        m_statusFilter = filter;
    }

    /** A list that is not persistent does not carry its filter over to a rebuilt storage. */
    public void setPersistent(boolean persistent) {
        m_persistent = persistent;
    }

    public JaltaVioStorage getWebSubscription() {
        return m_webSubscription;
    }

    public abstract void subscribe(Account account);

    public boolean replaceRows(List receivedRows) {
        // Snapshots the old rows before swapping in the received list, so the result tells whether
        // the contents changed. m_rows must not be null for the snapshot.
        ArrayList previousRows = new ArrayList(m_rows);
        m_rows = receivedRows;
        return MarketDataField.collectionsDiffer(previousRows, m_rows);
    }

    /**
     * Appends to the selected rows, not to m_rows, and only when orderRows has elements.
     */
    public void addRows(List orderRows) {
        if (!CommonUtils2.isCollectionEmpty(orderRows)) {
            m_selectedRows.addAll(orderRows);
        }
    }

    @Override
    public JaltaVioStorage getTableModel() {
        return m_webSubscription;
    }

    public String getFilterText() {
        return m_filterText;
    }

    public void setFilterText(String value) {
        m_filterText = value;
    }

    public void setEnabled(boolean enabled) {
        this.m_enabled = enabled;
    }

    /**
     * SORT_BY_CONID returns the shared conid comparator, SORT_BY_TIME builds an order chain sorter
     * from the given rows, and any other view type returns null.
     */
    @Override
    public ObjectComparator createSorter(List rows2) {
        ObjectComparator comparator = null;

        if (m_viewType == SORT_BY_CONID) {
            comparator = CONID_COMPARATOR;
        } else if (m_viewType == SORT_BY_TIME) {
            return OrderChainSorter.create(rows2);
        }
        return comparator;
    }

    /** Returns index of item corresponding to value passed */
    @Override
    public int indexOf(Object value) {
        // value must be a Long. countMatching returns the position that findIndex reports, not a
        // count.
        return countMatching((Long) value);
    }

    @Override
    public boolean shouldUpdate(OrderEntry queuedEvent, ColumnItem cur) {
        // Only an OrderRecord event against a BaseOrderRow cell can update it, and only when both
        // carry the same order id; any other pairing returns false.
        if (cur instanceof BaseOrderRow && queuedEvent instanceof OrderRecord) {
            BaseOrderRow orderRow = (BaseOrderRow)cur;
            OrderRecord r = (OrderRecord)queuedEvent;
            return StringUtils.matches(r.getOrderId(), orderRow.getOrderId());
        }
        return false;
    }

    @Override
    public void subscribe() {
        super.subscribe();
        // The loading state and the clearing are posted to the UI thread, so they may run after
        // the request below is sent.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getModel().setState(ListState.LOADING, null);
                getModel().clear();
            }
        });

        // An account set through setDescriptor wins over the subscriptions' account. With neither,
        // no request is sent and m_loadPending is left unchanged.
        Account descriptor = m_descriptor != null ? m_descriptor : getSubscriptions().getAccount();
        if (descriptor != null) {
            // A new storage is fetched under a fresh key before each request; when persistent, the
            // previous storage's filter is copied into it.
            rebuildWebSubscription();
            subscribe(descriptor);
            m_loadPending = true;
        }
    }

    @Override
    public void unsubscribe() {
        super.unsubscribe();
        // Skips the storage release when no request was sent, for example after subscribe found no
        // account.
        if (m_loadPending) {
            if (m_webSubscription != null) {
                m_webSubscription.unsubscribeJaltaVio(getOrderKey());
            }
            m_loadPending = false;
        }
    }

    @Override
    public boolean shouldSubscribe() {
        return m_enabled;
    }

    @Override
    public void onRowsChanged() {
        OrderDisplayUtils.propagateOcaParentIds(getTableModel());
    }

    public void setDescriptor(Account descriptor) {
        m_descriptor = descriptor;
        // The toolbar label follows the descriptor; clearing the descriptor passes null to the
        // host.
        host.updateToolbarLabel(descriptor != null ? descriptor.getAccountId() : null);
    }

    public final void rebuildWebSubscription() {
        // An empty prefix gives a null key. Otherwise the prefix gets OrdersCommandLight.nextId()
        // appended, so prefix "ord" with id 7 gives "ord7", and each rebuild asks for a
        // differently keyed storage.
        String key = StringUtils.isEmpty(m_key) ? null : m_key + OrdersCommandLight.nextId();
        OrderBookHandler old = m_webSubscription;
        m_webSubscription = getSubscriptions().getJaltaVioStorage(key);
        // The filter moves to the new storage only when there was an old one and the list is
        // persistent.
        if (old != null && m_persistent) {
            m_webSubscription.setFilter(old.getFilter());
        }
    }

    public Boolean getFlag() {
        return m_flag;
    }

    /**
     * Showing all orders asks for more than the resting (working) ones.
     */
    public void setShowAllOrders(boolean showAllOrders) {
        // Stores the inverse: showing all orders sets the flag to false, and showing only working
        // orders sets it to true.
        m_flag = !showAllOrders;
    }

    public int countMatching(final Long conid) {
        // Searches the model items, not m_rows, applying matchesConid to each item.
        return getModel().getItems().findIndex(o -> matchesConid(conid, o));
    }

    /**
     * True only when at least one live order exists and every live one allows cancellation. Done,
     * cancelled and inactive orders are skipped. A null or empty map, or any value that is not an
     * OrderRecord, gives false. Example: one filled order and one cancellable working order give
     * true; two filled orders give false.
     */
    public boolean allCancellable() {
        Map orders = m_webSubscription.getOrderMap();
        if (orders == null || orders.isEmpty()) {
            return false;
        }

        boolean result = false;
        for (Object o : orders.values()) {
            if (!(o instanceof OrderRecord)) {
                return false;
            }
            OrderRecord order = (OrderRecord)o;
            String status = order.getOrderStatus();

            if (OrderStatus.doneOrCancelled(status) || OrderStatus.isInactive(status)) {
                continue;
            }

            if (!OrderStatus.cancellationAllowed(status)) {
                return false;
            }

            result = true;
        }
        return result;
    }
}
