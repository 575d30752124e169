/*
 * Holds one alert and its ordered list of trigger conditions, and converts it between the server's
 * alert records and the outgoing field stream. The record constructor fills the fields and builds
 * one Condition per sub-record. serialize writes a subset of those fields, then the condition
 * count, then each condition in list order. copy, copyWith, mergeFrom and newForSymbol produce
 * alerts for editing, updating and quick creation. The static label methods turn a Condition into
 * display text; in compact format they swap a localized word that has control characters for a
 * fixed English one.
 */
package app.alert;

import alerts.AlertStatus;
import alerts.ConditionType;

import account.Account;
import app.contracts.ComboContract;
import app.fix.FixMessage;
import app.strings.LocalizedStrings;
import app.xml.tags.AlertFieldIds;
import atws.shared.activity.alerts.AbstractDateTimeField;
import atws.shared.util.BaseUIUtil;
import control.Control;
import text.TextUtil;
import utils.CommonUtils2;
import utils.PipeVector;
import utils.StringUtils;

import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class AlertInfo {

    public String m_message;
    public String m_timeZone;
    public Boolean m_recurring;
    public Boolean m_active;
    public String m_expiry;
    public Boolean m_saved;
    public String m_currency;
    public Boolean m_autoCancel;
    public Boolean m_enabled;
    /** can be null**/
    public String m_symbolFilter;
    /**
     * Written by serialize only when saveId is true; copyWith leaves it null and mergeFrom never
     * changes it.
     */
    public Long m_id;
    public String m_note;
    public String m_accountId;
    public String m_name;
    public String m_description;
    /**
     * Alert-level conidEx, read from its own record field and separate from each condition's
     * conidEx; serialize does not write it and neither copy method keeps it.
     */
    public String m_conidEx;
    public String m_source;
    public String m_exchange;
    public Boolean m_outsideRth;
    public Boolean m_expired;
    /** can be null**/
    public PipeVector m_conditions = new PipeVector();
    /** this allows us to distinguish merged alerts from usual ones **/
    public boolean m_merged;
    public String m_symbol;
    /**
     * Parsed from a text field in the record constructor. It stays null when the field is empty or
     * not a number, and TOOL_ID is then left out of serialize.
     */
    public Long m_toolId;
    public Integer m_priority;
    public String m_toolName;
    /** Status id of the alert (see AlertStatus); null when the server sent none. */
    public String m_status;
    /** Status of the order the alert places, for order alerts; null otherwise. */
    public String m_orderStatus;
    public Boolean m_triggered;
    public Boolean m_repeatable;

    /**
     * Trade condition in the '*' wildcard form that tradeSideLabel renders with the localized
     * 'any' label. newForSymbol adds this same instance, not a copy, to each alert it builds.
     */
    public static final Condition anyCondition = new Condition();
    static {
        anyCondition.setType(ConditionType.CONDITION_TRADE.key());
        anyCondition.setConidEx("*@*");
        anyCondition.setValue("*");
    }

    /**
     * Equality compares the serializeForCompare text, so two conditions that differ only in logic
     * bind or contract description are equal. copy gives an independent instance with the same
     * field values.
     */
    public static class Condition { // DTO class for conditions
        public Integer m_type;
        public String m_conidEx;
        public String m_contractDescription;
        public String m_operator;
        public Integer m_triggerMethod;
        public String m_value;
        public String m_logicBind;
        public String m_timeZone;

        public Condition() {
            // default constructor
        }

        /**
         * creates a Condition from an alert record field
         */
        public Condition(FixMessage rec) {
            m_type = AlertFieldIds.CONDITION_TYPE.get(rec);
            m_conidEx = AlertFieldIds.CONID_EX.get(rec);
            m_contractDescription = AlertFieldIds.CONTRACT_DESCRIPTION.get(rec);
            m_operator = AlertFieldIds.OPERATOR.get(rec);
            m_triggerMethod = AlertFieldIds.TRIGGER_METHOD.get(rec);
            m_value = AlertFieldIds.VALUE.get(rec);
            m_logicBind = AlertFieldIds.LOGIC_BIND.get(rec);
            m_timeZone = AlertFieldIds.CONDITION_TIME_ZONE.get(rec);
        }

        /**
         * Always writes the save form, which includes the logic bind; AlertInfo.serialize calls
         * this once per condition.
         */
        public static void serializeCondition(Condition aObj, StringBuffer str) {
            aObj.serializeForSave(str);
        }
        public Integer getTriggerMethod() {
            return m_triggerMethod;
        }

        public void setTriggerMethod(Integer triggerMethod) {
            m_triggerMethod = triggerMethod;
        }

        public String getConidEx() {
            return m_conidEx;
        }

        public void setConidEx(String conidEx) {
            m_conidEx = conidEx;
        }

        public String getContractDescription() {
            return m_contractDescription;
        }

        public void setContractDescription(String contractDescription) {
            m_contractDescription = contractDescription;
        }

        public Condition copy() {
            Condition descr = new Condition();
            descr.m_type = m_type;
            descr.m_conidEx = m_conidEx;
            descr.m_contractDescription = m_contractDescription;
            descr.m_operator = m_operator;
            descr.m_triggerMethod = m_triggerMethod;
            descr.m_value = m_value;
            descr.m_logicBind = m_logicBind;
            descr.m_timeZone = m_timeZone;
            return descr;
        }

        public String getLogicBind() {
            return m_logicBind;
        }

        public void setLogicBind(String logicBind) {
            m_logicBind = logicBind;
        }

        public String getOperator() {
            return m_operator;
        }

        public void setOperator(String operator) {
            m_operator = operator;
        }

        public String getTimeZone() {
            return m_timeZone;
        }

        public void setTimeZone(String timeZone) {
            m_timeZone = timeZone;
        }

        public void serializeForCompare(StringBuffer str) {
            serializeFields(str, true);
        }

        public final void serializeForSave(StringBuffer buff) {
            serializeFields(buff, false);
        }

        /**
         * Field order is fixed: type, conidEx, operator, trigger method, value, logic bind, time
         * zone. Contract description is never written. Type and trigger method are skipped when
         * null, and compare mode drops the logic bind.
         */
        public final void serializeFields(StringBuffer str, boolean compare) {
            if (m_type != null) {
                AlertFieldIds.CONDITION_TYPE.appendLong(str, m_type);
            }
            AlertFieldIds.CONID_EX.append(str, m_conidEx);
            AlertFieldIds.OPERATOR.append(str, m_operator);

            if (m_triggerMethod != null) {
                AlertFieldIds.TRIGGER_METHOD.appendLong(str, m_triggerMethod);
            }
            // The value goes through BaseUIUtil.toServerValue first, so equals compares converted
            // values rather than the raw text.
            AlertFieldIds.VALUE.append(str, BaseUIUtil.toServerValue(m_value));
            if (!compare) {
                AlertFieldIds.LOGIC_BIND.append(str, m_logicBind);
            }
            AlertFieldIds.CONDITION_TIME_ZONE.append(str, m_timeZone);
        }

        public Integer getType() {
            return m_type;
        }

        public void setType(Integer type) {
            m_type = type;
        }

        public String getValue() {
            return m_value;
        }

        public void setValue(String value) {
            m_value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            // Uses getClass rather than instanceof, so an instance of a Condition subclass is
            // never equal to a plain Condition.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            Condition that = (Condition) obj;
            StringBuffer thisSerialized = new StringBuffer();
            StringBuffer thatSerialized = new StringBuffer();
            serializeForCompare(thisSerialized);
            that.serializeForCompare(thatSerialized);
            return TextUtil.stringsEqual(thisSerialized.toString(), thatSerialized.toString());
        }

        @Override
        public String toString() {
            // A null type key, or one with no ConditionType, is shown with the unknown type's
            // display name. Each later part appears only when that field is set.
            ConditionType type = m_type != null ? ConditionType.getByKey(m_type) : null;
            type =  type == null ? ConditionType.CONDITION_UNKNOWN : type;

            return "Condition[" + "type=" + type.displayName() +
                    (TextUtil.isNotEmpty(m_conidEx)? ", conidEx=" + m_conidEx : "") +
                    (TextUtil.isNotEmpty(m_contractDescription) ? ", contractDescription=" + m_contractDescription: "") +
                    (TextUtil.isNotEmpty(m_operator) ? ", operator=" + m_operator: "") +
                    (m_triggerMethod != null ? ", triggerMethod=" + m_triggerMethod : "") +
                    (TextUtil.isNotEmpty(m_value) ? ", value=" + m_value : "") +
                    (TextUtil.isNotEmpty(m_logicBind) ? ", logicBind=" + m_logicBind: "") +
                    (m_timeZone != null? ", m_timeZone=" + m_timeZone:"") +
                    "]";
        }
    }

    /**
     * Each condition's toString is followed by ', ', the last one included. Two conditions give
     * 'Condition[...], Condition[...], ' and an empty list gives an empty string.
     */
    public static String conditionsToString(PipeVector conditions) {
        StringBuffer buff = new StringBuffer();
        Enumeration e = conditions.elements();
        while (e.hasMoreElements()) {
            Condition cond = (Condition) e.nextElement();
            buff.append(cond.toString());
            buff.append(", ");
        }
        return buff.toString();
    }

    public AlertInfo() {
        // default constructor
    }

    /**
     * creates an AlertInfo from an alert record
     */
    public AlertInfo(AlertRecord op) {
        m_id = AlertFieldIds.ID.get(op);

        String name = AlertFieldIds.NAME.get(op);
        // Escapes in the name are decoded; an empty name is stored as null.
        m_name = TextUtil.isNotEmpty(name)? StringUtils.decodeEscapes(name) : null;

        m_accountId = AlertFieldIds.ACCOUNT.get(op);
        m_description = AlertFieldIds.DESCRIPTION.get(op);
        m_note = AlertFieldIds.NOTE.get(op);
        m_active = AlertFieldIds.ACTIVE.get(op);
        m_recurring = AlertFieldIds.RECURRING.get(op);
        m_symbolFilter = AlertFieldIds.SYMBOL_FILTER.get(op);
        m_enabled = AlertFieldIds.ENABLED.get(op);
        m_message = AlertFieldIds.MESSAGE.get(op);
        m_autoCancel = AlertFieldIds.AUTO_CANCEL.get(op);
        m_expiry = AlertFieldIds.EXPIRY.get(op);
        m_source = AlertFieldIds.SOURCE.get(op);
        m_saved = AlertFieldIds.SAVED.get(op);
        m_exchange = AlertFieldIds.EXCHANGE.get(op);
        m_currency = AlertFieldIds.CURRENCY.get(op);
        m_outsideRth = AlertFieldIds.OUTSIDE_RTH.get(op);
        m_expired = AlertFieldIds.EXPIRED.get(op);
        m_timeZone = AlertFieldIds.TIME_ZONE.get(op);
        m_symbol = AlertFieldIds.SYMBOL.get(op);
        m_conidEx = AlertFieldIds.ALERT_CONID_EX.get(op);
        // A tool id that is not a number is logged and left null, and construction carries on, so
        // the rest of the alert still loads.
        String toolId = AlertFieldIds.TOOL_ID.get(op);
        if (!TextUtil.isEmpty(toolId)) {
            try {
                m_toolId = Long.parseLong(toolId);
            } catch (Exception e) {
                CommonUtils2.logError("Can't parse Tool ID value='" + toolId + "'");
            }
        }
        m_priority = AlertFieldIds.PRIORITY.get(op);
        m_toolName = AlertFieldIds.TOOL_NAME.get(op);
        m_status = AlertFieldIds.ALERT_STATUS.get(op);
        m_orderStatus = AlertFieldIds.ORDER_STATUS.get(op);
        m_triggered = AlertFieldIds.TRIGGERED.getBoolean(op);
        m_repeatable = AlertFieldIds.REPEATABLE.getBoolean(op);

        // conditions
        PipeVector recs = op.getFields2();
        // Each sub-record of the alert becomes one Condition, appended in record order to the
        // initially empty list.
        for (int i = 0; i < recs.size(); i++) {
            FixMessage rec = (FixMessage) recs.get(i);
            m_conditions.add(new Condition(rec));
        }
    }
    
    /**
     * Builds an unsaved, active, non-recurring alert for a symbol, with anyCondition as its only
     * condition. The account falls back to the account selected in Control, then to an empty id.
     */
    public static AlertInfo newForSymbol(String symbol, Account account) {
        AlertInfo alert = new AlertInfo();
        // The shared anyCondition object itself is added, so a change to this alert's condition
        // also changes the static template and every other alert built here.
        alert.m_conditions.add(anyCondition);

        if (null == account) {
            account = Control.instance().getSelectedAccount();
        }
        alert.setAccountId(account != null ? account.getId() : "");

        alert.setSymbolFilter(symbol);
        // Tests the raw argument: an empty symbol gives a disabled alert and any other symbol an
        // enabled one, even though the stored filter may have been trimmed.
        if (TextUtil.isEmpty(symbol)) {
            alert.setEnabled(false);
        } else {
            alert.setEnabled(true);
        }

        alert.setActive(true);
        // copyWith substitutes this same placeholder text for an empty message.
        alert.setMessage("$MESSAGE$");
        alert.setName("Any Trade (AutoAlert)");
        alert.setRecurring(false);
        alert.setDescription("GTC");
        alert.setAutoCancel(false);
        alert.setExpiry("");
        alert.setSaved(false);

        return alert;
    }

    /**
     * Splits the contract description on the locale's infinity symbol. When text follows the
     * symbol, the trimmed part before it gets the localized continued-future label: with '∞' as
     * the symbol, 'ES ∞ X' becomes 'ES' plus a space and the label. With no symbol, or the symbol
     * as the last character, split yields one piece and the description is returned as it is.
     */
    public static String formatPriceLabel(Condition condition, boolean doCompactFormat) {
        String contractDescription = TextUtil.notNull(condition.getContractDescription());

        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        // String.split treats the infinity string as a regular expression.
        String[] parts = contractDescription.split(infinity);
        if (parts.length > 1) {
            String label = LocalizedStrings.getString(LocalizedStrings.continuedFutureAlertDescription);
            if (doCompactFormat && StringUtils.hasControlChars(label)) {
                label = "FUT (Continued)";
            }
            return parts[0].trim() + " " + label;
        }
        return TextUtil.notNull(condition.getContractDescription());
    }

    public static String tradeSideLabel(String sideValue, boolean doCompactFormat) {
        String allText = LocalizedStrings.getString(LocalizedStrings.any);
        if (doCompactFormat && StringUtils.hasControlChars(allText)) {
            allText = "ANY";
        }

        String result = allText;
        if (sideValue != null && !sideValue.equals("*")) {
            String pre = sideValue.startsWith("*@") ? allText + sideValue.substring(1) : sideValue;
            // For '*@*' the line above gives label + '@*'; dropping its last character and
            // appending the label yields label + '@' + label.
            result = sideValue.endsWith("@*") ? pre.substring(0, pre.length() - 1) + allText : pre;
        }
        return result;
    }

    /**
     * Builds the condition's text followed by its logic label, like 'AND' or 'OR', if it has one.
     * @param condition the condition to describe
     * @return condition's text representation.
     */
    public static String conditionLabel(Condition condition) {
        StringBuilder textBuilder = new StringBuilder();
        // Always the compact format, both for the text and for the logic label.
        textBuilder.append(conditionText(condition, true));
        // Postfix like 'And', 'Or' ...
        String logicLabel = logicLabel(condition.getLogicBind(), true);
        // A bind other than 'a' or 'o' gives an empty label, and nothing is appended then; an
        // empty condition text also suppresses the label.
        if ((textBuilder.length() > 0) && (!TextUtil.isEmpty(logicLabel))) {
            textBuilder.append(' ');
            textBuilder.append(logicLabel);
        }
        return textBuilder.toString();
    }

    /**
     * Builds display text by type. A price condition gives description, operator and value; margin
     * gives the margin label, operator and value; trade gives two tradeSideLabel parts; time gives
     * a formatted date and time. Any other type gives its display name.
     */
    public static String conditionText(Condition condition, boolean doCompactFormat) {
        StringBuilder textBuilder = new StringBuilder();
        Integer type = condition.getType();
        if (type == null) {
            return ConditionType.CONDITION_UNKNOWN.displayName();
        }
        int condType = type;
        if (condType == ConditionType.CONDITION_PRICE.key()) {
            // When the contract built from conidEx has a custom name, the description goes through
            // formatPriceLabel; otherwise the raw description is used.
            boolean isCombo = new ComboContract(condition.getConidEx()).hasCustomName();
            textBuilder.append(isCombo ? formatPriceLabel(condition, doCompactFormat) : condition.getContractDescription());
            textBuilder.append(' ');
            // operation like '<','>' or something else
            textBuilder.append(condition.getOperator());
            textBuilder.append(' ');
            // Put any reference value like '512.45'
            textBuilder.append(condition.getValue());
        } else if (condType == ConditionType.CONDITION_MARGIN.key()) {
            String margin = LocalizedStrings.getString(LocalizedStrings.margin);
            if (doCompactFormat && StringUtils.hasControlChars(margin)) {
                margin = "Margin";
            }
            textBuilder.append(margin).append(' ').append(condition.getOperator()).append(' ').append(condition.getValue());
        } else if (condType == ConditionType.CONDITION_TRADE.key()) {
            // conidEx holds the first side and value the second; for anyCondition this yields
            // 'ANY@ANY ANY' when the any label is 'ANY'.
            String sideValue = condition.getConidEx();
            textBuilder.append(tradeSideLabel(sideValue, doCompactFormat));
            textBuilder.append(' ');
            sideValue = condition.getValue();
            textBuilder.append(tradeSideLabel(sideValue, doCompactFormat));
        }else if (type == ConditionType.CONDITION_TIME.key()) {
            // Format date/time
            Calendar  cal = AbstractDateTimeField.parseCalendar(condition.getValue());
            // The value is first parsed into a Calendar. Compact format uses the medium date and
            // time formats, otherwise dateFormat and timeFormat, joined by a space.
            if (doCompactFormat) {
                textBuilder.append(AbstractDateTimeField.mediumDateFormat.format(cal.getTime()));
                textBuilder.append(" ");
                textBuilder.append(AbstractDateTimeField.mediumTimeFormat.format(cal.getTime()));
            } else {
                textBuilder.append(AbstractDateTimeField.dateFormat.format(cal.getTime()));
                textBuilder.append(" ");
                textBuilder.append(AbstractDateTimeField.timeFormat.format(cal.getTime()));
            }
        } else {
            // Any other key shows its ConditionType display name; a key with no ConditionType
            // shows the unknown type's name.
            ConditionType ct = ConditionType.getByKey(condType);
            ct = ct != null ? ct : ConditionType.CONDITION_UNKNOWN;
            textBuilder.append(ct.displayName());
        }

        return textBuilder.toString();
    }

    /**
     * Maps 'a' to the localized 'and' and 'o' to the localized 'or'; null or any other value gives
     * an empty string. Compact format replaces a label that has control characters with 'AND' or
     * 'OR'.
     */
    public static String logicLabel(String logicBind, boolean doCompactFormat) {
        String logicLabel = "";
        if ("a".equals(logicBind)) {
            logicLabel = LocalizedStrings.getString(LocalizedStrings.and);
            if (doCompactFormat && StringUtils.hasControlChars(logicLabel)) {
                logicLabel = "AND";
            }
        } else if ("o".equals(logicBind)) {
            logicLabel = LocalizedStrings.getString(LocalizedStrings.or);
            if (doCompactFormat && StringUtils.hasControlChars(logicLabel)) {
                logicLabel = "OR";
            }
        }
        return logicLabel;
    }

    public String getMessage() {
        return m_message;
    }

    public void setMessage(String message) {
        m_message = message;
    }

    public String getTimeZone() {
        return m_timeZone;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    /** merged alerts are serialized without their id **/
    public void setMerged(boolean merged) {
        m_merged = merged;
    }

    public boolean isMerged() {
        return m_merged;
    }

    public void setSaved(Boolean saved) {
        m_saved = saved;
    }

    public String getToolName() {
        return m_toolName;
    }

    public Integer getPriority() {
        return m_priority;
    }

    public Boolean isRecurring() {
        return m_recurring;
    }

    public void setRecurring(Boolean recurring) {
        m_recurring = recurring;
    }

    public void setExpiry(String expiry) {
        m_expiry = expiry;
    }

    public Boolean isActive() {
        return m_active;
    }

    public void setActive(Boolean active) {
        m_active = active;
    }

    /**
     * The status of the order behind the alert, as the server sends it; null when there is none.
     */
    public String getOrderStatus() {
        return m_orderStatus;
    }

    /**
     * An unknown trigger state counts as not triggered.
     */
    public boolean isTriggered() {
        return Boolean.TRUE.equals(m_triggered);
    }

    public Boolean isRepeatable() {
        return m_repeatable;
    }

    public void setEnabled(Boolean enabled) {
        m_enabled = enabled;
    }

    public void setAutoCancel(Boolean autoCancel) {
        m_autoCancel = autoCancel;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public String getSymbol() {
        return m_symbol;
    }

    /**
     * Writes the id only when saveId is true (AlertMessage passes false for merged alerts). Then
     * come the fixed alert fields, the condition count, the tool id if set, and last each
     * condition's save form in list order. Time zone, exchange, currency, symbol, priority and the
     * status fields are not written.
     */
    public void serialize(StringBuffer str, boolean saveId) {
        if (saveId) {
            AlertFieldIds.ID.appendLong(str, m_id);
        }
        AlertFieldIds.NAME.append(str, m_name);
        AlertFieldIds.ACCOUNT.append(str, m_accountId);

        AlertFieldIds.DESCRIPTION.append(str, m_description);
        AlertFieldIds.NOTE.append(str, m_note);
        // Flags are written through Boolean.TRUE.equals, so a null flag goes out as false.
        AlertFieldIds.ACTIVE.append(str, Boolean.TRUE.equals(m_active));
        AlertFieldIds.RECURRING.append(str, Boolean.TRUE.equals(m_recurring));
        AlertFieldIds.SYMBOL_FILTER.append(str, m_symbolFilter);
        AlertFieldIds.ENABLED.append(str, Boolean.TRUE.equals(m_enabled));
        AlertFieldIds.MESSAGE.append(str, m_message);
        AlertFieldIds.AUTO_CANCEL.append(str, Boolean.TRUE.equals(m_autoCancel));
        AlertFieldIds.EXPIRY.append(str, m_expiry);
        AlertFieldIds.SOURCE.append(str, m_source);
        AlertFieldIds.SAVED.append(str, Boolean.TRUE.equals(m_saved));
        // The count and the loop below both read m_conditions.size(), so the count matches the
        // conditions appended after it; TOOL_ID sits between the two.
        AlertFieldIds.CONDITION_COUNT.appendLong(str, m_conditions.size());
        if (m_toolId != null) {
            AlertFieldIds.TOOL_ID.append(str, m_toolId.toString());
        }

        for (int i = 0; i < m_conditions.size(); i++) {
            Condition aObj = (Condition) m_conditions.get(i);
            Condition.serializeCondition(aObj, str);
        }
    }

    public String getAccountId() {
        return m_accountId;
    }

    public void setAccountId(String account) {
        m_accountId = account;
    }

    public Boolean isOutsideRth() {
        return m_outsideRth;
    }

    public String getConidEx() {
        return m_conidEx;
    }

    public String getCurrency() {
        return m_currency;
    }

    /**
     * Returns the live list, not a copy; adding to it changes this alert and what serialize
     * writes.
     */
    public PipeVector getConditions() {
        return m_conditions;
    }

    /**
     * Stores the given list itself, so later changes made through the caller's reference show up
     * in this alert.
     */
    public void setConditions(PipeVector conditions) {
        m_conditions = conditions;
    }

    /**
     * Copies the identity, editing fields, tool data and symbol filter, and gives each condition
     * its own copy, so editing the copy's conditions leaves this alert alone. Source, exchange,
     * currency, symbol, conidEx, the status fields, the trigger flags, expired, outsideRth and the
     * merged flag are not copied and keep their defaults.
     */
    public AlertInfo copy() {
        AlertInfo ntf = new AlertInfo();
        ntf.m_accountId = m_accountId;
        ntf.m_id = m_id;
        ntf.m_enabled = m_enabled;
        ntf.m_note = m_note;
        ntf.m_message = m_message;
        ntf.m_name = m_name;
        ntf.m_recurring = m_recurring;
        ntf.m_active = m_active;
        ntf.m_autoCancel = m_autoCancel;
        ntf.m_expiry = m_expiry;
        ntf.m_saved = m_saved;
        ntf.m_description = m_description;
        ntf.m_toolId = m_toolId;
        ntf.m_timeZone = m_timeZone;
        ntf.m_priority = m_priority;
        ntf.m_toolName = m_toolName;
        ntf.m_symbolFilter = m_symbolFilter;
        PipeVector conditions = getConditions();
        PipeVector newConditions = new PipeVector();
        for (int i = 0; i < conditions.size(); i++) {
            Condition item = (Condition) conditions.get(i);
            Condition copy = item.copy();
            newConditions.add(copy);
        }
        ntf.m_conditions = newConditions;
        return ntf;
    }

    /**
     * Works like copy, but the id is left null and the conditions come from conds, each copied
     * into a new list. An empty message becomes the same placeholder that newForSymbol sets.
     */
    public AlertInfo copyWith(List<AlertInfo.Condition> conds) {
        AlertInfo ntf = new AlertInfo();
        ntf.m_accountId = m_accountId;
        ntf.m_enabled = m_enabled;
        ntf.m_note = m_note;
        ntf.m_message = TextUtil.isNotEmpty(m_message) ? m_message : "$MESSAGE$";
        ntf.m_name = m_name;
        ntf.m_recurring = m_recurring;
        ntf.m_active = m_active;
        ntf.m_autoCancel = m_autoCancel;
        ntf.m_expiry = m_expiry;
        ntf.m_saved = m_saved;
        ntf.m_description = m_description;
        ntf.m_toolId = m_toolId;
        ntf.m_timeZone = m_timeZone;
        ntf.m_priority = m_priority;
        ntf.m_toolName = m_toolName;
        ntf.m_symbolFilter = m_symbolFilter;
        PipeVector newConditions = new PipeVector();
        for (AlertInfo.Condition item: conds) {
            AlertInfo.Condition copy = item.copy();
            newConditions.add(copy);
        }
        ntf.m_conditions = newConditions;
        return ntf;
    }

    public String getSymbolFilter() {
        return m_symbolFilter;
    }

    /**
     * ' AAPL ' is stored as 'AAPL'.
     */
    public void setSymbolFilter(String symbol) {
        String trimmed = TextUtil.isNotEmpty(symbol) ? symbol.trim() : symbol;
        // keep the original value when trimming leaves nothing
        m_symbolFilter = TextUtil.isNotEmpty(trimmed) ? trimmed : symbol;
    }

    public String getNote() {
        return m_note;
    }

    public void setNote(String note) {
        m_note = note;
    }

    @Override
    public String toString() {
        return "AlertInfo[" + "id=" + m_id + ", name=" + m_name + ", conditions=" + conditionsToString(m_conditions) + "]";
    }

    /**
     * Returns true at the first condition whose type equals the trade key; an empty list gives
     * false.
     */
    public boolean hasTradeCondition() {
        Iterator iterator = this.getConditions().iterator();
        while (iterator.hasNext()) {
            Condition condition = (Condition) iterator.next();
            if (TextUtil.safeEquals(condition.getType(), ConditionType.CONDITION_TRADE.key())) {
                return true;
            }
        }
        return false;
    }

    public Long getId() {
        return m_id;
    }

    public void setId(Long id) {
        m_id = id;
    }

    /**
     * Decided by the priority being set and the tool name being non-empty.
     */
    public boolean hasToolId() {
        return m_priority != null && !TextUtil.isEmpty(m_toolName);
    }

    /**
     * A null expired flag counts as not expired.
     */
    public boolean isExpired() {
        return m_expired != null && m_expired;
    }

    /**
     * Fields that are null in updatedAlert keep their current value here. The identity check only
     * compares id, name and account where updatedAlert has them. On a mismatch nothing changes and
     * false is returned, but the error is logged only when this alert's status does not map to
     * INACTIVE. Time zone, tool id, conidEx, id, name and account are never taken from
     * updatedAlert.
     */
    public boolean mergeFrom(AlertInfo updatedAlert) {
        if ((updatedAlert.getId() != null && !updatedAlert.getId().equals(this.getId())) ||
            (updatedAlert.getName() != null && !updatedAlert.getName().equals(this.getName())) ||
            (updatedAlert.getAccountId() != null && !updatedAlert.getAccountId().equals(this.getAccountId()))) {

            if (AlertStatus.getById(this.getStatusId()) != AlertStatus.INACTIVE) {
                CommonUtils2.logError("Alerts with different ids, names or accounts cant be merged");
                return false;
            }
            // for inactive alerts just don't update
            return false;
        }
        if (updatedAlert.m_description != null) {
            this.m_description = updatedAlert.m_description;
        }
        if (updatedAlert.m_note != null) {
            this.m_note = updatedAlert.m_note;
        }
        if (updatedAlert.m_active != null) {
            this.m_active = updatedAlert.m_active;
        }
        if (updatedAlert.m_recurring != null) {
            this.m_recurring = updatedAlert.m_recurring;
        }
        if (updatedAlert.m_symbolFilter != null) {
            this.m_symbolFilter = updatedAlert.m_symbolFilter;
        }
        if (updatedAlert.m_enabled != null) {
            this.m_enabled = updatedAlert.m_enabled;
        }
        if (updatedAlert.m_message != null) {
            this.m_message = updatedAlert.m_message;
        }
        if (updatedAlert.m_autoCancel != null) {
            this.m_autoCancel = updatedAlert.m_autoCancel;
        }
        if (updatedAlert.m_expiry != null) {
            this.m_expiry = updatedAlert.m_expiry;
        }
        if (updatedAlert.m_source != null) {
            this.m_source = updatedAlert.m_source;
        }
        if (updatedAlert.m_saved != null) {
            this.m_saved = updatedAlert.m_saved;
        }
        if (updatedAlert.m_exchange != null) {
            this.m_exchange = updatedAlert.m_exchange;
        }
        if (updatedAlert.m_currency != null) {
            this.m_currency = updatedAlert.m_currency;
        }
        if (updatedAlert.m_outsideRth != null) {
            this.m_outsideRth = updatedAlert.m_outsideRth;
        }
        if (updatedAlert.m_expired != null) {
            this.m_expired = updatedAlert.m_expired;
        }
        // The list is taken by reference, so both alerts share it afterwards. m_conditions starts
        // as an empty PipeVector, so an update built with the no-arg constructor replaces the
        // conditions with an empty list unless its list was set to null.
        if (updatedAlert.m_conditions != null) {
            this.m_conditions = updatedAlert.m_conditions;
        }
        if (updatedAlert.m_symbol != null) {
            this.m_symbol = updatedAlert.m_symbol;
        }
        if (updatedAlert.m_priority != null) {
            this.m_priority = updatedAlert.m_priority;
        }
        if (updatedAlert.m_toolName != null) {
            this.m_toolName = updatedAlert.m_toolName;
        }
        // Taking the new status here also decides whether a later failed identity check gets
        // logged.
        if (updatedAlert.m_status != null) {
            this.m_status = updatedAlert.m_status;
        }
        if (updatedAlert.m_orderStatus != null) {
            this.m_orderStatus = updatedAlert.m_orderStatus;
        }
        if (updatedAlert.m_triggered != null) {
            this.m_triggered = updatedAlert.m_triggered;
        }
        if (updatedAlert.m_repeatable != null) {
            this.m_repeatable = updatedAlert.m_repeatable;
        }
        return true;
    }

    public String getSource() {
        return m_source;
    }

    /** The alert's status id, as AlertStatus.getById reads it. */
    public String getStatus() {
        return m_status;
    }

    /**
     * Returns the same m_status as getStatus; mergeFrom passes it to AlertStatus.getById.
     */
    public String getStatusId() {
        return m_status;
    }

}
