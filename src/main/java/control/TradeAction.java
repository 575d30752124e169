/*
 * An enum-like set of trade and position actions. Each constant has a one-character code,
 * localized names, a sort order and the server's name. Every constructor call appends the new
 * instance to VALUES, so VALUES lists the constants in declaration order, with UNKNOWN first.
 * Lookups go by code (fromCode), by displayed name or code (parseNameOrCode) or by server name
 * (parseConstant), and each falls back to UNKNOWN. equals and hashCode use the code alone.
 */
package control;

import app.logging.StringUtils;
import app.resources.StringIds;
import app.strings.LocalizedStrings;
import resources.StringResources;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TradeAction {

    /**
     * Declared before the constants so it already exists when their constructors add to it. Static
     * fields initialize in textual order, so placing it after them would throw
     * NullPointerException during class initialization.
     */
    public static final List VALUES = new ArrayList<>();

    /**
     * Has an empty name, a null server name and the largest order, so it sorts after every real
     * action. Every lookup returns it for input it cannot map.
     */
    public static final TradeAction UNKNOWN = new TradeAction('?', "", Integer.MAX_VALUE, null);
    /**
     * BUY and SELL are the only constants with an alias, taken from StringResources. The shorter
     * constructors pass a null alias, so getAlias falls back to the name for all the others.
     */
    public static final TradeAction BUY = new TradeAction('B', LocalizedStrings.getString(LocalizedStrings.buy), StringResources.getResource(StringIds.u2),
            LocalizedStrings.getString(LocalizedStrings.bought), LocalizedStrings.getString(LocalizedStrings.bot), 1, "BUY");
    public static final TradeAction SELL = new TradeAction('S', LocalizedStrings.getString(LocalizedStrings.sell), StringResources.getResource(StringIds.Wn),
            LocalizedStrings.getString(LocalizedStrings.sold), LocalizedStrings.getString(LocalizedStrings.sld), 2, "SELL");

    public static final TradeAction EXERCISE = new TradeAction('E', LocalizedStrings.getString(LocalizedStrings.exercise),
            LocalizedStrings.getString(LocalizedStrings.exercised), LocalizedStrings.getString(LocalizedStrings.exercise), 3, "EXERCISE");
    /**
     * The four-argument form reuses the name as both label and short label.
     */
    public static final TradeAction LAPSE = new TradeAction('L', LocalizedStrings.getString(LocalizedStrings.lapse), 4, "LAPSE");

    public static final TradeAction ASSIGNED = new TradeAction('A', LocalizedStrings.getString(LocalizedStrings.assigned),
            LocalizedStrings.getString(LocalizedStrings.assigned), LocalizedStrings.getString(LocalizedStrings.assigned), 5, "ASSIGNED");

    public static final TradeAction EXPIRED = new TradeAction('X', LocalizedStrings.getString(LocalizedStrings.expired),
            LocalizedStrings.getString(LocalizedStrings.expired), LocalizedStrings.getString(LocalizedStrings.expired), 6, "EXPIRED");
    public static final TradeAction AUTO_EXERCISE = new TradeAction('U', LocalizedStrings.getString(LocalizedStrings.autoexercise), 7, "AUTOEXERCISE");

    public static final TradeAction INVEST = new TradeAction('I', LocalizedStrings.getString(LocalizedStrings.invest), 8, "INVEST");
    public static final TradeAction DIVEST = new TradeAction('D', LocalizedStrings.getString(LocalizedStrings.divest), 9, "DIVEST");
    public static final TradeAction REBALANCE = new TradeAction('R', LocalizedStrings.getString(LocalizedStrings.rebalanceShort), 10, "REBALANCE");

    public static final TradeAction INTENT_TO_DELIVER = new TradeAction('V', LocalizedStrings.getString(LocalizedStrings.intentToDeliver), 11, "INTENT_TO_DELIVER");
    public static final TradeAction INTENT_TO_RECEIVE = new TradeAction('C', LocalizedStrings.getString(LocalizedStrings.intentToReceive), 12, "INTENT_TO_RECEIVE");
    public static final TradeAction REQUEST_TO_DELIVER = new TradeAction('T', LocalizedStrings.getString(LocalizedStrings.requestToDeliver), 13, "REQUEST_TO_DELIVER");

    public static final TradeAction EXCHANGE = new TradeAction('F', LocalizedStrings.getString(LocalizedStrings.exchangePosition),
            LocalizedStrings.getString(LocalizedStrings.exchanged), LocalizedStrings.getString(LocalizedStrings.exchangePosition), 14, "EXCHANGE");
    public static final TradeAction NETTING = new TradeAction('N', LocalizedStrings.getString(LocalizedStrings.netting), 15, "NETTING");

    /**
     * Apart from UNKNOWN's '?', this is the only code that is not a letter.
     */
    public static final TradeAction TRANSFER = new TradeAction('~', LocalizedStrings.getString(LocalizedStrings.transfer), 16, "TRANSFER");

    /** An order that sells one position and buys another with the proceeds. */
    public static final TradeAction SWAP = new TradeAction('W', LocalizedStrings.getString(LocalizedStrings.swap), 17, "SWAP");

    /** The side an order takes when nothing (no position) tells otherwise. */
    public static final TradeAction DEFAULT = BUY;

    public final char code;
    public final String name;
    /**
     * Null unless set; read it through getAlias.
     */
    public final String alias;
    public final String label;
    public final String shortLabel;
    /**
     * Sort position: 1 for BUY up to 17 for SWAP, and Integer.MAX_VALUE for UNKNOWN.
     */
    public final int order;
    /**
     * The server spelling, returned by name() and matched by parseConstant. AUTO_EXERCISE spells
     * it AUTOEXERCISE, without an underscore.
     */
    public final String fixName;

    public TradeAction(char code, String name, int order, String fixName) {
        this(code, name, null, name, name, order, fixName);
    }

    public TradeAction(char code, String name, String label, String shortLabel, int order, String fixName) {
        this(code, name, null, label, shortLabel, order, fixName);
    }

    /**
     * Adds this to VALUES. The constructors are public, so any instance created later is also
     * added and becomes a candidate in parseNameOrCode.
     */
    public TradeAction(char code, String name, String alias, String label, String shortLabel, int order, String fixName) {
        this.code = code;
        this.name = name;
        this.alias = alias;
        this.label = label;
        this.shortLabel = shortLabel;
        VALUES.add(this);
        this.order = order;
        this.fixName = fixName;
    }

    /**
     * Null and UNKNOWN are invalid; every other instance counts as valid.
     */
    public static boolean isValid(TradeAction action) {
        return action != null && action != UNKNOWN;
    }

    /**
     * Maps each declared code to its constant; null, '?' and any other character give UNKNOWN.
     * Matching is case-sensitive, so 'W' gives SWAP while 'b' gives UNKNOWN.
     */
    public static TradeAction fromCode(Character tradeActionCode) {

        if (tradeActionCode == null) {
            return UNKNOWN;
        }

        switch (tradeActionCode.charValue()) {
            case 'B':
                return BUY;
            case 'S':
                return SELL;
            case 'E':
                return EXERCISE;
            case 'L':
                return LAPSE;
            case 'A':
                return ASSIGNED;
            case 'X':
                return EXPIRED;
            case 'U':
                return AUTO_EXERCISE;
            case 'I':
                return INVEST;
            case 'D':
                return DIVEST;
            case 'R':
                return REBALANCE;
            case 'V':
                return INTENT_TO_DELIVER;
            case 'C':
                return INTENT_TO_RECEIVE;
            case 'T':
                return REQUEST_TO_DELIVER;
            case 'F':
                return EXCHANGE;
            case 'N':
                return NETTING;
            case '~':
                return TRANSFER;
            case 'W':
                return SWAP;
            default:
                return UNKNOWN;
        }
    }

    public char getCode() {
        return code;
    }

    /**
     * Only BUY and SELL have an opposite. Any other action logs a warning and returns null, so a
     * caller has to handle null.
     */
    public TradeAction getOpposite() {
        if (isBuy()) {
            return SELL;
        } else if (isSell()) {
            return BUY;
        }
        CommonUtils2.logWarning("invalid side=" + this + " to getOppositeSide");
        return null;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * An identity check: another instance with code 'B' is equal to BUY under equals but does not
     * count here.
     */
    public boolean isBuy() {
        return this == BUY;
    }

    public boolean isSell() {
        return this == SELL;
    }

    public char code() {
        return code;
    }

    /**
     * Returns the name, not the label or the short label.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * Same result as parseNameOrCode.
     */
    public static TradeAction parse(String text) {
        return parseNameOrCode(text);
    }

    /**
     * Same result as parseNameOrCode.
     */
    public static TradeAction get(String text) {
        return parseNameOrCode(text);
    }

    /** The action of the side code, as {@link #fromCode}. */
    public static TradeAction get(Character code) {
        return fromCode(code);
    }

    public static TradeAction byCode(Character code) {
        return fromCode(code);
    }

    public String getName() {
        return name;
    }

    /** The constant's name as the server spells it (e.g. "BUY"), like an enum's name(). */
    public String name() {
        return fixName;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public int getOrder() {
        return order;
    }

    public String getLabel() {
        return label;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    /**
     * First scans VALUES in order for a name that StringUtils.isSame finds equal to the text. If
     * none matches, it falls back to fromCode on the first character. For example, if no name
     * matches "Sxyz", the character 'S' gives SELL, and text starting with an unmapped character
     * gives UNKNOWN.
     */
    public static TradeAction parseNameOrCode(String text) {
        if (StringUtils.isEmpty(text)) {
            return UNKNOWN;
        }

        TradeAction tradeAction = null;
        for (Iterator iter = TradeAction.VALUES.iterator(); iter.hasNext(); ) {
            TradeAction action = (TradeAction) iter.next();
            // Names hold the strings that LocalizedStrings returned at class initialization, so
            // which text matches depends on those strings.
            if (StringUtils.isSame(action.getName(), text)) {
                tradeAction = action;
                break;
            }
        }
        return tradeAction == null ? fromCode(Character.valueOf(text.charAt(0))) : tradeAction;
    }

    /**
     * Exact, case-sensitive match on the server names, the same strings name() returns; empty or
     * unrecognized text gives UNKNOWN.
     */
    public static TradeAction parseConstant(String text) {
        if (StringUtils.isEmpty(text)) {
            return UNKNOWN;
        }

        switch (text) {
            case "BUY":
                return BUY;
            case "SELL":
                return SELL;
            case "EXERCISE":
                return EXERCISE;
            case "LAPSE":
                return LAPSE;
            case "ASSIGNED":
                return ASSIGNED;
            case "EXPIRED":
                return EXPIRED;
            case "AUTOEXERCISE":
                return AUTO_EXERCISE;
            case "INVEST":
                return INVEST;
            case "DIVEST":
                return DIVEST;
            case "REBALANCE":
                return REBALANCE;
            case "INTENT_TO_DELIVER":
                return INTENT_TO_DELIVER;
            case "INTENT_TO_RECEIVE":
                return INTENT_TO_RECEIVE;
            case "REQUEST_TO_DELIVER":
                return REQUEST_TO_DELIVER;
            case "EXCHANGE":
                return EXCHANGE;
            case "NETTING":
                return NETTING;
            case "TRANSFER":
                return TRANSFER;
            case "SWAP":
                return SWAP;
            default:
                break;
        }

        return UNKNOWN;
    }

    /**
     * Counts only EXERCISE, LAPSE and AUTO_EXERCISE; EXPIRED and ASSIGNED are not included.
     */
    public boolean isExpiryType() {
        return this == EXERCISE || this == LAPSE || this == AUTO_EXERCISE;
    }

    public boolean isInvestmentType() {
        return this == INVEST || this == DIVEST || this == REBALANCE;
    }

    public boolean isDeliveryIntent() {
        return this == INTENT_TO_DELIVER || this == INTENT_TO_RECEIVE || this == REQUEST_TO_DELIVER;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final TradeAction other = (TradeAction) o;

        return code == other.getCode();
    }

    @Override
    public int hashCode() {
        return code;
    }
}
