package utils;

import app.fix.FixMessage;
import app.logging.Logger;
import app.logging.StringUtils;
import orders.ItemCollector;
import orders.OrdersCallback;
import app.xml.tags.AlertFieldIds;
import app.xml.tags.PortfolioChild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles orders push.
 *         <p>
 *     Contains several methods for handling different push cases (with snapshot, without snapshot).
 */
public abstract class OrderBookHandler implements OrdersStorage {

    /**
     * Map of local orders where key is order id.
     */
    public Map ordersById;

    /**
     * Base callback for implementing by concrete processors.
     */
    public OrdersCallback listener;

    /**
     * Filter for messages from push.
     */
    public Filter2 filter;

    public final Logger log;

    {
        log = new PrefixedLogger2(this.getName() + "@" + this.hashCode());
    }

    /**
     * This method should return name of processor for logging issues.
     *
     * @return Orders processor name
     */
    public abstract String getName();

    /**
     * Creates new order from incoming push message.
     *
     * @param message Incoming push message
     * @return new order from message
     */
    public abstract AccountKey createOrder(FixMessage message);

    /**
     * Returns order id from received message. How the id is created is up to the subclass.
     *
     * @param message Message for extract order id from
     * @return unique order id.
     */
    public abstract Object getOrderId(FixMessage message);

    /**
     * Returns map of local orders, already received by processor.
     *
     * @return map of orders.
     */
    public Map getOrderMap() {
        return ordersById;
    }

    /**
     * Tag blocks for Order data that must be present in order to successfully create Order.
     * If there are no such tags, null could be returned.
     *
     * @return list of tag types. Also it could be empty list or null.
     */
    public List getRequiredTags() {
        return null;
    }

    /**
     * Returns whether the message has a single tag block, or a single non-null one.
     * Such an order is removed from the order book.
     *
     * @param message Message with values to review
     * @return true if Order should be removed, otherwise - false
     */
    public final boolean isComplete(FixMessage message) {
        final List tagBlocks = message.getFields();
        final int size = tagBlocks.size();
        if (size == 1) {
            return true;
        }
        int count = 0;
        for (Object tagBlocks1 : tagBlocks) {
            if (tagBlocks1 != null) {
                count++;
            }
            if (count > 1) {
                break;
            }
        }

        return count == 1;
    }

    /**
     * Whether an update received before any snapshot is handled as a snapshot.
     *
     * @return false by default. Another behavior maybe defined in subclasses.
     */
    public boolean usesSnapshot() {
        return false;
    }

    /**
     * @return the orders callback.
     */
    public OrdersCallback getListener() {
        return listener;
    }

    /**
     * Setting push listener.
     *
     * @param listener push listener
     */
    public void setListener(OrdersCallback listener) {
        this.listener = listener;
    }

    /**
     * Handling incoming push message. Blocks are filtered first. If the data is matched, or snapshots are used
     * and none was received yet, the order book is reset and all blocks are processed as a snapshot;
     * otherwise the update is processed against the existing order book. Afterwards the listener is notified
     * with the ids of the changed orders, once an order book exists.
     *
     * @param data received from push message
     */
    public void onUpdate(final ItemCollector data) {
        if (listener == null) {
            return;
        }
        final List updates = filterBlocks(data.getItems());

        final int blocksAmount = updates.size();
        final ArrayList ids = new ArrayList<>();

        final boolean snapshot = data.isMatched() || (usesSnapshot() && ordersById == null);
        if (snapshot) {
            ordersById = newOrderMap();
            processSnapshot(updates, blocksAmount, ids);
        } else {
            processNoSnapshot(updates, ids);
        }

        if (ordersById != null)
            listener.onOrders(ids, snapshot);
    }

    /**
     * This is callback that notify top-levels of push that an order in the Order book has changed.
     *
     * @param order id of the changed order, or null after a snapshot
     */
    public abstract void onOrderChanged(Object order);

    /**
     * Allows to set filter for push messages.
     *
     * @param filter callback-filter for filtering push messages.
     */
    public void setFilter(Filter2 filter) {
        this.filter = filter;
    }

    /**
     * Reseting Snapshot of Order book by creating a new order map.
     */
    public void resetSnapshot() {
        ordersById = newOrderMap();
    }

    /**
     * This is wrapper for adding/updating order from push message.
     * This method updates existing orders by combining their tag blocks with received fields.
     *
     * @param msg      received push message
     * @param snapShot whether required tags are checked for an order that is not in the order book yet
     * @return id of the added or updated order
     */
    public final Object upsertOrder(final FixMessage msg, final boolean snapShot) {
        if (ordersById == null) {
            ordersById = newOrderMap();
        }
        final Object orderId = getOrderId(msg);
        final AccountKey oldKey = (AccountKey) ordersById.get(orderId);
        final AccountKey newKey = createOrder(msg);

        if (oldKey != null) {
            for (PortfolioChild tagBlock : (List<PortfolioChild>) oldKey.getTagBlocks()) {
                if (tagBlock != null && isEmptyValue(msg.findField(tagBlock.getTag()))) {
                    msg.addField(tagBlock);
                }
            }
            newKey.mergeFrom(oldKey);
        } else {
            if (snapShot) {
                final List requiredTags = getRequiredTags();
                if (requiredTags != null) {
                    for (AlertFieldIds.AlertFieldType field : (List<AlertFieldIds.AlertFieldType>) requiredTags) {
                        if (msg.getFieldByTag(field) == null) {
                            getLogger().warn(".onOrderChanged Got update with incomplete order data (orderId=" + orderId + "): missed required tag " + field + ", order message: " + msg);
                            break;
                        }
                    }
                }
            }
        }

        ordersById.put(orderId, newKey);

        return orderId;
    }

