/*
 * Order book handler that queries orders for one account, or uses OrdersCommand when its account
 * id is empty, through a single outstanding request. dispatch cancels the previous request and
 * stores the new id. Responses arrive at onOrders, which puts the set of field tags seen onto a
 * static queue for pollOrders and then hands the items to the base onUpdate. onOrderChanged goes
 * over the changed or all stored records and calls haltContract for those with the odd flag.
 * unsubscribeJaltaVio replaces the live request with an empty query and releases it when that
 * query answers.
 */
package orders;

import account.Account;
import app.logging.StringUtils;
import app.contracts.ComboContract;
import control.Control;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;
import app.fix.FixMessage;
import app.impact.icons.TagBitmask;
import utils.CommonUtils2;
import utils.OrderBookHandler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

public class JaltaVioStorage extends OrderBookHandler implements JaltaVioCallback {
    /**
     * The only required tag reported to the base handler is CONID.
     */
    public static final List requestTypes = Arrays.asList(new AlertFieldIds.IntKeyDescriptor[]{AlertFieldIds.CONID});
    /**
     * Static, so it is shared by every instance; each response adds one set, and resetSnapshot on
     * any instance empties it for all.
     */
    public static final LinkedBlockingQueue resultQueue = new LinkedBlockingQueue();
    /**
     * Id of the request currently out; dispatch cancels and replaces it, and unsubscribe's release
     * sets it to null.
     */
    public String requestId;
    /**
     * Null or empty makes buildHandler use OrdersCommand instead of OrdersCommandLight.
     */
    public final String accountId;

    public JaltaVioStorage(String str) {
        this.accountId = str;
    }

    private Control getControl() {
        return Control.getInstance();
    }

    public final void updateOrder(OrderRecord orderRecord) {
        if (orderRecord != null && orderRecord.hasOddFlag()) {
            // The order's symbol is parsed as a combo contract id; an unset result means nothing
            // is halted.
            int parseConId = ComboContract.parseConId(orderRecord.getSymbol());
            if (!StringUtils.isUnset(parseConId)) {
                getControl().haltContract(parseConId, orderRecord.getTrigger());
            }
        }
    }

    /**
     * The stored orders by order id.
     */
    @SuppressWarnings("unchecked")
    @Override
    public java.util.Map<Long, OrderRecord> getOrderMap() {
        return super.getOrderMap();
    }

    /** The orders held, beside the rows of the table: one per order of the map. */
    public List<OrderRecord> getExtraRows() {
        // A new list on each call, holding the map's values at that moment.
        return new java.util.ArrayList<>(getOrderMap().values());
    }

    @Override
    public OrderRecord createOrder(FixMessage fixMessage) {
        return new OrderRecord(fixMessage);
    }

    public final OrdersCommandLight buildHandler(JaltaVioCallback jaltaVioCallback) {
        // OrdersCommand is returned as an OrdersCommandLight, so it must be a subtype of it.
        return StringUtils.isEmpty(this.accountId) ? new OrdersCommand(jaltaVioCallback) : new OrdersCommandLight(jaltaVioCallback, this.accountId);
    }

    public final FixMessage buildRequest(String str, ComboContract comboContract, Long l, OrdersStatusFilter ordersStatusFilter, String str2, TagBitmask tagBitmask, TagBitmask tagBitmask2, String str3, LiveOrderStatusFilterFlagType liveOrderStatusFilterFlagType, Boolean bool, Integer num) {
        // The instance's accountId is always passed as well as the caller's first argument; the
        // last two query arguments are null.
        return OrdersQueryBase.createQuery(str, comboContract, l, ordersStatusFilter, str2, tagBitmask, tagBitmask2, str3, this.accountId, liveOrderStatusFilterFlagType, bool, num, null, null);
    }

    @Override
    public Long getOrderId(FixMessage fixMessage) {
        // The ORDER_ID field is the key that the base handler stores records under.
        return AlertFieldIds.ORDER_ID.getValue(fixMessage);
    }

    public void requestOrders(Account account, ComboContract comboContract, OrdersStatusFilter ordersStatusFilter, String str, List list, List list2, OrdersCallback ordersCallback, String str2, LiveOrderStatusFilterFlagType liveOrderStatusFilterFlagType, Boolean bool, Integer num) {
        setListener(ordersCallback);
        // The account must be non-null. An empty tag list becomes TagBitmask.ALL, meaning no tag
        // restriction.
        sendOrdersRequest(account.getAccountId(), comboContract, ordersStatusFilter, str, CommonUtils2.isCollectionEmpty(list) ? TagBitmask.ALL : TagBitmask.fromTags(list), CommonUtils2.isCollectionEmpty(list2) ? TagBitmask.ALL : TagBitmask.fromTags(list2), str2, liveOrderStatusFilterFlagType, bool, num, this);
    }

    public void requestOrdersById(Account account, Long l, OrdersStatusFilter ordersStatusFilter, String str, List list, List list2, OrdersCallback ordersCallback, String str2, LiveOrderStatusFilterFlagType liveOrderStatusFilterFlagType, Boolean bool, Integer num) {
        setListener(ordersCallback);
        // Unlike requestOrders, both tag lists go straight to TagBitmask.fromTags with no ALL
        // substitution.
        sendOrdersRequestById(account.getAccountId(), l, ordersStatusFilter, str, TagBitmask.fromTags(list), TagBitmask.fromTags(list2), str2, liveOrderStatusFilterFlagType, bool, num, this);
    }

