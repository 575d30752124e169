/*
 * Defines order types as shared constant tokens, each holding a token kind, a label, a display
 * name, a code and an availability flag. Lookups by code or display name scan ALL_TYPES in order
 * and fall back to UNKNOWN. Equality and hashing go by class and code, so a token is equal to
 * another of the same class with the same code. Membership lists decide hasLimitPrice,
 * isStopFamily and isPricedType, while isStopLike and isTrailing compare by identity. wrapIbAlgos
 * builds algo tokens from a server response as an anonymous subclass that always reports a limit
 * price.
 */
package orders;

import app.strings.LocalizedStrings;
import app.logging.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Encapsulates a single order type.
 */
public class OrderTypeToken implements Serializable {

    /**
     * The empty token: its label and code are blank, it is available, and it is not in ALL_TYPES,
     * so lookups return it only as the fallback; isEmptyToken compares codes against it.
     */
    public static final OrderTypeToken UNKNOWN = new OrderTypeToken("", "", true);

    /**
     * Order type of a preset that the rules reject (the invalid marker): the no-match fallback,
     * so that an unknown type compares equal to it.
     */
    public static final OrderTypeToken INVALID = UNKNOWN;

    /**
     * Labels are localized once at class initialization, while the display names ("LMT") and codes
     * ("LIMIT") are fixed strings.
     */
    public static final OrderTypeToken LIMIT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeLimit), "LMT", "LIMIT");
    public static final OrderTypeToken MARKET = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeMarket), "MKT", "MARKET");
    /** The two order types of the focused order editor, in the order of its tabs: limit, then market. */
    public static final OrderTypeToken IMPACT_PRIMARY = LIMIT;
    public static final OrderTypeToken IMPACT_SECONDARY = MARKET;
    public static final OrderTypeToken RELATIVE = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeRelative), "REL", "RELATIVE");
    public static final OrderTypeToken STOP = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeStop), "STP", "STOP");
    public static final OrderTypeToken STOP_LIMIT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeStopLimit), "STP LMT", "STOP_LIMIT");
    public static final OrderTypeToken TRAILING_STOP = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeTrailingStop), "TRAIL", "TRAILING_STOP");
    public static final OrderTypeToken TRAILING_STOP_LIMIT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeTrailingStopLimit), "TRAIL LIMIT", "TRAILING_STOP_LIMIT");
    public static final OrderTypeToken MIDPRICE = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeMidprice), "MIDPRICE", "MIDPRICE");

    /**
     * The three-argument form with a boolean sets no display name, so the display name falls back
     * to the code ("PEGMKT"), and false marks the type unavailable.
     */
    public static final OrderTypeToken PEG_MARKET = new OrderTypeToken("Pegged Market", "PEGMKT", false);
    public static final OrderTypeToken PEG_MIDPOINT = new OrderTypeToken("Pegged to Midpoint", "PEGMID", false);
    public static final OrderTypeToken PEG_STOCK = new OrderTypeToken("Pegged to Stock", "PEGSTK", false);
    public static final OrderTypeToken PEG_BENCH = new OrderTypeToken("Pegged to BENCH", "PEGBENCH", false);
    public static final OrderTypeToken PEG_BEST = new OrderTypeToken("Pegged to Best", "PEGBEST", false);

    public static final OrderTypeToken VWAP = new OrderTypeToken("Vwap", "VWAP", false);
    public static final OrderTypeToken QUOTE = new OrderTypeToken("Quote", "QUOTE", false);
    public static final OrderTypeToken MARKET_ON_CLOSE = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeMarketOnClose), "MOC", "MARKETONCLOSE");
    public static final OrderTypeToken LIMIT_ON_CLOSE = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeLimitOnClose), "LOC", "LIMITONCLOSE");
    public static final OrderTypeToken FIX_PEG = new OrderTypeToken("FIXPeg", "FIX_PEG", false);
    public static final OrderTypeToken RELATIVE_TO_STOCK = new OrderTypeToken("Relative to Stock", "RELATIVE_TO_STOCK", false);
    public static final OrderTypeToken MARKET_TO_LIMIT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeMarketToLimit), "MARKET_TO_LIMIT", false);
    public static final OrderTypeToken BOX_TOP = new OrderTypeToken("BoxTop", "BOX_TOP", false);
    public static final OrderTypeToken MARKET_PROTECT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeMarketProtect), "MKT PRT", "MKT_PROTECT");
    public static final OrderTypeToken STOP_PROTECT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeStopProtect), "STP PRT", "STPPRT");

    public static final OrderTypeToken ALERT = new OrderTypeToken("Alert", "ALERT", false);
    /**
     * The (type, label, code) form marks the token available and, having no display name, displays
     * its code.
     */
    public static final OrderTypeToken MIT = new OrderTypeToken(TokenType.OrderType, LocalizedStrings.get(LocalizedStrings.orderTypeMit), "MIT");
    public static final OrderTypeToken LIT = new OrderTypeToken(TokenType.OrderType, LocalizedStrings.get(LocalizedStrings.orderTypeLit), "LIT");

    public static final OrderTypeToken VOLATILITY = new OrderTypeToken("Volatility", "VOLATILITY", false);
    public static final OrderTypeToken AUTO = new OrderTypeToken("Auto", "AUTO", false);
    public static final OrderTypeToken TRAILING_MIT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeTrailingMit), "TRAILING_MIT", false);
    public static final OrderTypeToken TRAILING_LIT = new OrderTypeToken(LocalizedStrings.get(LocalizedStrings.orderTypeTrailingLit), "TRAILING_LIT", false);
    public static final OrderTypeToken SNAP_TO_PRIMARY = new OrderTypeToken("Snap to Primary", "SNAPPRIM", false);
    public static final OrderTypeToken SNAP_MARKET = new OrderTypeToken("Snap Market", "SNAPMKT", false);
    public static final OrderTypeToken SNAP_MIDPOINT = new OrderTypeToken("Snap to Midpoint", "SNAPMID", false);
    /**
     * FakeType tokens are menu entries, not server order types; isAdvancedOnly does not count them
     * as algos because their kind is not IbAlgo.
     */
    public static final OrderTypeToken IBOT = new OrderTypeToken(TokenType.FakeType, "IBot", "IBOT");
    public static final OrderTypeToken EDIT_PRESET = new OrderTypeToken(TokenType.FakeType, "Edit Preset", "EDIT_PRESET");
    public static final OrderTypeToken FAKE_BASIC_ALGO_SWITCH = new OrderTypeToken(TokenType.FakeType, "FAKE_BASIC_ALGO_SWITCH", "FAKE_BASIC_ALGO_SWITCH");
    /** The strategy entries of the order type drop-down (adaptive, algo, market); codes chosen here. */
    public static final OrderTypeToken ADAPTIVE = new OrderTypeToken(TokenType.FakeType, "Adaptive", "ADAPTIVE");
    public static final OrderTypeToken IB_ALGO = new OrderTypeToken(TokenType.FakeType, "Algo", "IB_ALGO");
    public static final OrderTypeToken ALGO_MARKET = new OrderTypeToken(TokenType.FakeType, "Market", "ALGO_MARKET");

    /**
     * Lookups take the first match in this order; the IMPACT_* and INVALID aliases share instances
     * with LIMIT, MARKET and UNKNOWN, so they are not listed twice.
     */
    public static final OrderTypeToken[] ALL_TYPES = new OrderTypeToken[]{
            LIMIT, MARKET, RELATIVE, STOP, STOP_LIMIT, TRAILING_STOP, MIDPRICE, PEG_MARKET, PEG_MIDPOINT,
            PEG_STOCK, PEG_BENCH, PEG_BEST, VWAP, QUOTE, MARKET_ON_CLOSE, LIMIT_ON_CLOSE, TRAILING_STOP_LIMIT,
            FIX_PEG, RELATIVE_TO_STOCK, MARKET_TO_LIMIT, BOX_TOP, MARKET_PROTECT, ALERT, MIT, LIT,
            VOLATILITY, AUTO, TRAILING_MIT, TRAILING_LIT, STOP_PROTECT, SNAP_TO_PRIMARY, SNAP_MARKET, SNAP_MIDPOINT,
            IBOT, EDIT_PRESET, FAKE_BASIC_ALGO_SWITCH, ADAPTIVE, IB_ALGO, ALGO_MARKET
    };

    /**
     * isPricedType tests membership here, after ruling out empty tokens.
     */
    public static final List PRICED_TYPES = ListOfSeven.of(LIMIT, MARKET, STOP_LIMIT, RELATIVE, LIT, TRAILING_STOP_LIMIT, TRAILING_MIT);
    /**
     * hasLimitPrice answers from this list.
     */
    public static final List LIMIT_PRICE_TYPES = ListOfSevenAlt.of(LIMIT, LIMIT_ON_CLOSE, STOP_LIMIT, TRAILING_STOP_LIMIT, RELATIVE, LIT, TRAILING_LIT);

    /**
     * isStopFamily tests membership here; unlike isStopLike it includes the stop-limit and
     * trailing types.
     */
    public static final List STOP_FAMILY_TYPES = ListOfFive.of(STOP, STOP_LIMIT, TRAILING_STOP, TRAILING_STOP_LIMIT, STOP_PROTECT);
    public static final List MIT_LIT_TYPES = ListOfTwo.of(MIT, LIT);

    public final TokenType m_type;
    public final String m_label;
    public final String m_displayName;
    public final String m_code;
    public final boolean m_available;

    public OrderTypeToken(TokenType type, String label, String displayName, String code, boolean available) {
        m_type = type;
        m_label = label;
        // A null or empty display name falls back to the code, so every token has a display name.
        m_displayName = StringUtils.isNotEmpty(displayName) ? displayName : code;
        m_code = code;
        m_available = available;
    }

    public OrderTypeToken(String label, String displayName, String code) {
        this(TokenType.OrderType, label, displayName, code, true);
    }

    public OrderTypeToken(String label, String code, boolean available) {
        this(TokenType.OrderType, label, null, code, available);
    }

    public OrderTypeToken(TokenType type, String label, String code) {
        this(type, label, null, code, true);
    }

    /**
     * Exact, case-sensitive match on the code: "STOP_LIMIT" gives STOP_LIMIT, while "stop_limit",
     * null or an unknown code gives UNKNOWN.
     */
    public static OrderTypeToken fromCode(String code) {
        if (code != null) {
            for (final OrderTypeToken type : ALL_TYPES) {
                if (type.getCode().equals(code)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Matches the fixed display names, not the localized labels: "STP LMT" gives STOP_LIMIT; a
     * null or empty name gives UNKNOWN without scanning.
     */
    public static OrderTypeToken fromDisplayName(String displayName) {
        if (StringUtils.isNotEmpty(displayName)) {
            for (final OrderTypeToken type : ALL_TYPES) {
                if (type.getDisplayName().equals(displayName)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }

    public static boolean isStopLike(OrderTypeToken typeToken) {
        // Identity checks, so only these three constants count; STOP_LIMIT is not stop-like, and
        // neither is an equal-coded token that is another instance.
        return typeToken == STOP || typeToken == MIT || typeToken == STOP_PROTECT;
    }

    public static boolean isEmptyToken(OrderTypeToken token) {
        // True for null and for any token whose code equals UNKNOWN's, whichever instance it is.
        return token == null || StringUtils.areEqual(token.getCode(), UNKNOWN.getCode());
    }

    /**
     * Algo and trailing order types are set up only in the advanced order editor.
     */
    public static boolean isAdvancedOnly(OrderTypeToken token) {
        // True for IbAlgo tokens such as those from wrapIbAlgos and for the four trailing
        // constants; the FakeType algo menu entries do not count.
        return token != null && (token.getType().isIbAlgo() || isTrailing(token));
    }

    public static boolean isTrailing(OrderTypeToken token) {
        // Identity comparisons against the four trailing constants.
        return token == TRAILING_STOP || token == TRAILING_STOP_LIMIT || token == TRAILING_MIT
                || token == TRAILING_LIT;
    }

    public static boolean isRelativeToStock(OrderTypeToken token) {
        return token == RELATIVE_TO_STOCK;
    }

    public static Collection wrapIbAlgos(Collection ibAlgos) {
        final List res = new ArrayList();
        // The raw collection is cast to AlgoConfigResponse.Algo elements; any other element type
        // fails with ClassCastException while iterating.
        for (final AlgoConfigResponse.Algo algo : (Collection<AlgoConfigResponse.Algo>) ibAlgos) {
            // Each algo becomes an IbAlgo token whose label and display name are the algo's name
            // and whose code is its id; being an anonymous subclass, it never equals a plain token
            // with the same code, because equals compares classes.
            final OrderTypeToken info = new OrderTypeToken(TokenType.IbAlgo, algo.getName(), algo.getName(), algo.getId(), true) {
                @Override
                public boolean hasLimitPrice() {
                    return true;
                }
            };
            // The caller receives the tokens wrapped by OrderTypeSpec.of, not bare tokens.
            res.add(OrderTypeSpec.of(info));
        }
        return res;
    }

    public static boolean isPricedType(OrderTypeToken token) {
        // The empty check comes first, so null and UNKNOWN are never priced.
        return !isEmptyToken(token) && PRICED_TYPES.contains(token);
    }

    public String getLabel() {
        return m_label;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String displayName() {
        return getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Tokens of different classes are never equal; tokens from different wrapIbAlgos calls
        // share one anonymous class and compare by code.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final OrderTypeToken that = (OrderTypeToken) o;
        // Equal when the codes match under StringUtils.areEqual, whatever the labels or
        // availability.
        return StringUtils.areEqual(m_code, that.getCode());
    }

    @Override
    public int hashCode() {
        // Hashes the code only, consistent with equals; a null code hashes to 0.
        return m_code != null ? m_code.hashCode() : 0;
    }

    public String getCode() {
        return m_code;
    }

    public String getKey() {
        return m_code;
    }

    /** The token of the code (as {@link #fromCode}). */
    public static OrderTypeToken byToken(String code) {
        return fromCode(code);
    }

    public static OrderTypeToken fromValue(String code) {
        return fromCode(code);
    }

    /** The name of the type in requests: its code. */
    public String getName() {
        return m_code;
    }

    /** The code, as order tickets name the type. */
    public String key() {
        return m_code;
    }

    public String getLocalizedName() {
        // Only LIMIT and MARKET get short localized names; equals checks the class, so a subclass
        // token never takes these branches and returns its label.
        if (LIMIT.equals(this)) {
            return LocalizedStrings.get(LocalizedStrings.Lmt);
        } else if (MARKET.equals(this)) {
            return LocalizedStrings.get(LocalizedStrings.Mkt);
        } else {
            return m_label;
        }
    }

    public boolean isAvailable() {
        return m_available;
    }

    public boolean hasLimitPrice() {
        // Answers from LIMIT_PRICE_TYPES; wrapIbAlgos tokens override this to always answer true.
        return LIMIT_PRICE_TYPES.contains(this);
    }

    public boolean isStopFamily() {
        // Answers from STOP_FAMILY_TYPES.
        return STOP_FAMILY_TYPES.contains(this);
    }

    public TokenType getType() {
        return m_type;
    }

    @Override
    public String toString() {
        return "OrderTypeToken[" + m_code + "]";
    }

    /**
     * The kind of a token: a real order type, a menu-only entry, or a server-supplied algo.
     */
    public enum TokenType {
        OrderType,
        FakeType, IbAlgo;

        public boolean isIbAlgo() {
            return this == IbAlgo;
        }
    }
}