    /**
     * Get callback filter (if presence all messages are filtering).
     *
     * @return filter or null.
     */
    public Filter2 getFilter() {
        return filter;
    }

    /**
     * Puts every order of the snapshot into the order book. If two tag blocks relate to the same order,
     * the empty tag blocks are dropped and the message is joined with the order already stored.
     *
     * @param blocks  all FIX tag blocks received by push.
     * @param msgSize blocks size.
     * @param ids     currently received orders.
     */
    public void processSnapshot(final List blocks, final int msgSize, final List ids) {
        for (int i = 0; i < msgSize; i++) {
            final FixMessage updateOrder = (FixMessage) blocks.get(i);
            final AccountKey key = createOrder(updateOrder);

            final Object orderId = getOrderId(updateOrder);

            if (ordersById == null) {
                ordersById = newOrderMap();
            }
            if (ordersById.containsKey(orderId)) {
                log.warn("processSnapshot: got 2 tag blocks related to the same order; orderId=" + orderId + "; message orders: " + blocks);
                //remove empty tag blocks
                final List tags = updateOrder.getFields();
                for (int j = tags.size() - 1; j >= 0; j--) {
                    final PortfolioChild tag = (PortfolioChild) tags.get(j);
                    if (tag.getValue() == null) {
                        tags.remove(j);
                    }
                }
                upsertOrder(updateOrder, true);
            } else {
                ordersById.put(orderId, key);
            }
            ids.add(orderId);
        }
        //after a snapshot notify once with null instead of each order
        onOrderChanged(null);
    }

    // ////////////////////////////// Sub-routines SECTION ////////////////////////////////////////////////////////////
    /**
     * Processing message by orderId if completed or by Common base.
     *
     * @param ids     currently received orders
     * @param message currently received message
     */
    public void processOrder(final List ids, final FixMessage message) {
        processOrderWithFlag(ids, message, true);
    }

    /**
     * Filtering messages before other processing.
     *
     * @param blocks messages with filtering data
     * @return accepted messages
     */
    public final List filterBlocks(final List blocks) {
        if (getFilter() == null || CommonUtils2.isCollectionEmpty(blocks)) {
            return blocks;
        }
        final List result = new ArrayList(blocks.size());
        for (final FixMessage message : (List<FixMessage>) blocks) {
            if (getFilter().accept(message)) {
                result.add(message);
            }
        }
        return result;
    }


    /**
     * Updates client orders each time without any snapshot assumption
     *
     * @param blocks received messages
     * @param ids    orders (ids) that already received
     */
    public void processNoSnapshot(final List blocks, final List ids) {
        final int size = blocks.size();
        if (size == 1) {
            if (ordersById == null) {
                getLogger().log(".processNoSnapShot Orders update skipped, snapshot is not recieved yet", true);

            } else {
                final FixMessage message = (FixMessage) blocks.get(0);
                processOrder(ids, message);
            }
        } else {
            getLogger().warn(".processNoSnapShot For NOT snapshot received more than one update [" + blocks + "]");
        }
    }

    /**
     * Updates for order data. there is several case:
     * Case #1:
     * if the message is complete, the order is removed from the order book.
     * Case #2:
     * otherwise the order is added or updated and listeners are told about the change.
     *
     * @param ids     previously received orders, that filling here, and after send to order monitor
     * @param message received message
     * @param snap    is snap
     */
    public void processOrderWithFlag(final List ids, final FixMessage message, final boolean snap) {
        if (isComplete(message)) {
            final Object orderId = getOrderId(message);

            removeOrder(orderId);

            ids.add(orderId);

        } else {
            final Object orderId = upsertOrder(message, snap);
            ids.add(orderId);
            onOrderChanged(orderId);
        }
    }

    public static boolean isEmptyValue(Object value) {
        if (value instanceof Double) {
            return CommonUtils2.isZeroOrMaxValue((Double) value);
        } else if (value instanceof Integer) {
            return StringUtils.isUnset((Integer) value);
        } else if (value instanceof Long) {
            return CommonUtils2.isZeroOrMaxLong((Long) value);
        } else if (value instanceof Character) {
            return ((Character) value) == 0;
        } else if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        } else if (value == null) {
            return true;
        }
        return false;
    }

    public final Map newOrderMap() {
        return new ConcurrentHashMap();
    }

    /**
     * Removes the order from the Order book.
     *
     * @param orderID removed order
     */
    public void removeOrder(Object orderID) {
        if (ordersById != null) {
            ordersById.remove(orderID);
        }
    }

    public final Logger getLogger() {
        return log;
    }

    public AccountKey getOrder(Object orderId) {
        return ordersById == null ? null : (AccountKey) ordersById.get(orderId);
    }
}