    public final void sendOrdersRequest(String str, ComboContract comboContract, OrdersStatusFilter ordersStatusFilter, String str2, TagBitmask tagBitmask, TagBitmask tagBitmask2, String str3, LiveOrderStatusFilterFlagType liveOrderStatusFilterFlagType, Boolean bool, Integer num, JaltaVioCallback jaltaVioCallback) {
        // Query by contract: the order id slot is null.
        dispatch(jaltaVioCallback, buildRequest(str, comboContract, null, ordersStatusFilter, str2, tagBitmask, tagBitmask2, str3, liveOrderStatusFilterFlagType, bool, num));
    }

    public final void sendOrdersRequestById(String str, Long l, OrdersStatusFilter ordersStatusFilter, String str2, TagBitmask tagBitmask, TagBitmask tagBitmask2, String str3, LiveOrderStatusFilterFlagType liveOrderStatusFilterFlagType, Boolean bool, Integer num, JaltaVioCallback jaltaVioCallback) {
        // Query by order id: the contract slot is null.
        dispatch(jaltaVioCallback, buildRequest(str, null, l, ordersStatusFilter, str2, tagBitmask, tagBitmask2, str3, liveOrderStatusFilterFlagType, bool, num));
    }

    // Cancels the previous request before sending the new one
    public final void dispatch(JaltaVioCallback jaltaVioCallback, FixMessage fixMessage) {
        getControl().cancelRequest(this.requestId);
        // On the first call requestId is null when handed to cancelRequest; the id returned here
        // is what the next dispatch or release cancels.
        this.requestId = getControl().sendMessage(fixMessage, buildHandler(jaltaVioCallback));
    }

    public final void storeOrders(List list) {
        HashSet hashSet = new HashSet();
        for (FixMessage fixMessage : (List<FixMessage>) list) {
            // Merges the tag of every field of every message into one set, so two messages that
            // each carry CONID and ORDER_ID yield a set of two tags.
            hashSet.addAll(((List<PortfolioChild>) fixMessage.getFields()).stream().map(PortfolioChild::getTag).collect(Collectors.toList()));
        }
        // One set per response, even an empty one when no items came back.
        resultQueue.add(hashSet);
    }

    public void unsubscribeJaltaVio(String str) {
        R_SEND: {
        }
        // Goes through dispatch, so the live subscription is cancelled first; the empty query is
        // answered by the anonymous callback, not by this instance.
        sendOrdersRequest("", null, OrdersStatusFilter.NONE, null, TagBitmask.EMPTY, TagBitmask.EMPTY, str, null, null, null, new JaltaVioCallback() {
            private void release() {
                // Cancels the unsubscribe query itself and registers a handler with no callback in
                // its place.
                getControl().cancelRequest(requestId);
                requestId = null;
                getControl().registerHandler(buildHandler(null));
            }

            @Override // orders.JaltaVioCallback
            public void onError(String str) {
                release();
                getLogger().err("IOrdersProcessor.fail unsubscribeJaltaVio fail: " + str);
            }

            @Override // orders.JaltaVioCallback
            public void onOrders(ItemCollector itemCollector) {
                release();
                if (getLogger().isDebugEnabled()) {
                    getLogger().log("unsubscribeJaltaVio OK");
                }
            }
        });
        // Listener and snapshot are cleared at once, without waiting for the unsubscribe reply.
        setListener(null);
        resetSnapshot();
    }

    public Set pollOrders() {
        // Non-blocking: returns null when no response set is queued.
        return (Set) resultQueue.poll();
    }

    @Override // orders.JaltaVioCallback
    public void onError(String str) {
        // Errors are only logged; the listener is not told.
        getLogger().err(".fail requestJaltaVio fail: " + str);
    }

    @Override // orders.JaltaVioCallback
    public void onOrders(ItemCollector itemCollector) {
        if (getLogger().isDebugEnabled()) {
            getLogger().log(".onOrders requestJaltaVio OK: " + itemCollector);
        }
        List items = itemCollector.getItems();
        // Tags are queued before onUpdate runs, so a listener reacting to the update can already
        // poll them.
        storeOrders(items);
        int size = items.size();
        if (getLogger().isDebugEnabled()) {
            getLogger().log(".onOrders Received " + size + " orders records");
        }
        onUpdate(itemCollector);
    }

    @Override
    public void onOrderChanged(Object obj) {
        // A non-null argument must be a Long order id, or the cast fails; null means update every
        // stored order.
        Long l = obj != null ? (Long) obj : null;
        if (l != null) {
            updateOrder((OrderRecord) getOrder(l));
        } else if (this.ordersById != null) {
            Iterator it = this.ordersById.values().iterator();
            while (it.hasNext()) {
                updateOrder((OrderRecord) it.next());
            }
        }
    }

    @Override
    public void resetSnapshot() {
        // Empties the static queue shared with other instances before the base reset.
        resultQueue.clear();
        super.resetSnapshot();
    }

    @Override
    public List getRequiredTags() {
        return requestTypes;
    }

    @Override
    public String getName() {
        return "OrdersStorage";
    }
}
