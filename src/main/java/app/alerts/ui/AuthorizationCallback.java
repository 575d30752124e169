package app.alerts.ui;

import alerts.ConditionType;

import app.alert.AlertInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the percent-change conditions of the trading-assistant alert for one contract.
 */
public final class AuthorizationCallback {

    private AuthorizationCallback() {
    }

    /**
     * Two conditions on the contract's percent change, joined by "or": a fall to the low value
     * ("<=") and a rise to the high value (">="), in that order.
     */
    public static List<AlertInfo.Condition> createPercentConditions(String conidEx, String description, float lowValue, float highValue) {
        List<AlertInfo.Condition> conditions = new ArrayList<>(2);
        conditions.add(createPercentCondition(conidEx, description, "<=", lowValue));
        conditions.add(createPercentCondition(conidEx, description, ">=", highValue));
        return conditions;
    }

    private static AlertInfo.Condition createPercentCondition(String conidEx, String description, String operator, float value) {
        AlertInfo.Condition condition = new AlertInfo.Condition();
        condition.setType(ConditionType.CONDITION_PERCENT_CHANGE.key());
        condition.setConidEx(conidEx);
        condition.setContractDescription(description);
        condition.setOperator(operator);
        condition.setValue(String.valueOf(value));
        condition.setLogicBind("o");
        return condition;
    }
}
