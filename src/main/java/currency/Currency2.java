package currency;

import app.fix.LineEntry;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * One currency of the account: its ISO code, its cash balance and what may be done with it. The
 * cash positions message ("CP") carries one group of fields per currency, each group starting with
 * the CURRENCY field. A currency that is only known from a currency pair has no balance.
 */
public class Currency2 implements Comparable<Currency2> {

    public static final long FLAG_BASE = 1;
    public static final long FLAG_TRADABLE = 1 << 1;
    public static final long FLAG_CONVERTIBLE = 1 << 2;
    public static final long FLAG_UNSUPPORTED = 1 << 3;
    public static final long FLAG_HIDDEN = 1 << 4;
    public static final long FLAG_ENABLED = 1 << 5;
    public static final long FLAG_REVERSED = 1 << 6;

    private final String code;
    private final Double balance;
    private final Double availableAmount;
    private final long flags;
    private final AmountRules amountRules;
    /** Exchange status of the currency, asked for once (ExchangeDataProvider); null until known. */
    private final MutableStateFlow<Integer> exchangeData = StateFlowKt.MutableStateFlow(null);

    public Currency2(String code, Double balance, Double availableAmount, long flags, Integer maxAmount) {
        this.code = code;
        this.balance = balance;
        this.availableAmount = availableAmount;
        this.flags = flags;
        this.amountRules = new AmountRules(maxAmount);
    }

    /** A currency without a balance, tradable and enabled. */
    public static Currency2 create(String name) {
        return new Currency2(name, null, null, FLAG_TRADABLE | FLAG_CONVERTIBLE | FLAG_ENABLED, null);
    }

    /** The currency of the name in the items, or null. */
    public static Currency2 find(String name, Collection items) {
        if (name == null || items == null) {
            return null;
        }
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            Object item = it.next();
            if (item instanceof Currency2 && name.equalsIgnoreCase(((Currency2) item).code)) {
                return (Currency2) item;
            }
        }
        return null;
    }

    /**
     * The currencies of a cash positions message, keyed by code in message order. Each group
     * starts with a CURRENCY field.
     */
    public static Map<String, Currency2> fromMessage(Message2 message) {
        Map<String, Currency2> result = new LinkedHashMap<>();
        for (List<LineEntry> group : CurrencyRequest.groups(message, AlertFieldIds.CURRENCY)) {
            String code = AlertFieldIds.CURRENCY.get(group);
            if (StringUtils.isNotEmpty(code)) {
                Long flags = AlertFieldIds.FLAGS.get(group);
                result.put(code, new Currency2(code, AlertFieldIds.BALANCE.get(group),
                        AlertFieldIds.AVAILABLE_AMOUNT.get(group), flags != null ? flags : 0L, AlertFieldIds.MAX_ORDER_SIZE.get(group)));
            }
        }
        return result;
    }

    public String getName() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public boolean hasBalance() {
        return balance != null;
    }

    public double getBalance() {
        return balance != null ? balance : 0d;
    }

    public double getAvailableAmount() {
        return availableAmount != null ? availableAmount : getBalance();
    }

    /** No balance or a zero balance. */
    public boolean isEmpty() {
        return getBalance() == 0d;
    }

    public boolean isBase() {
        return (flags & FLAG_BASE) != 0;
    }

    public boolean isTradable() {
        return (flags & FLAG_TRADABLE) != 0;
    }

    public boolean isConvertible() {
        return (flags & FLAG_CONVERTIBLE) != 0;
    }

    public boolean isUnsupported() {
        return (flags & FLAG_UNSUPPORTED) != 0;
    }

    public boolean isHidden() {
        return (flags & FLAG_HIDDEN) != 0;
    }

    public boolean isEnabled() {
        return (flags & FLAG_ENABLED) != 0;
    }

    /** The pair of this currency with the base currency is quoted the other way round. */
    public boolean isReversed() {
        return (flags & FLAG_REVERSED) != 0;
    }

    public AmountRules getAmountRules() {
        return amountRules;
    }

    public MutableStateFlow<Integer> getExchangeData() {
        return exchangeData;
    }

    @Override
    public int compareTo(Currency2 other) {
        return code.compareTo(other.code);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Currency2 && StringUtils.equals(code, ((Currency2) o).code);
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Currency2[" + code + " balance=" + balance + " flags=" + flags + "]";
    }

    /** The amount limit of a conversion from or to the currency. */
    public static class AmountRules {
        public final Integer maxAmount;

        public AmountRules(Integer maxAmount) {
            this.maxAmount = maxAmount;
        }

        public Integer getMaxAmount() {
            return maxAmount;
        }
    }
}
