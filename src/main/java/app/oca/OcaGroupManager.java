/*
 * Keeps the OCA group being edited: a parent order, children keyed by OcaOrder key in insertion
 * order, and a group type, along with committed copies of the children and the group type. commit
 * copies the working state into the committed copies, and isSynced compares the two. setParent
 * with the same parent key restores the working state from the committed copy, while a different
 * key resets everything. Children can only be added once a parent is set. One shared instance is
 * created lazily by getInstance.
 */
package app.oca;

import app.logging.StringUtils;

import atws.activity.orders.oca.OneCancelsAnotherGroupType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class OcaGroupManager {
    /**
     * Keyed by getKey; LinkedHashMap keeps insertion order, and putting an existing key again
     * keeps its original position.
     */
    public final LinkedHashMap<String, OcaOrder> childOrders;
    /**
     * The children as they were at the last commit; compared by map equality in isSynced.
     */
    public final LinkedHashMap<String, OcaOrder> committedChildOrders;
    public OcaOrder parent = null;
    public OneCancelsAnotherGroupType groupType;
    public OneCancelsAnotherGroupType committedGroupType;
    public static OcaGroupManager instance = null;

    public OcaGroupManager() {
        childOrders = new LinkedHashMap<>();
        groupType = defaultGroupType();
        committedChildOrders = new LinkedHashMap<>();
        committedGroupType = defaultGroupType();
    }

    public static OcaGroupManager getInstance() {
        if (instance == null) {
            instance = new OcaGroupManager();
        }
        return instance;
    }

    public void addOrder(OcaOrder order) {
        if (parent == null)
            throw new IllegalArgumentException("Can't add order if group is empty");
        if (order.isParent())
            throw new IllegalArgumentException("Trying to add parent OCA order as a child");
        String key = order.getKey();
        OcaOrder exisring = childOrders.get(key);
        // An equal order under the same key leaves the stored one untouched. Otherwise the new
        // order takes over the old one's ids and error code (copyStateFrom ignores null); e.g. an
        // old error code "E" survives a change in order data but is cleared when the OrderItem
        // differs.
        if (!order.equals(exisring)) {
            order.copyStateFrom(exisring);
            if (exisring != null &&
                    !StringUtils.objectsEqual(order.getOrder(), exisring.getOrder())) {
                // Different order at same position, remove errorCode
                order.setErrorCode(null);
            }
            childOrders.put(key, order);
        }
    }

    public final List<OcaOrder> getChildList() {
        // Returns a copy, so changing the list does not change the map.
        return new ArrayList<>(childOrders.values());
    }

    public static OcaGroupManager instance() {
        return getInstance();
    }

    /**
     * The children added since the last commit, in the order they were added.
     */
    public List<OcaOrder> stagedOrders() {
        return getChildList();
    }

    public List<OcaOrder> getOtherOrders() {
        return getChildList();
    }

    public OcaOrder getPrimaryOrder() {
        return getParent();
    }

    public List<OcaOrder> orders() {
        return getAllOrders();
    }

    public OneCancelsAnotherGroupType stagedGroupType() {
        return getGroupType();
    }

    public OneCancelsAnotherGroupType groupType() {
        return getGroupType();
    }

    public void resetIfDifferent(String contractUID) {
        if (parent == null)
            return;
        // A different contract key resets the group; with no parent there is nothing to compare,
        // so it returns early.
        if (!parent.getKey().equals(contractUID)) {
            reset();
        }
    }

    public void reset() {
        // Both group types are left as they were; setParent is what sets them back to the default.
        parent = null;
        childOrders.clear();
        committedChildOrders.clear();
    }

    public final OneCancelsAnotherGroupType defaultGroupType() {
        return OneCancelsAnotherGroupType.CancelOnFillWBlock;
    }

    public OcaOrder getChild(String key) {
        return childOrders.get(key);
    }

    public OneCancelsAnotherGroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(OneCancelsAnotherGroupType groupType) {
        this.groupType = groupType;
    }

    public boolean isSynced() {
        // Group types are compared by reference, and map equality uses OcaOrder.equals, which
        // ignores ids and error codes.
        return committedGroupType == getGroupType() && committedChildOrders.equals(childOrders);
    }

    public List<OcaOrder> getAllOrders() {
        ArrayList<OcaOrder> ret = new ArrayList<>();
        // The parent comes first, then the children in insertion order; with no parent the list is
        // empty.
        if (parent != null) {
            ret.add(parent);
            ret.addAll(getChildList());
        }
        return ret;
    }

    public OcaOrder getParent() {
        return parent;
    }

    public void removeChild(String key) {
        childOrders.remove(key);
        // Removing the last child puts the group type back to the default, even when the key was
        // not present.
        if (childOrders.isEmpty()) {
            setGroupType(defaultGroupType());
        }
    }

    public final boolean isSameParent(OcaOrder parent) {
        // The argument's getKey is called only when a parent is set, so a null argument throws
        // only in that case.
        return this.parent != null && StringUtils.stringsEqual(parent.getKey(), this.parent.getKey());
    }

    public void commit() {
        committedChildOrders.clear();
        committedChildOrders.putAll(childOrders);
        committedGroupType = groupType;
    }

    public OneCancelsAnotherGroupType getCommittedGroupType() {
        return committedGroupType;
    }

    public List<OcaOrder> getCommittedChildren() {
        return new ArrayList<>(committedChildOrders.values());
    }

    public void setParent(OcaOrder order) {
        // Same key: swap in the new parent object if it differs, then drop uncommitted child and
        // group-type edits by restoring the committed ones.
        if (isSameParent(order)) {
            if (!order.equals(parent)) {
                parent = order;
            }
            childOrders.clear();
            childOrders.putAll(committedChildOrders);
            groupType = committedGroupType;
        } else {
            reset();
            // reset clears the parent, so the new one is assigned after it, and both group types
            // start from the default.
            groupType = committedGroupType = defaultGroupType();
            parent = order;
        }
    }

    public void updateParent(OcaOrder newParent) {
        // Only swaps the parent object for the same key; the children and group type are left
        // untouched.
        if (isSameParent(newParent) && !newParent.equals(parent))
            parent = newParent;

    }
}
