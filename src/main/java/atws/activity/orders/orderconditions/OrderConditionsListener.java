/*
 * Callbacks for order condition edits: a changed cell, an added condition, a removal by reference,
 * and a cancel.
 */
package atws.activity.orders.orderconditions;

public interface OrderConditionsListener {

    void onConditionChanged(ConditionCellItem conditionCell);

    void onAddCondition();

    void onConditionRemoved(ConditionItemRef conditionItemRef);

    void onCancelCondition();
}
