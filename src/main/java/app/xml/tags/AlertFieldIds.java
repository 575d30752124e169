/*
 * Builds one table from tag numbers to field types and lets message code write values as tag=text
 * pairs and read them back. The table is filled as each constant is created, because every
 * AlertFieldType constructor registers itself in BY_TAG. That is why BY_TAG must be initialized
 * before the first constant, and why the static block, which runs after all constants, can add the
 * remaining market-data tags without replacing any. Writing goes through format and append.
 * Reading goes through find, which accepts several message shapes, and then through textOf or
 * valueOf and parseText. The many one-line methods are other names for findType, create, append,
 * get and getString.
 */
package app.xml.tags;

import app.fix.AlertMessage;
import app.fix.FixMessage;
import app.fix.LineEntry;
import app.impact.icons.MarketDataField;

import com.connection.fix.FixUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import utils.CommonUtils2;

/**
 * The tag dictionary of the server messages: each constant names one tag=value field and knows how its
 * value is written and read.
 *
 * The numbers are this client's own table. The code shows only a few of them: 58 (text), 90/91 (sub type
 * and request id, read by number in FixDispatcher) and the market-data numbers of
 * {@link MarketDataField} for the fields that the market-data code pairs with them. 35 (message type)
 * and the session-layer numbers written by fix.session (95/96, 112, 6035, 6040, 6556, 6651, 7010, 7701,
 * 8285) are left to those writers. Every other name has its own number from 10001 up, in name order.
 * A server that talks to this client uses the same table.
 *
 * Every market-data number of {@link MarketDataField} is known here, so a quote update can carry any of
 * them; those fields report their changes (tracked).
 */
public final class AlertFieldIds {

    /**
     * Only the AlertFieldType constructor fills this map. Java runs static initializers in text
     * order, so this declaration must stay above every constant; otherwise the first constant
     * would find the map null. A second field created with a tag already present replaces the
     * first one in every lookup. The replaced constant still writes and reads its own tag.
     */
    private static final Map<Integer, AlertFieldType<?>> BY_TAG = new HashMap<>();

    /** A change of the field's value is reported when a message is merged into another. */
    private static final int TRACKED_FLAG = 1;
    /** Contract and account identity: kept in the base set of a portfolio row. */
    private static final int BASE_FLAG = 2;
    /** Security state that arrives apart from the quote updates. */
    private static final int ASYNC_FLAG = 4;
    /** Tag type of the fields that open a group of child entries. */
    private static final int GROUP_TYPE = 16;

    /** Child-position fields that are read under another field type. */
    public static final IntKeyDescriptor accountName = new IntKeyDescriptor(10860, "accountName", 0);
    /**
     * Differs from ALLOW_DUPLICATE_OPPOSITE (10036) only in case. They are separate tags, so a
     * message written with one is not read by the other.
     */
    public static final BooleanField allowDuplicateOpposite = new BooleanField(10871, "allowDuplicateOpposite", 0);
    public static final BooleanField allowTaxOptimizer = new BooleanField(10872, "allowTaxOptimizer", 0);
    /**
     * Part of the 10860–10877 run declared ahead of the alphabetical table. Declaration order does
     * not affect lookups, because each constant registers its own tag when it is created; it only
     * matters that BY_TAG is declared before all of them.
     */
    public static final BooleanField canClosePosition = new BooleanField(10869, "canClosePosition", 0);
    public static final IntKeyDescriptor ccpOrderId = new IntKeyDescriptor(10862, "ccpOrderId", 0);
    /**
     * A text field. Its wire text is returned as it stands, without trimming, so spaces around it
     * are kept.
     */
    public static final IntKeyDescriptor contractClarificationType = new IntKeyDescriptor(10867, "contractClarificationType", 0);
    /**
     * contractDescription (10873) and CONTRACT_DESCRIPTION (10106) differ only by case and are
     * read under different tags. Only the upper-case one carries BASE_FLAG.
     */
    public static final IntKeyDescriptor contractDescription = new IntKeyDescriptor(10873, "contractDescription", 0);
    public static final IntKeyDescriptor feeLabel = new IntKeyDescriptor(10875, "feeLabel", 0);
    public static final IntKeyDescriptor COMPANY_HEADER = new IntKeyDescriptor(10876, "COMPANY_HEADER", 0);
    public static final IntKeyDescriptor DERIVATIVE_NAME = new IntKeyDescriptor(10877, "DERIVATIVE_NAME", 0);
    /**
     * Keys and values are field constants, and the static block maps GROUP_START to CONID here. It
     * is a raw, public HashMap without generics, so its entries are not type-checked, and entries
     * put from elsewhere are seen by every reader of the map.
     */
    public static final Map FIELD_TYPE_OVERRIDES = new HashMap();

    /**
     * First of the numbers assigned from 10001. Flags 0 means that isTracked and isAsync both
     * return false and that the BASE_FLAG bit is unset.
     */
    public static final IntKeyDescriptor ACCESS_MASK_TAG = new IntKeyDescriptor(10001, "ACCESS_MASK_TAG", 0);
    /**
     * BASE_FLAG has no accessor of its own; code that needs it tests getFlags() & 2. ACCOUNT sets
     * only that bit, so isTracked and isAsync stay false for it.
     */
    public static final IntKeyDescriptor ACCOUNT = new IntKeyDescriptor(10002, "ACCOUNT", BASE_FLAG);
    /**
     * 10694 breaks the rising run of its neighbours (10001, 10002, 10003…). A number therefore
     * can't be worked out from a constant's place in the list. A new constant needs a number
     * checked against the whole table, because a reused number replaces the older entry in BY_TAG.
     */
    public static final IntKeyDescriptor ACCOUNT_ALIAS_TAG = new IntKeyDescriptor(10694, "ACCOUNT_ALIAS_TAG", 0);
    public static final IntKeyDescriptor ACCOUNT_CODE = new IntKeyDescriptor(10003, "ACCOUNT_CODE", 0);
    public static final IntKeyDescriptor ACCOUNT_ID = new IntKeyDescriptor(10004, "ACCOUNT_ID", 0);
    public static final IntKeyDescriptor ACCOUNT_LABEL = new IntKeyDescriptor(10005, "ACCOUNT_LABEL", BASE_FLAG);
    public static final IntKeyDescriptor ACCOUNT_LIST = new IntKeyDescriptor(10006, "ACCOUNT_LIST", 0);
    /**
     * ACCOUNT_NAME (10007), ACCOUNT_NAME_TAG (10695) and accountName (10860) are three separate
     * tags. A reader must use the same constant the writer used.
     */
    public static final IntKeyDescriptor ACCOUNT_NAME = new IntKeyDescriptor(10007, "ACCOUNT_NAME", 0);
    public static final IntKeyDescriptor ACCOUNT_NAME_TAG = new IntKeyDescriptor(10695, "ACCOUNT_NAME_TAG", 0);
    public static final IntKeyDescriptor ACCOUNT_OR_ALLOC_ID = new IntKeyDescriptor(10008, "ACCOUNT_OR_ALLOC_ID", 0);
    public static final IntKeyDescriptor ACCOUNT_TAG = new IntKeyDescriptor(10009, "ACCOUNT_TAG", 0);
    public static final IntKeyDescriptor ACCOUNT_TITLE = new IntKeyDescriptor(10010, "ACCOUNT_TITLE", 0);
    public static final IntKeyDescriptor ACCOUNT_TYPE = new IntKeyDescriptor(10011, "ACCOUNT_TYPE", 0);
    public static final IntKeyDescriptor ACCOUNT_TYPE_TAG = new IntKeyDescriptor(10696, "ACCOUNT_TYPE_TAG", 0);
    /**
     * Differs from ACCOUNT_ALIAS_TAG only in its name, but the two are separate tags (10012 and
     * 10694), so a message written with one is not read by the other.
     */
    public static final IntKeyDescriptor accountAlias = new IntKeyDescriptor(10012, "accountAlias", 0);
    public static final IntKeyDescriptor accountId = new IntKeyDescriptor(10013, "accountId", 0);
    public static final IntKeyDescriptor accountTag = new IntKeyDescriptor(10014, "accountTag", 0);
    public static final IntKeyDescriptor ACTION = new IntKeyDescriptor(10015, "ACTION", 0);
    public static final IntKeyDescriptor ACTIVATED = new IntKeyDescriptor(10016, "ACTIVATED", 0);
    /**
     * One of the low-numbered security fields. Its flags are 1|4 = 5, so isTracked and isAsync
     * both return true. Its value is read through PortfolioChild.parseBoolean of the trimmed text.
     */
    public static final BooleanField ACTIVE = new BooleanField(590, "ACTIVE", TRACKED_FLAG | ASYNC_FLAG);
    public static final BooleanField ACTIVE_HOURS = new BooleanField(249, "ACTIVE_HOURS", TRACKED_FLAG | ASYNC_FLAG);
    /**
     * A Double field: the text "0.50" reads as 0.5, and writing 0.5 gives "0.5". NaN or infinite
     * values write nothing, because format returns null for them and append then skips the field.
     */
    public static final AlertFieldType<Double> ADJUSTMENT_FACTOR = new AlertFieldType<>(10738, "ADJUSTMENT_FACTOR", Double.class, 0);
    public static final BooleanField ADVANCED_FLAG_TAG = new BooleanField(10017, "ADVANCED_FLAG_TAG", 0);
    public static final BooleanField ADVANCED_PROMPT = new BooleanField(10018, "ADVANCED_PROMPT", 0);
    public static final IntKeyDescriptor ALERT_CONID_EX = new IntKeyDescriptor(10019, "ALERT_CONID_EX", 0);
    public static final IntKeyDescriptor ALERT_NAME = new IntKeyDescriptor(10020, "ALERT_NAME", 0);
    public static final IntKeyDescriptor ALERT_STATUS = new IntKeyDescriptor(10021, "ALERT_STATUS", 0);
    public static final IntKeyDescriptor ALERT_TEXT = new IntKeyDescriptor(10022, "ALERT_TEXT", 0);
    public static final IntKeyDescriptor ALGO_ATTRIBUTES = new IntKeyDescriptor(10023, "ALGO_ATTRIBUTES", 0);
    public static final IntKeyDescriptor ALGO_CONFIG = new IntKeyDescriptor(10024, "ALGO_CONFIG", 0);
    public static final IntKeyDescriptor ALGO_NAME = new IntKeyDescriptor(10025, "ALGO_NAME", 0);
    public static final IntKeyDescriptor ALGO_PRICE = new IntKeyDescriptor(10026, "ALGO_PRICE", 0);
    public static final IntKeyDescriptor ALGO_STRATEGY = new IntKeyDescriptor(10027, "ALGO_STRATEGY", 0);
    public static final IntKeyDescriptor ALGO_STRATEGY_PARAMS = new IntKeyDescriptor(10028, "ALGO_STRATEGY_PARAMS", 0);
    /**
     * BASE_FLAG only (2): the bit is set in getFlags, while isTracked and isAsync are false.
     */
    public static final IntKeyDescriptor ALIAS = new IntKeyDescriptor(10029, "ALIAS", BASE_FLAG);
    public static final IntKeyDescriptor ALIAS_TAG = new IntKeyDescriptor(10697, "ALIAS_TAG", 0);
    public static final IntKeyDescriptor ALLOCATION = new IntKeyDescriptor(10030, "ALLOCATION", 0);
    public static final IntKeyDescriptor ALLOCATION_ID = new IntKeyDescriptor(10031, "ALLOCATION_ID", 0);
    /**
     * A Character field keeps only the first character of its trimmed text: " AB" reads as 'A'. An
     * empty or blank text reads as null.
     */
    public static final AlertFieldType<Character> ALLOCATION_METHOD = new AlertFieldType<>(10032, "ALLOCATION_METHOD", Character.class, 0);
    public static final AlertFieldType<Character> ALLOCATION_METHOD_ID = new AlertFieldType<>(10033, "ALLOCATION_METHOD_ID", Character.class, 0);
    public static final IntKeyDescriptor ALLOCATION_NAME = new IntKeyDescriptor(10739, "ALLOCATION_NAME", 0);
    public static final IntKeyDescriptor ALLOCATION_PCT_CHANGE = new IntKeyDescriptor(10034, "ALLOCATION_PCT_CHANGE", 0);
    public static final AlertFieldType<Double> ALLOCATION_PERCENTAGE = new AlertFieldType<>(10035, "ALLOCATION_PERCENTAGE", Double.class, 0);
    public static final BooleanField ALLOW_DUPLICATE_OPPOSITE = new BooleanField(10036, "ALLOW_DUPLICATE_OPPOSITE", 0);
    public static final IntKeyDescriptor allowedFeaturesField = new IntKeyDescriptor(10037, "allowedFeaturesField", 0);
    /**
     * A text field. parseText returns the wire text untrimmed, so " X " keeps its spaces; numeric
     * fields, by contrast, are trimmed before parsing.
     */
    public static final IntKeyDescriptor ALTERNATE_CODES = new IntKeyDescriptor(183, "ALTERNATE_CODES", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor ALT_DESCRIPTION = new IntKeyDescriptor(10851, "ALT_DESCRIPTION", 0);
    /**
     * Double field: create(5) with an Integer is written as "5" and read back as 5.0, because
     * create converts through the wire text.
     */
    public static final AlertFieldType<Double> AMOUNT = new AlertFieldType<>(10038, "AMOUNT", Double.class, 0);
    public static final IntKeyDescriptor AMOUNTS = new IntKeyDescriptor(10039, "AMOUNTS", 0);
    public static final IntKeyDescriptor ANNOTATION = new IntKeyDescriptor(10040, "ANNOTATION", 0);
    public static final IntKeyDescriptor ANNOTATIONS = new IntKeyDescriptor(10041, "ANNOTATIONS", 0);
    public static final IntKeyDescriptor ANSWERS = new IntKeyDescriptor(10042, "ANSWERS", 0);
    /**
     * Held as text, so get returns the string. Callers that need a number read it through findLong
     * or getLong, which trim and parse it; getLong gives 0 when the field is absent.
     */
    public static final IntKeyDescriptor APPROX_MULTIPLIER = new IntKeyDescriptor(170, "APPROX_MULTIPLIER", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor ASK_PRICE = new IntKeyDescriptor(10043, "ASK_PRICE", 0);
    /**
     * Market-data numbers in the 660–703 range carry only TRACKED_FLAG, so changes are reported
     * but isAsync is false. Because a constant exists for 703, the static block leaves that tag as
     * declared here, even if MarketDataField also lists it.
     */
    public static final IntKeyDescriptor askExchangeField = new IntKeyDescriptor(703, "askExchangeField", TRACKED_FLAG);
    public static final IntKeyDescriptor askPriceField = new IntKeyDescriptor(699, "askPriceField", TRACKED_FLAG);
    public static final IntKeyDescriptor askSizeField = new IntKeyDescriptor(701, "askSizeField", TRACKED_FLAG);
    public static final IntKeyDescriptor ASSET_CLASS = new IntKeyDescriptor(10044, "ASSET_CLASS", 0);
    public static final IntKeyDescriptor ASX_PRODUCT = new IntKeyDescriptor(477, "ASX_PRODUCT", TRACKED_FLAG | ASYNC_FLAG);
    public static final BooleanField AT_RISK_CAN = new BooleanField(10045, "AT_RISK_CAN", 0);
    public static final IntKeyDescriptor ATTACHED_ORDER_TYPE = new IntKeyDescriptor(10046, "ATTACHED_ORDER_TYPE", 0);
    public static final IntKeyDescriptor AUTH_TOKEN_TAG = new IntKeyDescriptor(10698, "AUTH_TOKEN_TAG", 0);
    public static final BooleanField AUTO_CANCEL = new BooleanField(10047, "AUTO_CANCEL", 0);
    public static final BooleanField AUTO_ROUTED = new BooleanField(10048, "AUTO_ROUTED", 0);
    public static final IntKeyDescriptor AUX_PRICE_TEXT = new IntKeyDescriptor(10740, "AUX_PRICE_TEXT", 0);
    public static final IntKeyDescriptor AVAIL_CHART_PERIODS = new IntKeyDescriptor(10049, "AVAIL_CHART_PERIODS", 0);
    public static final IntKeyDescriptor AVAILABLE_COMBO_TYPES = new IntKeyDescriptor(10852, "AVAILABLE_COMBO_TYPES", 0);
    public static final AlertFieldType<Double> AVAILABLE_AMOUNT = new AlertFieldType<>(10744, "AVAILABLE_AMOUNT", Double.class, 0);
    public static final IntKeyDescriptor AVERAGE_PRICE = new IntKeyDescriptor(10050, "AVERAGE_PRICE", 0);
    /**
     * averagePrice (10051, Double) and AVERAGE_PRICE (10050, text) differ in case, tag and class.
     * The text field returns "12.50" as sent, while this one reads it as 12.5.
     */
    public static final AlertFieldType<Double> averagePrice = new AlertFieldType<>(10051, "averagePrice", Double.class, 0);
    public static final IntKeyDescriptor AVG_PRICE = new IntKeyDescriptor(10052, "AVG_PRICE", 0);
    public static final AlertFieldType<Double> BALANCE = new AlertFieldType<>(10745, "BALANCE", Double.class, 0);
    /**
     * A Long field: "60000" reads as 60000L, while a non-number text such as "1m" is logged and
     * read as null.
     */
    public static final LongFieldDescriptor BAR_LENGTH = new LongFieldDescriptor(10053, "BAR_LENGTH", 0);
    /**
     * An Integer field. A value beyond the int range, such as "3000000000", fails to parse and
     * reads as null after logging, yet getLong on the same field still returns the number, because
     * it parses the text itself.
     */
    public static final AlertFieldType<Integer> BARS = new AlertFieldType<>(10054, "BARS", Integer.class, 0);
    public static final IntKeyDescriptor BASE_CURRENCY = new IntKeyDescriptor(10055, "BASE_CURRENCY", 0);
    public static final IntKeyDescriptor BG_COLOR = new IntKeyDescriptor(10056, "BG_COLOR", 0);
    /**
     * BID_PRICE (10057) is a text field with flags 0, while bidPriceField (698) is tracked; the
     * two are separate tags.
     */
    public static final IntKeyDescriptor BID_PRICE = new IntKeyDescriptor(10057, "BID_PRICE", 0);
    public static final IntKeyDescriptor bidExchangeField = new IntKeyDescriptor(702, "bidExchangeField", TRACKED_FLAG);
    public static final IntKeyDescriptor bidPriceField = new IntKeyDescriptor(698, "bidPriceField", TRACKED_FLAG);
    public static final IntKeyDescriptor bidSizeField = new IntKeyDescriptor(700, "bidSizeField", TRACKED_FLAG);
    public static final IntKeyDescriptor BIT_MASK = new IntKeyDescriptor(10058, "BIT_MASK", 0);
    public static final IntKeyDescriptor bitmaskField = new IntKeyDescriptor(10059, "bitmaskField", 0);
    public static final IntKeyDescriptor BOARD = new IntKeyDescriptor(474, "BOARD", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor BOND_DATA = new IntKeyDescriptor(171, "BOND_DATA", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor BOND_ISSUER = new IntKeyDescriptor(60, "BOND_ISSUER", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor BOND_TYPE = new IntKeyDescriptor(617, "BOND_TYPE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor bookId = new IntKeyDescriptor(10060, "bookId", 0);
    /**
     * Despite the word in its name, this is a text field: get returns the string, and isTrue or
     * getBoolean read it as a boolean.
     */
    public static final IntKeyDescriptor BOOLEAN_FIELD = new IntKeyDescriptor(10061, "BOOLEAN_FIELD", 0);
    public static final IntKeyDescriptor BROKER_NAME = new IntKeyDescriptor(10741, "BROKER_NAME", 0);
    public static final IntKeyDescriptor brokerCode = new IntKeyDescriptor(10062, "brokerCode", 0);
    public static final IntKeyDescriptor CACHED_SYMBOL = new IntKeyDescriptor(10063, "CACHED_SYMBOL", 0);
    /**
     * flags 5: tracked and async. Reading gives null when the tag is absent; only FlagField turns
     * absence into false.
     */
    public static final BooleanField CALLABLE = new BooleanField(424, "CALLABLE", TRACKED_FLAG | ASYNC_FLAG);
    public static final BooleanField CANNOT_CANCEL = new BooleanField(10064, "CANNOT_CANCEL", 0);
    public static final AlertFieldType<Double> CASH_QUANTITY = new AlertFieldType<>(10065, "CASH_QUANTITY", Double.class, 0);
    public static final IntKeyDescriptor CASH_QUANTITY_VALUE = new IntKeyDescriptor(10066, "CASH_QUANTITY_VALUE", 0);
    public static final BooleanField CASH_QUERY = new BooleanField(10067, "CASH_QUERY", 0);
    public static final IntKeyDescriptor CATEGORY = new IntKeyDescriptor(10068, "CATEGORY", BASE_FLAG);
    public static final IntKeyDescriptor CHAIN_KEY_TAG = new IntKeyDescriptor(10069, "CHAIN_KEY_TAG", 0);
    public static final IntKeyDescriptor chainId = new IntKeyDescriptor(10070, "chainId", 0);
    public static final IntKeyDescriptor changeField = new IntKeyDescriptor(10716, "changeField", 0);
    public static final IntKeyDescriptor changePercentField = new IntKeyDescriptor(10717, "changePercentField", 0);
    public static final IntKeyDescriptor CHANNEL = new IntKeyDescriptor(10071, "CHANNEL", 0);
    public static final IntKeyDescriptor CHILDREN_ORDER_IDS = new IntKeyDescriptor(10072, "CHILDREN_ORDER_IDS", 0);
    public static final IntKeyDescriptor CLARIFICATION_DETAILS = new IntKeyDescriptor(10073, "CLARIFICATION_DETAILS", 0);
    public static final IntKeyDescriptor CLARIFICATION_KEY = new IntKeyDescriptor(10074, "CLARIFICATION_KEY", 0);
    public static final IntKeyDescriptor CLIENT_ID = new IntKeyDescriptor(10075, "CLIENT_ID", 0);
    public static final IntKeyDescriptor CLIENT_ORDER_ID = new IntKeyDescriptor(10076, "CLIENT_ORDER_ID", 0);
    public static final IntKeyDescriptor clientId = new IntKeyDescriptor(10077, "clientId", 0);
    /**
     * An Integer is written with String.valueOf, so 42 becomes "42". A Double handed to create,
     * such as 42.0, is formatted to "42" and read back as 42.
     */
    public static final AlertFieldType<Integer> clientNumber = new AlertFieldType<>(10078, "clientNumber", Integer.class, 0);
    public static final IntKeyDescriptor CLOSE_ALLOWED = new IntKeyDescriptor(10729, "CLOSE_ALLOWED", 0);
    public static final IntKeyDescriptor CLOSE_POSITION = new IntKeyDescriptor(10079, "CLOSE_POSITION", 0);
    public static final IntKeyDescriptor closeField = new IntKeyDescriptor(10718, "closeField", 0);
    /**
     * closeTimeField (674) and closeField (10718) are separate tags: only this one is tracked.
     */
    public static final IntKeyDescriptor closeTimeField = new IntKeyDescriptor(674, "closeTimeField", TRACKED_FLAG);
    public static final BooleanField CLOSING = new BooleanField(10080, "CLOSING", 0);
    public static final IntKeyDescriptor CODE = new IntKeyDescriptor(10081, "CODE", 0);
    public static final IntKeyDescriptor COMBO = new IntKeyDescriptor(10082, "COMBO", 0);
    public static final IntKeyDescriptor COMBO_SPEC = new IntKeyDescriptor(10083, "COMBO_SPEC", 0);
    public static final IntKeyDescriptor COMMENT = new IntKeyDescriptor(10084, "COMMENT", ASYNC_FLAG);
    public static final IntKeyDescriptor COMMENTS = new IntKeyDescriptor(10085, "COMMENTS", 0);
    public static final IntKeyDescriptor COMMISSION = new IntKeyDescriptor(10086, "COMMISSION", 0);
    public static final AlertFieldType<Double> commissionAmount = new AlertFieldType<>(10087, "commissionAmount", Double.class, 0);
    public static final IntKeyDescriptor commissionCurrency = new IntKeyDescriptor(10088, "commissionCurrency", 0);
    public static final AlertFieldType<Double> commissionRate = new AlertFieldType<>(10089, "commissionRate", Double.class, 0);
    public static final IntKeyDescriptor COMMODITY_NAME = new IntKeyDescriptor(10090, "COMMODITY_NAME", BASE_FLAG);
    public static final IntKeyDescriptor COMPANY = new IntKeyDescriptor(10091, "COMPANY", 0);
    /**
     * Sets all three flag bits (1|2|4 = 7): tracked, in the base set and async.
     */
    public static final IntKeyDescriptor COMPANY_NAME = new IntKeyDescriptor(17, "COMPANY_NAME", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor CON_ID_EX = new IntKeyDescriptor(10092, "CON_ID_EX", BASE_FLAG);
    public static final LongFieldDescriptor CONDITION_COUNT = new LongFieldDescriptor(10093, "CONDITION_COUNT", 0);
    public static final IntKeyDescriptor CONDITION_SIZE = new IntKeyDescriptor(10094, "CONDITION_SIZE", 0);
    public static final IntKeyDescriptor CONDITION_TIME_ZONE = new IntKeyDescriptor(10095, "CONDITION_TIME_ZONE", 0);
    public static final AlertFieldType<Integer> CONDITION_TYPE = new AlertFieldType<>(10096, "CONDITION_TYPE", Integer.class, 0);
    public static final IntKeyDescriptor conditionField = new IntKeyDescriptor(10097, "conditionField", 0);
    public static final IntKeyDescriptor CONDITIONS_JSON = new IntKeyDescriptor(10098, "CONDITIONS_JSON", 0);
    /**
     * CONID, CONID_EX and CONIDEX (10099–10101) and CON_ID_EX (10092) are four separate tags, all
     * with BASE_FLAG. The static block maps GROUP_START to this one in FIELD_TYPE_OVERRIDES.
     */
    public static final IntKeyDescriptor CONID = new IntKeyDescriptor(10099, "CONID", BASE_FLAG);
    public static final IntKeyDescriptor CONID_EX = new IntKeyDescriptor(10100, "CONID_EX", BASE_FLAG);
    public static final IntKeyDescriptor CONIDEX = new IntKeyDescriptor(10101, "CONIDEX", BASE_FLAG);
    public static final IntKeyDescriptor CONSOLIDATED = new IntKeyDescriptor(10102, "CONSOLIDATED", 0);
    public static final IntKeyDescriptor CONTACT = new IntKeyDescriptor(10103, "CONTACT", 0);
    public static final IntKeyDescriptor CONTRACT = new IntKeyDescriptor(10104, "CONTRACT", 0);
    public static final IntKeyDescriptor CONTRACT_CODE = new IntKeyDescriptor(10105, "CONTRACT_CODE", 0);
    public static final IntKeyDescriptor CONTRACT_DESCRIPTION = new IntKeyDescriptor(10106, "CONTRACT_DESCRIPTION", BASE_FLAG);
    public static final IntKeyDescriptor CONTRACT_DESCRIPTION_1 = new IntKeyDescriptor(10107, "CONTRACT_DESCRIPTION_1", BASE_FLAG);
    public static final IntKeyDescriptor CONTRACT_DESCRIPTION_2 = new IntKeyDescriptor(10108, "CONTRACT_DESCRIPTION_2", BASE_FLAG);
    public static final IntKeyDescriptor CONTRACT_DESCRIPTION_3 = new IntKeyDescriptor(10719, "CONTRACT_DESCRIPTION_3", 0);
    public static final IntKeyDescriptor CONTRACT_DESCRIPTION_4 = new IntKeyDescriptor(10109, "CONTRACT_DESCRIPTION_4", BASE_FLAG);
    public static final IntKeyDescriptor CONTRACT_FLAGS = new IntKeyDescriptor(10110, "CONTRACT_FLAGS", 0);
    public static final IntKeyDescriptor CONTRACT_ID = new IntKeyDescriptor(10111, "CONTRACT_ID", 0);
    public static final IntKeyDescriptor CONTRACT_MONTH = new IntKeyDescriptor(10112, "CONTRACT_MONTH", BASE_FLAG);
    public static final IntKeyDescriptor CONTRACT_SORT_KEY = new IntKeyDescriptor(10113, "CONTRACT_SORT_KEY", 0);
    public static final IntKeyDescriptor CONTRACT_TITLE = new IntKeyDescriptor(10114, "CONTRACT_TITLE", 0);
    /**
     * Integer field with BASE_FLAG: "3" reads as 3, while "3.0" fails and reads as null.
     */
    public static final AlertFieldType<Integer> CONTRACT_TYPE = new AlertFieldType<>(10115, "CONTRACT_TYPE", Integer.class, BASE_FLAG);
    public static final IntKeyDescriptor contractMonth = new IntKeyDescriptor(10116, "contractMonth", 0);
    public static final IntKeyDescriptor CONVERSION_ORDER = new IntKeyDescriptor(10117, "CONVERSION_ORDER", 0);
    public static final BooleanField CONVERTIBLE = new BooleanField(453, "CONVERTIBLE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor COSTS_STATS = new IntKeyDescriptor(10118, "COSTS_STATS", 0);
    /**
     * Integer field. getInt on it is not needed for reading: get already returns an Integer, or
     * null when the field is absent, whereas getInt gives 0 in that case.
     */
    public static final AlertFieldType<Integer> COUNT = new AlertFieldType<>(10119, "COUNT", Integer.class, 0);
    public static final IntKeyDescriptor COUNTRY_CODE = new IntKeyDescriptor(10120, "COUNTRY_CODE", BASE_FLAG);
    public static final IntKeyDescriptor COUPON_FREQUENCY = new IntKeyDescriptor(450, "COUPON_FREQUENCY", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor COUPON_TYPE = new IntKeyDescriptor(448, "COUPON_TYPE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor CQE_JSON_PAYLOAD = new IntKeyDescriptor(10121, "CQE_JSON_PAYLOAD", 0);
    public static final IntKeyDescriptor cqeAdditionalData = new IntKeyDescriptor(10122, "cqeAdditionalData", 0);
    public static final IntKeyDescriptor createdTime = new IntKeyDescriptor(10123, "createdTime", 0);
    public static final IntKeyDescriptor CRYPTO_NOTE = new IntKeyDescriptor(10124, "CRYPTO_NOTE", 0);
    public static final AlertFieldType<Double> CUM_FILL = new AlertFieldType<>(10125, "CUM_FILL", Double.class, 0);
    /**
     * BASE_FLAG | ASYNC_FLAG = 6: isAsync is true but isTracked is false. The lower-case currency
     * (10127) is a separate tag with no flags.
     */
    public static final IntKeyDescriptor CURRENCY = new IntKeyDescriptor(10126, "CURRENCY", BASE_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor currency = new IntKeyDescriptor(10127, "currency", 0);
    public static final IntKeyDescriptor CURRENCY_PAIR = new IntKeyDescriptor(10128, "CURRENCY_PAIR", 0);
    public static final IntKeyDescriptor currencyCode = new IntKeyDescriptor(10129, "currencyCode", 0);
    public static final IntKeyDescriptor currencyTag = new IntKeyDescriptor(10130, "currencyTag", 0);
    public static final IntKeyDescriptor CURRENT_KEY = new IntKeyDescriptor(10131, "CURRENT_KEY", 0);
    public static final IntKeyDescriptor CUSIP = new IntKeyDescriptor(10132, "CUSIP", BASE_FLAG);
    public static final IntKeyDescriptor CUSTOMER = new IntKeyDescriptor(10133, "CUSTOMER", 0);
    public static final IntKeyDescriptor D3 = new IntKeyDescriptor(10134, "D3", 0);
    public static final BooleanField DAILY_PNL = new BooleanField(10135, "DAILY_PNL", 0);
    public static final IntKeyDescriptor DATA = new IntKeyDescriptor(10136, "DATA", 0);
    public static final IntKeyDescriptor DATA_MODE = new IntKeyDescriptor(10137, "DATA_MODE", 0);
    public static final IntKeyDescriptor DATA_TAG = new IntKeyDescriptor(10138, "DATA_TAG", 0);
    public static final IntKeyDescriptor DATE = new IntKeyDescriptor(10139, "DATE", 0);
    public static final BooleanField DEBUG_TAG = new BooleanField(10140, "DEBUG_TAG", 0);
    public static final IntKeyDescriptor DECISION_MAKER = new IntKeyDescriptor(10141, "DECISION_MAKER", 0);
    public static final IntKeyDescriptor DECISION_MAKERS = new IntKeyDescriptor(10142, "DECISION_MAKERS", 0);
    /**
     * DESCRIPTION (480, flags 7) and description (10143, flags 0) differ only by case, and each
     * reads only its own tag.
     */
    public static final IntKeyDescriptor DESCRIPTION = new IntKeyDescriptor(480, "DESCRIPTION", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor description = new IntKeyDescriptor(10143, "description", 0);
    public static final IntKeyDescriptor DESCRIPTION1 = new IntKeyDescriptor(10144, "DESCRIPTION1", BASE_FLAG);
    public static final IntKeyDescriptor DESCRIPTION2 = new IntKeyDescriptor(10145, "DESCRIPTION2", BASE_FLAG);
    public static final IntKeyDescriptor DESCRIPTION4 = new IntKeyDescriptor(10146, "DESCRIPTION4", BASE_FLAG);
    public static final IntKeyDescriptor DESCRIPTION_TEXT = new IntKeyDescriptor(10147, "DESCRIPTION_TEXT", BASE_FLAG);
    public static final IntKeyDescriptor descriptionField = new IntKeyDescriptor(661, "descriptionField", TRACKED_FLAG);
    public static final BooleanField detailed = new BooleanField(10148, "detailed", 0);
    public static final IntKeyDescriptor DETAILS = new IntKeyDescriptor(10149, "DETAILS", 0);
    public static final IntKeyDescriptor DETAILS_TAG = new IntKeyDescriptor(10150, "DETAILS_TAG", 0);
    public static final IntKeyDescriptor detailsB = new IntKeyDescriptor(10151, "detailsB", 0);
    public static final IntKeyDescriptor detailsBs = new IntKeyDescriptor(10152, "detailsBs", 0);
    public static final IntKeyDescriptor detailsK = new IntKeyDescriptor(10153, "detailsK", 0);
    public static final IntKeyDescriptor DEVICE_TAG = new IntKeyDescriptor(10154, "DEVICE_TAG", 0);
    public static final IntKeyDescriptor DIRECTED_EXCHANGE = new IntKeyDescriptor(10155, "DIRECTED_EXCHANGE", 0);
    public static final IntKeyDescriptor DIRECTION = new IntKeyDescriptor(10156, "DIRECTION", 0);
    public static final IntKeyDescriptor DISCONNECT_REASON_TAG = new IntKeyDescriptor(10157, "DISCONNECT_REASON_TAG", 0);
    /**
     * DISPLAY, DISPLAY_MULTIPLE, DISPLAY_PRECISION and DISPLAY_SIZE are Integer fields, while
     * DISPLAY_INFO and DISPLAY_PRICE are text, so get returns different classes within this group.
     */
    public static final AlertFieldType<Integer> DISPLAY = new AlertFieldType<>(10158, "DISPLAY", Integer.class, 0);
    public static final IntKeyDescriptor DISPLAY_INFO = new IntKeyDescriptor(10159, "DISPLAY_INFO", 0);
    public static final AlertFieldType<Integer> DISPLAY_MULTIPLE = new AlertFieldType<>(10160, "DISPLAY_MULTIPLE", Integer.class, 0);
    public static final IntKeyDescriptor DISPLAY_NAME = new IntKeyDescriptor(15, "DISPLAY_NAME", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final AlertFieldType<Integer> DISPLAY_PRECISION = new AlertFieldType<>(10161, "DISPLAY_PRECISION", Integer.class, 0);
    public static final IntKeyDescriptor DISPLAY_PRICE = new IntKeyDescriptor(10162, "DISPLAY_PRICE", 0);
    public static final AlertFieldType<Integer> DISPLAY_SIZE = new AlertFieldType<>(10163, "DISPLAY_SIZE", Integer.class, 0);
    public static final IntKeyDescriptor DISPLAY_SYMBOL = new IntKeyDescriptor(10164, "DISPLAY_SYMBOL", BASE_FLAG);
    public static final BooleanField DISPLAYABLE = new BooleanField(10165, "DISPLAYABLE", 0);
    public static final BooleanField DISPLAYED = new BooleanField(10742, "DISPLAYED", 0);
    public static final IntKeyDescriptor EC_FULL_DESCRIPTION = new IntKeyDescriptor(10166, "EC_FULL_DESCRIPTION", 0);
    public static final IntKeyDescriptor EC_SIDE = new IntKeyDescriptor(10167, "EC_SIDE", 0);
    public static final IntKeyDescriptor ECONOMIC_RULE = new IntKeyDescriptor(166, "ECONOMIC_RULE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor EDITABLE_FIELDS = new IntKeyDescriptor(10168, "EDITABLE_FIELDS", 0);
    public static final BooleanField ENABLED = new BooleanField(10169, "ENABLED", 0);
    public static final IntKeyDescriptor END_TIME = new IntKeyDescriptor(10170, "END_TIME", 0);
    public static final BooleanField EODS = new BooleanField(10171, "EODS", 0);
    public static final IntKeyDescriptor EQUITIES = new IntKeyDescriptor(10172, "EQUITIES", 0);
    public static final IntKeyDescriptor ERROR = new IntKeyDescriptor(10173, "ERROR", 0);
    public static final IntKeyDescriptor ERROR_CODE = new IntKeyDescriptor(10174, "ERROR_CODE", 0);
    public static final BooleanField ERROR_FLAG = new BooleanField(10175, "ERROR_FLAG", 0);
    public static final BooleanField ERROR_MARKER = new BooleanField(10176, "ERROR_MARKER", 0);
    public static final IntKeyDescriptor ERROR_TEXT = new IntKeyDescriptor(10177, "ERROR_TEXT", 0);
    public static final IntKeyDescriptor ERRORS = new IntKeyDescriptor(10178, "ERRORS", 0);
    public static final AlertFieldType<Integer> errorTagField = new AlertFieldType<>(10179, "errorTagField", Integer.class, 0);
    public static final BooleanField EU_COST_REPORT = new BooleanField(10180, "EU_COST_REPORT", 0);
    public static final BooleanField EVENT_CONTRACT = new BooleanField(565, "EVENT_CONTRACT", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor EVENT_NO_SIDE = new IntKeyDescriptor(10730, "EVENT_NO_SIDE", 0);
    public static final IntKeyDescriptor EVENT_TRADING = new IntKeyDescriptor(10731, "EVENT_TRADING", 0);
    public static final IntKeyDescriptor EVENT_YES_SIDE = new IntKeyDescriptor(10732, "EVENT_YES_SIDE", 0);
    /**
     * EXCHANGE (10181, BASE_FLAG) and exchange (10182) differ only by case and are separate tags.
     */
    public static final IntKeyDescriptor EXCHANGE = new IntKeyDescriptor(10181, "EXCHANGE", BASE_FLAG);
    public static final IntKeyDescriptor exchange = new IntKeyDescriptor(10182, "exchange", 0);
    public static final IntKeyDescriptor EXCHANGE_CODE = new IntKeyDescriptor(10183, "EXCHANGE_CODE", 0);
    public static final IntKeyDescriptor EXCHANGE_EQUITY = new IntKeyDescriptor(10184, "EXCHANGE_EQUITY", 0);
    public static final IntKeyDescriptor EXCHANGE_LINE = new IntKeyDescriptor(10185, "EXCHANGE_LINE", 0);
    public static final IntKeyDescriptor EXCHANGE_MARGIN = new IntKeyDescriptor(10186, "EXCHANGE_MARGIN", 0);
    public static final IntKeyDescriptor EXCHANGE_NAME = new IntKeyDescriptor(10187, "EXCHANGE_NAME", BASE_FLAG);
    public static final AlertFieldType<Double> EXCHANGE_RATE = new AlertFieldType<>(10746, "EXCHANGE_RATE", Double.class, 0);
    public static final IntKeyDescriptor EXCHANGE_ROUTE = new IntKeyDescriptor(10188, "EXCHANGE_ROUTE", 0);
    public static final IntKeyDescriptor exchangeField = new IntKeyDescriptor(10189, "exchangeField", 0);
    public static final IntKeyDescriptor executionId = new IntKeyDescriptor(10190, "executionId", 0);
    public static final IntKeyDescriptor executionReference = new IntKeyDescriptor(10191, "executionReference", 0);
    public static final IntKeyDescriptor EXIT_STRATEGY_CHART_DESCRIPTION = new IntKeyDescriptor(10192, "EXIT_STRATEGY_CHART_DESCRIPTION", 0);
    public static final BooleanField EXIT_STRATEGY_TOOL_AVAILABILITY = new BooleanField(10193, "EXIT_STRATEGY_TOOL_AVAILABILITY", 0);
    public static final IntKeyDescriptor expirationId = new IntKeyDescriptor(10194, "expirationId", 0);
    public static final IntKeyDescriptor EXPIRE_TIME = new IntKeyDescriptor(10195, "EXPIRE_TIME", 0);
    public static final BooleanField EXPIRED = new BooleanField(10196, "EXPIRED", 0);
    public static final AlertFieldType<Integer> EXPIRED_TIME_FILTER = new AlertFieldType<>(10197, "EXPIRED_TIME_FILTER", Integer.class, 0);
    /**
     * A text field with BASE_FLAG. Its value is the wire text, not a parsed date.
     */
    public static final IntKeyDescriptor EXPIRY = new IntKeyDescriptor(10198, "EXPIRY", BASE_FLAG);
    public static final AlertFieldType<Integer> EXPIRY_TYPE = new AlertFieldType<>(10199, "EXPIRY_TYPE", Integer.class, 0);
    public static final AlertFieldType<Integer> EXPIRY_TYPE_NEXT = new AlertFieldType<>(10200, "EXPIRY_TYPE_NEXT", Integer.class, 0);
    public static final IntKeyDescriptor EXT_POS_HOLDER = new IntKeyDescriptor(10201, "EXT_POS_HOLDER", 0);
    public static final IntKeyDescriptor EXTRA = new IntKeyDescriptor(10202, "EXTRA", 0);
    public static final IntKeyDescriptor EXTRA_VALUES = new IntKeyDescriptor(10203, "EXTRA_VALUES", 0);
    /**
     * The low numbers 165–171 all carry TRACKED | ASYNC (5).
     */
    public static final IntKeyDescriptor FACE_CURRENCY = new IntKeyDescriptor(167, "FACE_CURRENCY", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor FALLBACK_LIST = new IntKeyDescriptor(10204, "FALLBACK_LIST", 0);
    public static final IntKeyDescriptor FAMILY_NAME = new IntKeyDescriptor(10205, "FAMILY_NAME", BASE_FLAG);
    public static final IntKeyDescriptor FARM_ID_TAG = new IntKeyDescriptor(10699, "FARM_ID_TAG", 0);
    public static final IntKeyDescriptor FEED = new IntKeyDescriptor(591, "FEED", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor FG_COLOR = new IntKeyDescriptor(10206, "FG_COLOR", 0);
    public static final IntKeyDescriptor FILTER = new IntKeyDescriptor(10207, "FILTER", 0);
    public static final BooleanField FILTER_ALGO_CHILDREN = new BooleanField(10208, "FILTER_ALGO_CHILDREN", 0);
    public static final IntKeyDescriptor FILTER_DESCRIPTION = new IntKeyDescriptor(10209, "FILTER_DESCRIPTION", 0);
    public static final IntKeyDescriptor FILTER_LIST = new IntKeyDescriptor(10210, "FILTER_LIST", 0);
    public static final IntKeyDescriptor FILTER_TEXT = new IntKeyDescriptor(10211, "FILTER_TEXT", 0);
    public static final IntKeyDescriptor filtersField = new IntKeyDescriptor(10212, "filtersField", 0);
    public static final AlertFieldType<Integer> FIRST = new AlertFieldType<>(10213, "FIRST", Integer.class, 0);
    public static final IntKeyDescriptor FLAG_B_VALUE = new IntKeyDescriptor(10214, "FLAG_B_VALUE", 0);
    /**
     * FLAG_SET and FLAGS are Long fields: "255" reads as 255L, and a hexadecimal text such as "ff"
     * is logged and read as null.
     */
    public static final LongFieldDescriptor FLAG_SET = new LongFieldDescriptor(10215, "FLAG_SET", 0);
    /**
     * A FlagField: reading gives false, never null, when the tag is absent or its text does not
     * read as true. flaggedField (684) is a separate Boolean field that can return null.
     */
    public static final FlagField FLAGGED = new FlagField(10216, "FLAGGED", 0);
    public static final BooleanField flaggedField = new BooleanField(684, "flaggedField", TRACKED_FLAG);
    public static final LongFieldDescriptor FLAGS = new LongFieldDescriptor(10217, "FLAGS", 0);
    public static final IntKeyDescriptor FONT = new IntKeyDescriptor(10218, "FONT", 0);
    public static final IntKeyDescriptor FOOTNOTE = new IntKeyDescriptor(10219, "FOOTNOTE", 0);
    public static final BooleanField FORMAT = new BooleanField(10220, "FORMAT", 0);
    /**
     * A text field on a low number; the pattern text comes back exactly as sent, spaces included.
     */
    public static final IntKeyDescriptor FORMAT_PATTERN = new IntKeyDescriptor(23, "FORMAT_PATTERN", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor FORMATTED_AUX_PRICE = new IntKeyDescriptor(10221, "FORMATTED_AUX_PRICE", 0);
    public static final IntKeyDescriptor FORMATTED_CUM_FILL = new IntKeyDescriptor(10222, "FORMATTED_CUM_FILL", 0);
    public static final IntKeyDescriptor FORMATTED_LIMIT_PRICE = new IntKeyDescriptor(10223, "FORMATTED_LIMIT_PRICE", 0);
    public static final BooleanField FRACTIONAL = new BooleanField(10224, "FRACTIONAL", 0);
    public static final BooleanField FRACTIONAL_ALLOWED = new BooleanField(10225, "FRACTIONAL_ALLOWED", 0);
    public static final IntKeyDescriptor FULL_COMPANY_NAME = new IntKeyDescriptor(10226, "FULL_COMPANY_NAME", 0);
    public static final IntKeyDescriptor FUND_EXCHANGE = new IntKeyDescriptor(10733, "FUND_EXCHANGE", 0);
    public static final IntKeyDescriptor fundTypeTag = new IntKeyDescriptor(10227, "fundTypeTag", 0);
    public static final IntKeyDescriptor fxRate = new IntKeyDescriptor(10861, "fxRate", 0);
    public static final IntKeyDescriptor FYI_NAME_TAG = new IntKeyDescriptor(10700, "FYI_NAME_TAG", 0);
    public static final IntKeyDescriptor GROUP = new IntKeyDescriptor(10228, "GROUP", 0);
    public static final IntKeyDescriptor GROUP_CODE = new IntKeyDescriptor(10229, "GROUP_CODE", 0);
    public static final IntKeyDescriptor GROUP_DESCRIPTION = new IntKeyDescriptor(10230, "GROUP_DESCRIPTION", 0);
    public static final IntKeyDescriptor GROUP_KEY = new IntKeyDescriptor(10231, "GROUP_KEY", 0);
    public static final IntKeyDescriptor GROUP_LABEL = new IntKeyDescriptor(10232, "GROUP_LABEL", 0);
    public static final IntKeyDescriptor GROUP_NAME = new IntKeyDescriptor(10233, "GROUP_NAME", 0);
    /**
     * The only constant here built with a tag type: getTagType returns GROUP_TYPE (16) for it and
     * 0 for every other constant of this class. The static block also maps it to CONID in
     * FIELD_TYPE_OVERRIDES.
     */
    public static final IntKeyDescriptor GROUP_START = new IntKeyDescriptor(10234, "GROUP_START", 0, GROUP_TYPE);
    public static final BooleanField HALTED = new BooleanField(10235, "HALTED", 0);
    public static final IntKeyDescriptor HALTED_CONTRACT = new IntKeyDescriptor(10236, "HALTED_CONTRACT", 0);
    public static final BooleanField hasExitStrategy = new BooleanField(10870, "hasExitStrategy", 0);
    public static final BooleanField HAS_ATTACHMENTS = new BooleanField(10237, "HAS_ATTACHMENTS", 0);
    public static final BooleanField HAS_CONID = new BooleanField(10238, "HAS_CONID", 0);
    public static final BooleanField HAS_DETAILS = new BooleanField(10239, "HAS_DETAILS", 0);
    public static final BooleanField HAS_MANUAL_ORDER_TIME_UI = new BooleanField(10240, "HAS_MANUAL_ORDER_TIME_UI", 0);
    public static final IntKeyDescriptor HAS_MANUAL_TIME_UI = new IntKeyDescriptor(10241, "HAS_MANUAL_TIME_UI", 0);
    public static final IntKeyDescriptor HASH = new IntKeyDescriptor(10242, "HASH", 0);
    public static final IntKeyDescriptor HEADER = new IntKeyDescriptor(10243, "HEADER", 0);
    public static final IntKeyDescriptor HEADER_NAME = new IntKeyDescriptor(10244, "HEADER_NAME", 0);
    public static final IntKeyDescriptor HEADER_VALUE = new IntKeyDescriptor(10245, "HEADER_VALUE", 0);
    public static final IntKeyDescriptor HEDGE_TYPE = new IntKeyDescriptor(10246, "HEDGE_TYPE", 0);
    public static final IntKeyDescriptor HIDE_STATUS = new IntKeyDescriptor(10247, "HIDE_STATUS", 0);
    public static final IntKeyDescriptor highField = new IntKeyDescriptor(10720, "highField", 0);
    public static final BooleanField HIGHLIGHT = new BooleanField(10248, "HIGHLIGHT", 0);
    public static final IntKeyDescriptor IBBOT_DETAILS = new IntKeyDescriptor(10249, "IBBOT_DETAILS", 0);
    public static final IntKeyDescriptor ibOrderId = new IntKeyDescriptor(10863, "ibOrderId", 0);
    /**
     * Long field, so ids above the int range read correctly; getInt on it keeps only the low 32
     * bits.
     */
    public static final LongFieldDescriptor ID = new LongFieldDescriptor(10250, "ID", 0);
    public static final IntKeyDescriptor idDescriptor = new IntKeyDescriptor(10251, "idDescriptor", 0);
    /**
     * BASE_FLAG only: reported in getFlags, but neither tracked nor async.
     */
    public static final IntKeyDescriptor IDENTIFIER = new IntKeyDescriptor(10252, "IDENTIFIER", BASE_FLAG);
    public static final IntKeyDescriptor IGNORED_FIELD = new IntKeyDescriptor(10253, "IGNORED_FIELD", 0);
    public static final IntKeyDescriptor IMAGE = new IntKeyDescriptor(10254, "IMAGE", 0);
    public static final IntKeyDescriptor IMPACT_EFFECTS = new IntKeyDescriptor(10255, "IMPACT_EFFECTS", 0);
    public static final IntKeyDescriptor IMPACT_FLAGS = new IntKeyDescriptor(10256, "IMPACT_FLAGS", 0);
    public static final BooleanField IMPACT_ELIGIBLE = new BooleanField(10853, "IMPACT_ELIGIBLE", 0);
    public static final AlertFieldType<Integer> INDEX = new AlertFieldType<>(10257, "INDEX", Integer.class, 0);
    public static final IntKeyDescriptor INDUSTRY = new IntKeyDescriptor(10258, "INDUSTRY", 0);
    public static final IntKeyDescriptor INSTRUMENT = new IntKeyDescriptor(10259, "INSTRUMENT", 0);
    public static final IntKeyDescriptor instrumentField = new IntKeyDescriptor(10260, "instrumentField", 0);
    public static final BooleanField IS_EVENT_TRADING = new BooleanField(10261, "IS_EVENT_TRADING", 0);
    public static final BooleanField IS_OUTSIDE_RTH = new BooleanField(10262, "IS_OUTSIDE_RTH", 0);
    public static final BooleanField IS_US_OVERNIGHT_TRADING = new BooleanField(10263, "IS_US_OVERNIGHT_TRADING", 0);
    public static final BooleanField isAllocated = new BooleanField(10264, "isAllocated", 0);
    public static final BooleanField isManual = new BooleanField(10265, "isManual", 0);
    public static final IntKeyDescriptor ISO_CURRENCY = new IntKeyDescriptor(10266, "ISO_CURRENCY", BASE_FLAG);
    public static final BooleanField isPartial = new BooleanField(10267, "isPartial", 0);
    public static final BooleanField isPending = new BooleanField(10268, "isPending", 0);
    public static final BooleanField isReversal = new BooleanField(10269, "isReversal", 0);
    public static final BooleanField isRoundLot = new BooleanField(10270, "isRoundLot", 0);
    public static final BooleanField isSettled = new BooleanField(10271, "isSettled", 0);
    /**
     * ISSUER (16) and ISSUER_NAME (470) both carry flags 5, and ISSUERS (10272) has none; all
     * three are separate tags.
     */
    public static final IntKeyDescriptor ISSUER = new IntKeyDescriptor(16, "ISSUER", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor ISSUER_NAME = new IntKeyDescriptor(470, "ISSUER_NAME", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor ISSUERS = new IntKeyDescriptor(10272, "ISSUERS", 0);
    public static final IntKeyDescriptor ITEM_KEY = new IntKeyDescriptor(10273, "ITEM_KEY", 0);
    public static final AlertFieldType<Integer> ITEM_KIND = new AlertFieldType<>(10274, "ITEM_KIND", Integer.class, 0);
    public static final IntKeyDescriptor ITEM_NAME = new IntKeyDescriptor(10275, "ITEM_NAME", 0);
    public static final IntKeyDescriptor ITEM_VALUE = new IntKeyDescriptor(10276, "ITEM_VALUE", 0);
    public static final IntKeyDescriptor ITEMS = new IntKeyDescriptor(10277, "ITEMS", 0);
    public static final IntKeyDescriptor JSON_DATA = new IntKeyDescriptor(10278, "JSON_DATA", 0);
    public static final IntKeyDescriptor JSON_PARAMS = new IntKeyDescriptor(10279, "JSON_PARAMS", 0);
    public static final IntKeyDescriptor JSON_PAYLOAD = new IntKeyDescriptor(10280, "JSON_PAYLOAD", 0);
    public static final IntKeyDescriptor jsonData = new IntKeyDescriptor(10281, "jsonData", 0);
    public static final IntKeyDescriptor JUMP_KEY = new IntKeyDescriptor(10282, "JUMP_KEY", 0);
    public static final IntKeyDescriptor KC_TEXT = new IntKeyDescriptor(10283, "KC_TEXT", 0);
    public static final IntKeyDescriptor KEY = new IntKeyDescriptor(10284, "KEY", 0);
    public static final AlertFieldType<Integer> KEY_ID = new AlertFieldType<>(10285, "KEY_ID", Integer.class, 0);
    public static final IntKeyDescriptor KIND = new IntKeyDescriptor(10286, "KIND", 0);
    public static final IntKeyDescriptor LABEL = new IntKeyDescriptor(10287, "LABEL", 0);
    public static final IntKeyDescriptor LAST_LOGIN_TAG = new IntKeyDescriptor(10701, "LAST_LOGIN_TAG", 0);
    public static final IntKeyDescriptor LAST_PRICE = new IntKeyDescriptor(10288, "LAST_PRICE", 0);
    public static final IntKeyDescriptor LAST_PRICE_ALT = new IntKeyDescriptor(10289, "LAST_PRICE_ALT", 0);
    public static final LongFieldDescriptor LAST_TIMESTAMP = new LongFieldDescriptor(10290, "LAST_TIMESTAMP", 0);
    public static final IntKeyDescriptor lastExchangeField = new IntKeyDescriptor(10721, "lastExchangeField", 0);
    public static final IntKeyDescriptor lastPrice = new IntKeyDescriptor(10291, "lastPrice", 0);
    public static final IntKeyDescriptor lastPriceField = new IntKeyDescriptor(10722, "lastPriceField", 0);
    public static final IntKeyDescriptor lastSizeField = new IntKeyDescriptor(10723, "lastSizeField", 0);
    public static final IntKeyDescriptor LAYOUT_MODE = new IntKeyDescriptor(10292, "LAYOUT_MODE", 0);
    public static final AlertFieldType<Integer> LEG_COUNT = new AlertFieldType<>(10293, "LEG_COUNT", Integer.class, 0);
    /**
     * A text field with BASE_FLAG. A list of ids arrives as one text, unless the source repeats
     * the tag, in which case getStringAt reads each occurrence.
     */
    public static final IntKeyDescriptor LEG_IDS = new IntKeyDescriptor(10294, "LEG_IDS", BASE_FLAG);
    public static final IntKeyDescriptor LEG_TYPE = new IntKeyDescriptor(10295, "LEG_TYPE", 0);
    public static final IntKeyDescriptor LEGACY_CODE = new IntKeyDescriptor(10296, "LEGACY_CODE", 0);
    public static final IntKeyDescriptor legId = new IntKeyDescriptor(10297, "legId", 0);
    public static final AlertFieldType<Integer> LEVEL = new AlertFieldType<>(10298, "LEVEL", Integer.class, 0);
    public static final AlertFieldType<Integer> LIMIT = new AlertFieldType<>(10299, "LIMIT", Integer.class, 0);
    /**
     * Double field: " 101.25 " is trimmed and read as 101.25, and writing 101.250 gives "101.25".
     */
    public static final AlertFieldType<Double> LIMIT_PRICE = new AlertFieldType<>(10300, "LIMIT_PRICE", Double.class, 0);
    public static final IntKeyDescriptor LIMIT_PRICE_OFFSET = new IntKeyDescriptor(10301, "LIMIT_PRICE_OFFSET", 0);
    public static final IntKeyDescriptor LINE_CAPTION = new IntKeyDescriptor(10302, "LINE_CAPTION", 0);
    public static final IntKeyDescriptor LINE_COLOR = new IntKeyDescriptor(10303, "LINE_COLOR", 0);
    public static final IntKeyDescriptor LINE_NAME = new IntKeyDescriptor(10304, "LINE_NAME", 0);
    public static final IntKeyDescriptor LINE_WIDTH = new IntKeyDescriptor(10305, "LINE_WIDTH", 0);
    public static final IntKeyDescriptor LIQUID_HOURS = new IntKeyDescriptor(10306, "LIQUID_HOURS", 0);
    public static final AlertFieldType<Character> liquidityFlag = new AlertFieldType<>(10307, "liquidityFlag", Character.class, 0);
    public static final AlertFieldType<Integer> LIST_ID = new AlertFieldType<>(10308, "LIST_ID", Integer.class, 0);
    /**
     * Flags 7. LISTING_NAME (10309) has BASE_FLAG only, and listingExchangeTag (10310) has none.
     */
    public static final IntKeyDescriptor LISTING_EXCHANGE = new IntKeyDescriptor(19, "LISTING_EXCHANGE", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor LISTING_NAME = new IntKeyDescriptor(10309, "LISTING_NAME", BASE_FLAG);
    public static final IntKeyDescriptor listingExchangeTag = new IntKeyDescriptor(10310, "listingExchangeTag", 0);
    public static final AlertFieldType<Double> LMT_PRICE_OFFSET = new AlertFieldType<>(10311, "LMT_PRICE_OFFSET", Double.class, 0);
    public static final IntKeyDescriptor LOCAL_NAME = new IntKeyDescriptor(10312, "LOCAL_NAME", 0);
    public static final IntKeyDescriptor LOCAL_ORDER_ID = new IntKeyDescriptor(10313, "LOCAL_ORDER_ID", 0);
    public static final IntKeyDescriptor LOCAL_SYMBOL = new IntKeyDescriptor(10314, "LOCAL_SYMBOL", BASE_FLAG);
    public static final BooleanField LOCKED = new BooleanField(10315, "LOCKED", 0);
    public static final IntKeyDescriptor LOG_UPLOAD_KEY_TAG = new IntKeyDescriptor(10702, "LOG_UPLOAD_KEY_TAG", 0);
    public static final IntKeyDescriptor LOGIC_BIND = new IntKeyDescriptor(10316, "LOGIC_BIND", 0);
    public static final IntKeyDescriptor LOGIN_KEY_TAG = new IntKeyDescriptor(10703, "LOGIN_KEY_TAG", 0);
    public static final IntKeyDescriptor LOT_SIZE = new IntKeyDescriptor(10317, "LOT_SIZE", 0);
    public static final IntKeyDescriptor lowField = new IntKeyDescriptor(10724, "lowField", 0);
    public static final IntKeyDescriptor MAINTENANCES = new IntKeyDescriptor(10318, "MAINTENANCES", 0);
    public static final IntKeyDescriptor MANUAL_ORDER_CANCEL_TIME = new IntKeyDescriptor(10319, "MANUAL_ORDER_CANCEL_TIME", 0);
    public static final LongFieldDescriptor MANUAL_ORDER_TIME = new LongFieldDescriptor(10320, "MANUAL_ORDER_TIME", 0);
    public static final BooleanField MANUAL_TIME_FLAG = new BooleanField(10321, "MANUAL_TIME_FLAG", 0);
    public static final IntKeyDescriptor MARGIN = new IntKeyDescriptor(10322, "MARGIN", 0);
    public static final IntKeyDescriptor MARGIN_CODE = new IntKeyDescriptor(10323, "MARGIN_CODE", 0);
    public static final IntKeyDescriptor MARGINS = new IntKeyDescriptor(10324, "MARGINS", 0);
    public static final AlertFieldType<Character> MARKER_CHAR = new AlertFieldType<>(10743, "MARKER_CHAR", Character.class, 0);
    public static final AlertFieldType<Character> MARKET_CHAR = new AlertFieldType<>(10325, "MARKET_CHAR", Character.class, 0);
    /**
     * MARKET_CODE (51, flags 5) and marketCode (10331, flags 0) differ only by case.
     */
    public static final IntKeyDescriptor MARKET_CODE = new IntKeyDescriptor(51, "MARKET_CODE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor MARKET_DATA = new IntKeyDescriptor(10854, "MARKET_DATA", 0);
    public static final IntKeyDescriptor MARKET_DATA_AVAILABILITY = new IntKeyDescriptor(10326, "MARKET_DATA_AVAILABILITY", 0);
    public static final IntKeyDescriptor MARKET_DATA_TYPE = new IntKeyDescriptor(10327, "MARKET_DATA_TYPE", 0);
    public static final IntKeyDescriptor MARKET_NAME = new IntKeyDescriptor(10328, "MARKET_NAME", BASE_FLAG);
    public static final BooleanField MARKET_OPEN = new BooleanField(589, "MARKET_OPEN", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor MARKET_RULE_IDS = new IntKeyDescriptor(10329, "MARKET_RULE_IDS", 0);
    public static final IntKeyDescriptor MARKET_SEGMENT = new IntKeyDescriptor(468, "MARKET_SEGMENT", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor MARKET_TAG = new IntKeyDescriptor(10704, "MARKET_TAG", 0);
    public static final IntKeyDescriptor MARKET_VALUE = new IntKeyDescriptor(10330, "MARKET_VALUE", 0);
    public static final BooleanField MARKET_VALUE_STALE = new BooleanField(10855, "MARKET_VALUE_STALE", 0);
    public static final IntKeyDescriptor marketCode = new IntKeyDescriptor(10331, "marketCode", 0);
    public static final AlertFieldType<Double> marketValue = new AlertFieldType<>(10332, "marketValue", Double.class, 0);
    public static final IntKeyDescriptor MATCH_FIELD = new IntKeyDescriptor(10333, "MATCH_FIELD", 0);
    public static final IntKeyDescriptor MATCHED = new IntKeyDescriptor(10334, "MATCHED", 0);
    public static final IntKeyDescriptor MATURITY_DATE = new IntKeyDescriptor(478, "MATURITY_DATE", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final AlertFieldType<Integer> MAX_BARS = new AlertFieldType<>(10335, "MAX_BARS", Integer.class, 0);
    public static final AlertFieldType<Integer> MAX_ORDER_SIZE = new AlertFieldType<>(10336, "MAX_ORDER_SIZE", Integer.class, 0);
    public static final AlertFieldType<Integer> MAX_POINTS = new AlertFieldType<>(10337, "MAX_POINTS", Integer.class, 0);
    public static final IntKeyDescriptor MESSAGE = new IntKeyDescriptor(10338, "MESSAGE", 0);
    public static final IntKeyDescriptor MESSAGE_ID = new IntKeyDescriptor(10339, "MESSAGE_ID", 0);
    public static final IntKeyDescriptor MESSAGE_TEXT = new IntKeyDescriptor(10340, "MESSAGE_TEXT", 0);
    public static final IntKeyDescriptor MESSAGE_TYPE = new IntKeyDescriptor(10341, "MESSAGE_TYPE", 0);
    public static final IntKeyDescriptor messageText = new IntKeyDescriptor(10342, "messageText", 0);
    public static final IntKeyDescriptor MFUND_BUY_LEG_CONIDEX = new IntKeyDescriptor(10343, "MFUND_BUY_LEG_CONIDEX", 0);
    public static final IntKeyDescriptor MFUND_BUY_LEG_SYMBOL = new IntKeyDescriptor(10344, "MFUND_BUY_LEG_SYMBOL", 0);
    public static final AlertFieldType<Integer> MIN_QUANTITY = new AlertFieldType<>(53, "MIN_QUANTITY", Integer.class, TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor MIN_TICK = new IntKeyDescriptor(10345, "MIN_TICK", 0);
    public static final AlertFieldType<Integer> MINUTES = new AlertFieldType<>(10346, "MINUTES", Integer.class, 0);
    public static final IntKeyDescriptor mktDataAvailabilityField = new IntKeyDescriptor(10725, "mktDataAvailabilityField", 0);
    public static final IntKeyDescriptor MOBILE_AUTH_TAG = new IntKeyDescriptor(10705, "MOBILE_AUTH_TAG", 0);
    public static final IntKeyDescriptor MOBILE_DESCRIPTION = new IntKeyDescriptor(10347, "MOBILE_DESCRIPTION", 0);
    public static final BooleanField MODIFIABLE = new BooleanField(10348, "MODIFIABLE", 0);
    public static final IntKeyDescriptor MODIFY_CHILDREN = new IntKeyDescriptor(10349, "MODIFY_CHILDREN", 0);
    public static final IntKeyDescriptor MSG_ID = new IntKeyDescriptor(10350, "MSG_ID", 0);
    public static final IntKeyDescriptor msgTypeField = new IntKeyDescriptor(10351, "msgTypeField", 0);
    public static final IntKeyDescriptor MTA_BASE_CURRENCY_VALUE = new IntKeyDescriptor(10352, "MTA_BASE_CURRENCY_VALUE", 0);
    public static final IntKeyDescriptor MTA_DEFAULTS = new IntKeyDescriptor(10353, "MTA_DEFAULTS", 0);
    public static final IntKeyDescriptor MTA_TIMEZONES = new IntKeyDescriptor(10354, "MTA_TIMEZONES", 0);
    /**
     * Text with BASE_FLAG, although APPROX_MULTIPLIER (170) is another text field; neither is
     * parsed as a number unless findLong or getLong is used.
     */
    public static final IntKeyDescriptor MULTIPLIER = new IntKeyDescriptor(10355, "MULTIPLIER", BASE_FLAG);
    public static final IntKeyDescriptor MUNI_COMPLIANCE_STR = new IntKeyDescriptor(10356, "MUNI_COMPLIANCE_STR", 0);
    public static final IntKeyDescriptor NAME = new IntKeyDescriptor(10357, "NAME", 0);
    public static final IntKeyDescriptor NATIVE_SYMBOL = new IntKeyDescriptor(10358, "NATIVE_SYMBOL", BASE_FLAG);
    public static final AlertFieldType<Double> netAmount = new AlertFieldType<>(10359, "netAmount", Double.class, 0);
    public static final IntKeyDescriptor noAskField = new IntKeyDescriptor(668, "noAskField", TRACKED_FLAG);
    public static final IntKeyDescriptor noAskSizeField = new IntKeyDescriptor(669, "noAskSizeField", TRACKED_FLAG);
    public static final IntKeyDescriptor noBidField = new IntKeyDescriptor(666, "noBidField", TRACKED_FLAG);
    public static final IntKeyDescriptor noBidSizeField = new IntKeyDescriptor(667, "noBidSizeField", TRACKED_FLAG);
    public static final IntKeyDescriptor noDeltaField = new IntKeyDescriptor(683, "noDeltaField", TRACKED_FLAG);
    public static final IntKeyDescriptor noInstrumentField = new IntKeyDescriptor(672, "noInstrumentField", TRACKED_FLAG);
    public static final BooleanField nonGuaranteed = new BooleanField(10865, "nonGuaranteed", 0);
    public static final IntKeyDescriptor noProbabilityField = new IntKeyDescriptor(676, "noProbabilityField", TRACKED_FLAG);
    public static final BooleanField NOT_EDITABLE = new BooleanField(10360, "NOT_EDITABLE", 0);
    public static final IntKeyDescriptor NOTE = new IntKeyDescriptor(10361, "NOTE", 0);
    public static final IntKeyDescriptor NOTES = new IntKeyDescriptor(10362, "NOTES", 0);
    public static final IntKeyDescriptor notes = new IntKeyDescriptor(10363, "notes", 0);
    public static final IntKeyDescriptor NOTIFY_DESTINATION = new IntKeyDescriptor(10364, "NOTIFY_DESTINATION", 0);
    public static final IntKeyDescriptor NOTIFY_TYPE = new IntKeyDescriptor(10365, "NOTIFY_TYPE", 0);
    public static final BooleanField NOTIONAL = new BooleanField(10366, "NOTIONAL", 0);
    public static final AlertFieldType<Integer> numberValue = new AlertFieldType<>(10367, "numberValue", Integer.class, 0);
    /**
     * Integer with BASE_FLAG, while CONID (10099) holds the same kind of id as text, so the two
     * read different classes.
     */
    public static final AlertFieldType<Integer> NUMERIC_CONID = new AlertFieldType<>(10368, "NUMERIC_CONID", Integer.class, BASE_FLAG);
    public static final AlertFieldType<Integer> NUMERIC_PRICE_ID = new AlertFieldType<>(10369, "NUMERIC_PRICE_ID", Integer.class, 0);
    public static final IntKeyDescriptor OCA_GROUP_ID = new IntKeyDescriptor(10370, "OCA_GROUP_ID", 0);
    public static final IntKeyDescriptor OCA_GROUP_TYPE = new IntKeyDescriptor(10371, "OCA_GROUP_TYPE", 0);
    public static final AlertFieldType<Integer> OFFSET = new AlertFieldType<>(10372, "OFFSET", Integer.class, 0);
    public static final AlertFieldType<Double> OFFSET_AMOUNT = new AlertFieldType<>(10373, "OFFSET_AMOUNT", Double.class, 0);
    public static final AlertFieldType<Double> OFFSET_PERCENT = new AlertFieldType<>(10374, "OFFSET_PERCENT", Double.class, 0);
    public static final IntKeyDescriptor OI_ORDER_ACTION = new IntKeyDescriptor(10375, "OI_ORDER_ACTION", 0);
    public static final IntKeyDescriptor OLD_CONIDEX = new IntKeyDescriptor(10376, "OLD_CONIDEX", 0);
    public static final BooleanField ONLY_RESTING = new BooleanField(10377, "ONLY_RESTING", 0);
    public static final IntKeyDescriptor openClose = new IntKeyDescriptor(10378, "openClose", 0);
    public static final IntKeyDescriptor OPERATOR = new IntKeyDescriptor(10379, "OPERATOR", 0);
    public static final IntKeyDescriptor OPT_ACCOUNTS = new IntKeyDescriptor(10380, "OPT_ACCOUNTS", 0);
    public static final IntKeyDescriptor OPTION = new IntKeyDescriptor(10381, "OPTION", 0);
    public static final AlertFieldType<Character> OPTION_ACCT = new AlertFieldType<>(10382, "OPTION_ACCT", Character.class, 0);
    public static final IntKeyDescriptor OPTION_CHAIN = new IntKeyDescriptor(10383, "OPTION_CHAIN", 0);
    public static final IntKeyDescriptor OPTION_CHAIN_IDS = new IntKeyDescriptor(10384, "OPTION_CHAIN_IDS", 0);
    public static final IntKeyDescriptor OPTION_TYPE = new IntKeyDescriptor(10385, "OPTION_TYPE", 0);
    public static final IntKeyDescriptor OPTION_VALUES = new IntKeyDescriptor(10386, "OPTION_VALUES", 0);
    public static final IntKeyDescriptor OPTIONAL_VALUES = new IntKeyDescriptor(10387, "OPTIONAL_VALUES", 0);
    public static final IntKeyDescriptor OPTIONS = new IntKeyDescriptor(10388, "OPTIONS", 0);
    public static final IntKeyDescriptor OPTIONS_ALLOWED = new IntKeyDescriptor(10734, "OPTIONS_ALLOWED", 0);
    public static final IntKeyDescriptor orderDescription = new IntKeyDescriptor(10868, "orderDescription", 0);
    /**
     * orderId (10864) and ORDER_ID (10398) are both Long fields under different tags, so a message
     * carrying one does not answer get on the other.
     */
    public static final LongFieldDescriptor orderId = new LongFieldDescriptor(10864, "orderId", 0);
    public static final IntKeyDescriptor ORDER_ACTION = new IntKeyDescriptor(10389, "ORDER_ACTION", 0);
    public static final BooleanField ORDER_ACTIVE = new BooleanField(10390, "ORDER_ACTIVE", 0);
    public static final IntKeyDescriptor ORDER_CURRENCY = new IntKeyDescriptor(10391, "ORDER_CURRENCY", 0);
    public static final IntKeyDescriptor ORDER_DESCRIPTION = new IntKeyDescriptor(10392, "ORDER_DESCRIPTION", 0);
    public static final IntKeyDescriptor ORDER_DESCRIPTION_WITH_CONTRACT = new IntKeyDescriptor(10393, "ORDER_DESCRIPTION_WITH_CONTRACT", 0);
    public static final IntKeyDescriptor ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE = new IntKeyDescriptor(10394, "ORDER_DESCRIPTION_WITH_CONTRACT_AND_EXCHANGE", 0);
    public static final IntKeyDescriptor ORDER_DETAILS_SHORT = new IntKeyDescriptor(10395, "ORDER_DETAILS_SHORT", 0);
    public static final IntKeyDescriptor ORDER_EXTRA_ATTRIBUTES = new IntKeyDescriptor(10396, "ORDER_EXTRA_ATTRIBUTES", 0);
    public static final BooleanField ORDER_FLAG = new BooleanField(10397, "ORDER_FLAG", 0);
    /**
     * Long field: getInt would narrow it, so callers keep it as a long.
     */
    public static final LongFieldDescriptor ORDER_ID = new LongFieldDescriptor(10398, "ORDER_ID", 0);
    public static final IntKeyDescriptor ORDER_ID_TEXT = new IntKeyDescriptor(10399, "ORDER_ID_TEXT", 0);
    public static final IntKeyDescriptor ORDER_IDS = new IntKeyDescriptor(10400, "ORDER_IDS", 0);
    public static final AlertFieldType<Integer> ORDER_INDEX = new AlertFieldType<>(10401, "ORDER_INDEX", Integer.class, 0);
    public static final IntKeyDescriptor ORDER_INFO = new IntKeyDescriptor(10402, "ORDER_INFO", 0);
    public static final IntKeyDescriptor ORDER_JSON_PAYLOAD = new IntKeyDescriptor(10403, "ORDER_JSON_PAYLOAD", 0);
    public static final IntKeyDescriptor ORDER_KEY = new IntKeyDescriptor(10404, "ORDER_KEY", 0);
    public static final IntKeyDescriptor ORDER_ORIGIN = new IntKeyDescriptor(10405, "ORDER_ORIGIN", 0);
    public static final AlertFieldType<Character> ORDER_ORIGINATOR_ID = new AlertFieldType<>(10406, "ORDER_ORIGINATOR_ID", Character.class, 0);
    public static final IntKeyDescriptor ORDER_PRESETS = new IntKeyDescriptor(10407, "ORDER_PRESETS", 0);
    public static final IntKeyDescriptor ORDER_REF = new IntKeyDescriptor(10408, "ORDER_REF", 0);
    public static final IntKeyDescriptor ORDER_REJECT_OPTIONS = new IntKeyDescriptor(10409, "ORDER_REJECT_OPTIONS", 0);
    public static final AlertFieldType<Double> ORDER_SIZE = new AlertFieldType<>(10410, "ORDER_SIZE", Double.class, 0);
    public static final IntKeyDescriptor ORDER_STATUS = new IntKeyDescriptor(10411, "ORDER_STATUS", 0);
    public static final IntKeyDescriptor ORDER_STATUS_DESCRIPTION = new IntKeyDescriptor(10412, "ORDER_STATUS_DESCRIPTION", 0);
    public static final IntKeyDescriptor ORDER_SUBTYPE = new IntKeyDescriptor(10413, "ORDER_SUBTYPE", 0);
    public static final LongFieldDescriptor ORDER_TIME = new LongFieldDescriptor(10414, "ORDER_TIME", 0);
    public static final IntKeyDescriptor ORDER_TYPE = new IntKeyDescriptor(10415, "ORDER_TYPE", 0);
    public static final IntKeyDescriptor ORDER_TYPES = new IntKeyDescriptor(10416, "ORDER_TYPES", 0);
    public static final IntKeyDescriptor orderReference = new IntKeyDescriptor(10417, "orderReference", 0);
    public static final IntKeyDescriptor orderTypeCode = new IntKeyDescriptor(10418, "orderTypeCode", 0);
    public static final IntKeyDescriptor ORIGIN = new IntKeyDescriptor(10419, "ORIGIN", 0);
    public static final LongFieldDescriptor OTHER_ORDER_TIME = new LongFieldDescriptor(10420, "OTHER_ORDER_TIME", 0);
    public static final BooleanField OUTSIDE_RTH = new BooleanField(10421, "OUTSIDE_RTH", 0);
    public static final BooleanField override = new BooleanField(10422, "override", 0);
    public static final IntKeyDescriptor PADDING = new IntKeyDescriptor(10423, "PADDING", 0);
    public static final AlertFieldType<Integer> PAGE_NUMBER = new AlertFieldType<>(10424, "PAGE_NUMBER", Integer.class, 0);
    public static final IntKeyDescriptor PAN_KEY = new IntKeyDescriptor(10425, "PAN_KEY", 0);
    public static final LongFieldDescriptor PAN_VERSION = new LongFieldDescriptor(10426, "PAN_VERSION", 0);
    public static final IntKeyDescriptor PARAMS = new IntKeyDescriptor(10427, "PARAMS", 0);
    public static final IntKeyDescriptor PARENT_ID = new IntKeyDescriptor(10428, "PARENT_ID", 0);
    public static final IntKeyDescriptor PARENT_ORDER_ID = new IntKeyDescriptor(10429, "PARENT_ORDER_ID", 0);
    public static final IntKeyDescriptor PARTITION_TAG = new IntKeyDescriptor(10430, "PARTITION_TAG", 0);
    public static final IntKeyDescriptor PASSWORD_TAG = new IntKeyDescriptor(10706, "PASSWORD_TAG", 0);
    public static final IntKeyDescriptor PAYLOAD = new IntKeyDescriptor(10431, "PAYLOAD", 0);
    public static final IntKeyDescriptor PAYLOAD_TAG = new IntKeyDescriptor(10432, "PAYLOAD_TAG", 0);
    public static final BooleanField pendingFund = new BooleanField(10866, "pendingFund", 0);
    public static final IntKeyDescriptor PENDING_TAG = new IntKeyDescriptor(10707, "PENDING_TAG", 0);
    public static final IntKeyDescriptor PERIOD = new IntKeyDescriptor(10433, "PERIOD", 0);
    public static final IntKeyDescriptor PERIOD_DESCRIPTOR = new IntKeyDescriptor(10434, "PERIOD_DESCRIPTOR", 0);
    public static final BooleanField PERPETUAL = new BooleanField(451, "PERPETUAL", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor PING_INTERVAL_TAG = new IntKeyDescriptor(10708, "PING_INTERVAL_TAG", 0);
    public static final BooleanField PINNED = new BooleanField(10435, "PINNED", 0);
    public static final IntKeyDescriptor PLAY_AUDIO = new IntKeyDescriptor(10436, "PLAY_AUDIO", 0);
    public static final IntKeyDescriptor PNL_COMPUTATION = new IntKeyDescriptor(10437, "PNL_COMPUTATION", 0);
    public static final IntKeyDescriptor PORTFOLIO = new IntKeyDescriptor(10438, "PORTFOLIO", 0);
    public static final IntKeyDescriptor PORTFOLIO_NAME = new IntKeyDescriptor(10439, "PORTFOLIO_NAME", 0);
    public static final IntKeyDescriptor portfolioId = new IntKeyDescriptor(10440, "portfolioId", 0);
    public static final IntKeyDescriptor POSITION = new IntKeyDescriptor(10441, "POSITION", 0);
    public static final IntKeyDescriptor POSITION_ID = new IntKeyDescriptor(10442, "POSITION_ID", 0);
    public static final IntKeyDescriptor POSITION_INDEX = new IntKeyDescriptor(10443, "POSITION_INDEX", 0);
    public static final IntKeyDescriptor POSITION_PROTECT = new IntKeyDescriptor(10444, "POSITION_PROTECT", 0);
    public static final IntKeyDescriptor POSITION_PROTECT_CONID_EX = new IntKeyDescriptor(10445, "POSITION_PROTECT_CONID_EX", 0);
    public static final IntKeyDescriptor POSITION_PROTECT_CONIDEX = new IntKeyDescriptor(10446, "POSITION_PROTECT_CONIDEX", 0);
    public static final IntKeyDescriptor POSITION_TAG = new IntKeyDescriptor(10447, "POSITION_TAG", 0);
    public static final IntKeyDescriptor positionField = new IntKeyDescriptor(10726, "positionField", 0);
    public static final IntKeyDescriptor POSITIONS = new IntKeyDescriptor(10448, "POSITIONS", 0);
    /**
     * Text field: its digits are returned as text. getInt reads them as a number, and gives 0 when
     * the field is missing.
     */
    public static final IntKeyDescriptor PRECISION = new IntKeyDescriptor(46, "PRECISION", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor preferDelayedTag = new IntKeyDescriptor(10449, "preferDelayedTag", 0);
    public static final IntKeyDescriptor PREFERRED_NAME = new IntKeyDescriptor(10450, "PREFERRED_NAME", BASE_FLAG);
    public static final IntKeyDescriptor PRESET = new IntKeyDescriptor(10451, "PRESET", 0);
    public static final IntKeyDescriptor PREVIEW_DATA = new IntKeyDescriptor(10452, "PREVIEW_DATA", 0);
    public static final IntKeyDescriptor PRICE = new IntKeyDescriptor(10453, "PRICE", 0);
    /**
     * Integer field: "2" reads as 2, while " " reads as null without any log entry.
     */
    public static final AlertFieldType<Integer> PRICE_DECIMALS = new AlertFieldType<>(10454, "PRICE_DECIMALS", Integer.class, 0);
    public static final AlertFieldType<Integer> PRICE_DISPLAY_RULE = new AlertFieldType<>(10455, "PRICE_DISPLAY_RULE", Integer.class, 0);
    public static final IntKeyDescriptor PRICE_DISPLAY_VALUE = new IntKeyDescriptor(10456, "PRICE_DISPLAY_VALUE", 0);
    public static final IntKeyDescriptor PRICE_FORMAT_KEY = new IntKeyDescriptor(10457, "PRICE_FORMAT_KEY", 0);
    public static final IntKeyDescriptor PRICE_FORMAT_OVERRIDE = new IntKeyDescriptor(10458, "PRICE_FORMAT_OVERRIDE", 0);
    public static final IntKeyDescriptor PRICE_INCREMENTS = new IntKeyDescriptor(10459, "PRICE_INCREMENTS", 0);
    public static final AlertFieldType<Integer> PRICE_PARSING_RULE = new AlertFieldType<>(10460, "PRICE_PARSING_RULE", Integer.class, 0);
    public static final IntKeyDescriptor PRICE_RENDERING_HINT = new IntKeyDescriptor(10461, "PRICE_RENDERING_HINT", 0);
    public static final IntKeyDescriptor PRICE_THRESHOLDS = new IntKeyDescriptor(10462, "PRICE_THRESHOLDS", 0);
    /**
     * The second FlagField: get never returns null, so callers can unbox it directly. getBoolean,
     * which FlagField does not override, still returns parseBoolean of the text.
     */
    public static final FlagField PRICE_TICK_ROUNDED = new FlagField(10463, "PRICE_TICK_ROUNDED", 0);
    /**
     * Double field. Writing a Float such as 0.1f widens it first and writes "0.10000000149011612".
     */
    public static final AlertFieldType<Double> PRICE_VALUE = new AlertFieldType<>(10464, "PRICE_VALUE", Double.class, 0);
    public static final IntKeyDescriptor priceField = new IntKeyDescriptor(10465, "priceField", 0);
    public static final IntKeyDescriptor priceTypeField = new IntKeyDescriptor(10466, "priceTypeField", 0);
    public static final BooleanField PRIMARY = new BooleanField(10467, "PRIMARY", 0);
    public static final IntKeyDescriptor PRIMARY_CODE = new IntKeyDescriptor(10468, "PRIMARY_CODE", 0);
    public static final IntKeyDescriptor PRIMARY_CONTRACT = new IntKeyDescriptor(10469, "PRIMARY_CONTRACT", 0);
    public static final IntKeyDescriptor PRIMARY_EXCHANGE = new IntKeyDescriptor(10470, "PRIMARY_EXCHANGE", BASE_FLAG);
    public static final IntKeyDescriptor PRIMARY_LIST = new IntKeyDescriptor(10471, "PRIMARY_LIST", 0);
    public static final BooleanField PRIMARY_LISTING = new BooleanField(10472, "PRIMARY_LISTING", 0);
    public static final IntKeyDescriptor PRIMARY_TEXT = new IntKeyDescriptor(10473, "PRIMARY_TEXT", 0);
    public static final IntKeyDescriptor PRIMARY_VALUE = new IntKeyDescriptor(10474, "PRIMARY_VALUE", 0);
    public static final IntKeyDescriptor PRIMARY_VALUES = new IntKeyDescriptor(10475, "PRIMARY_VALUES", 0);
    public static final IntKeyDescriptor primaryName = new IntKeyDescriptor(10476, "primaryName", 0);
    public static final AlertFieldType<Integer> PRIORITY = new AlertFieldType<>(10477, "PRIORITY", Integer.class, 0);
    public static final BooleanField PROCESSING_FLAG = new BooleanField(10478, "PROCESSING_FLAG", 0);
    public static final IntKeyDescriptor PRODUCT_GROUP = new IntKeyDescriptor(168, "PRODUCT_GROUP", TRACKED_FLAG | ASYNC_FLAG);
    public static final AlertFieldType<Integer> PROMPT_TYPE = new AlertFieldType<>(10479, "PROMPT_TYPE", Integer.class, 0);
    public static final IntKeyDescriptor PROTECTIVE_COLLAR_ALLOWED = new IntKeyDescriptor(10735, "PROTECTIVE_COLLAR_ALLOWED", 0);
    public static final BooleanField PUTABLE = new BooleanField(426, "PUTABLE", TRACKED_FLAG | ASYNC_FLAG);
    /**
     * QUANTITY reads as Long, so "1.5" fails and reads as null, while quantity (10481) reads the
     * same text as 1.5. Using the wrong one of the pair loses fractional sizes.
     */
    public static final LongFieldDescriptor QUANTITY = new LongFieldDescriptor(10480, "QUANTITY", 0);
    public static final AlertFieldType<Double> quantity = new AlertFieldType<>(10481, "quantity", Double.class, 0);
    public static final BooleanField QUANTITY_ADJUSTABLE = new BooleanField(10482, "QUANTITY_ADJUSTABLE", 0);
    public static final IntKeyDescriptor QUANTITY_FIELD = new IntKeyDescriptor(10483, "QUANTITY_FIELD", 0);
    public static final AlertFieldType<Integer> quantityTag = new AlertFieldType<>(10484, "quantityTag", Integer.class, 0);
    public static final IntKeyDescriptor QUERY_CURRENCY = new IntKeyDescriptor(10485, "QUERY_CURRENCY", 0);
    public static final IntKeyDescriptor QUERY_FILTER = new IntKeyDescriptor(10486, "QUERY_FILTER", 0);
    public static final IntKeyDescriptor QUERY_FLAGS = new IntKeyDescriptor(10487, "QUERY_FLAGS", 0);
    public static final IntKeyDescriptor QUERY_TEXT = new IntKeyDescriptor(10488, "QUERY_TEXT", 0);
    public static final IntKeyDescriptor QUOTE_CURRENCY = new IntKeyDescriptor(10747, "QUOTE_CURRENCY", 0);
    public static final AlertFieldType<Integer> RANK = new AlertFieldType<>(10489, "RANK", Integer.class, 0);
    public static final IntKeyDescriptor RATING = new IntKeyDescriptor(471, "RATING", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor RAW_CODE = new IntKeyDescriptor(10490, "RAW_CODE", 0);
    public static final IntKeyDescriptor RAW_PRODUCT_CODE = new IntKeyDescriptor(165, "RAW_PRODUCT_CODE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor RAW_VALUES = new IntKeyDescriptor(10491, "RAW_VALUES", 0);
    public static final IntKeyDescriptor READ_ONLY_TAG = new IntKeyDescriptor(10709, "READ_ONLY_TAG", 0);
    /**
     * Long field: values up to Long.MAX_VALUE read; larger texts are logged and read as null.
     */
    public static final LongFieldDescriptor RECORD_ID = new LongFieldDescriptor(10492, "RECORD_ID", 0);
    public static final BooleanField RECURRING = new BooleanField(10493, "RECURRING", 0);
    public static final IntKeyDescriptor REF_PRICE = new IntKeyDescriptor(10494, "REF_PRICE", 0);
    public static final IntKeyDescriptor REFERENCE = new IntKeyDescriptor(10495, "REFERENCE", 0);
    public static final IntKeyDescriptor REFERENCE_CODE = new IntKeyDescriptor(10496, "REFERENCE_CODE", 0);
    public static final IntKeyDescriptor REGION_TAG = new IntKeyDescriptor(10497, "REGION_TAG", 0);
    public static final IntKeyDescriptor rejection = new IntKeyDescriptor(10498, "rejection", 0);
    public static final IntKeyDescriptor RELATED_ORDER_ID = new IntKeyDescriptor(10499, "RELATED_ORDER_ID", 0);
    public static final IntKeyDescriptor REPEATABLE = new IntKeyDescriptor(10500, "REPEATABLE", 0);
    public static final IntKeyDescriptor repeatedField = new IntKeyDescriptor(10501, "repeatedField", 0);
    public static final IntKeyDescriptor REQUEST_ID = new IntKeyDescriptor(10502, "REQUEST_ID", 0);
    /**
     * SUB_TYPE_TAG (90) and REQUEST_ID_TAG (91) are tracked, while SUB_TYPE (10600) and REQUEST_ID
     * (10502) are separate untracked tags.
     */
    public static final IntKeyDescriptor REQUEST_ID_TAG = new IntKeyDescriptor(91, "REQUEST_ID_TAG", TRACKED_FLAG);
    public static final IntKeyDescriptor REQUEST_KEY_TAG = new IntKeyDescriptor(10503, "REQUEST_KEY_TAG", 0);
    public static final IntKeyDescriptor REQUEST_MODE = new IntKeyDescriptor(10504, "REQUEST_MODE", 0);
    public static final IntKeyDescriptor REQUEST_SETTINGS = new IntKeyDescriptor(10505, "REQUEST_SETTINGS", 0);
    public static final IntKeyDescriptor REQUEST_TYPE = new IntKeyDescriptor(10506, "REQUEST_TYPE", 0);
    public static final IntKeyDescriptor requestExchange = new IntKeyDescriptor(10507, "requestExchange", 0);
    public static final IntKeyDescriptor requestSettingsField = new IntKeyDescriptor(10508, "requestSettingsField", 0);
    public static final IntKeyDescriptor requestTradingClass = new IntKeyDescriptor(10509, "requestTradingClass", 0);
    public static final IntKeyDescriptor requestType = new IntKeyDescriptor(10510, "requestType", 0);
    public static final AlertFieldType<Integer> REQUIRED_MULTIPLE = new AlertFieldType<>(10511, "REQUIRED_MULTIPLE", Integer.class, 0);
    public static final IntKeyDescriptor resolutionSourceField = new IntKeyDescriptor(673, "resolutionSourceField", TRACKED_FLAG);
    public static final BooleanField resolvedField = new BooleanField(677, "resolvedField", TRACKED_FLAG);
    public static final IntKeyDescriptor RESTRICTION_REASONS = new IntKeyDescriptor(10727, "RESTRICTION_REASONS", 0);
    public static final IntKeyDescriptor RETRY_DELAY_TAG = new IntKeyDescriptor(10710, "RETRY_DELAY_TAG", 0);
    public static final IntKeyDescriptor RIGHT = new IntKeyDescriptor(10512, "RIGHT", BASE_FLAG);
    public static final IntKeyDescriptor ROOT_SYMBOL = new IntKeyDescriptor(10513, "ROOT_SYMBOL", BASE_FLAG);
    public static final IntKeyDescriptor ROUTE = new IntKeyDescriptor(10514, "ROUTE", 0);
    public static final IntKeyDescriptor routeCode = new IntKeyDescriptor(10515, "routeCode", 0);
    public static final IntKeyDescriptor ROUTING = new IntKeyDescriptor(10516, "ROUTING", 0);
    public static final IntKeyDescriptor ROW_ID = new IntKeyDescriptor(10517, "ROW_ID", 0);
    public static final AlertFieldType<Integer> ROW_INDEX = new AlertFieldType<>(10518, "ROW_INDEX", Integer.class, 0);
    public static final IntKeyDescriptor RULE_NAME = new IntKeyDescriptor(466, "RULE_NAME", TRACKED_FLAG | ASYNC_FLAG);
    public static final BooleanField SAVED = new BooleanField(10519, "SAVED", 0);
    public static final IntKeyDescriptor SCAN_TYPE = new IntKeyDescriptor(10520, "SCAN_TYPE", 0);
    public static final BooleanField SCANNER_CONTENT = new BooleanField(10521, "SCANNER_CONTENT", 0);
    public static final IntKeyDescriptor SEARCH_KEY = new IntKeyDescriptor(10522, "SEARCH_KEY", 0);
    public static final IntKeyDescriptor SEC_ID_TYPE = new IntKeyDescriptor(10523, "SEC_ID_TYPE", BASE_FLAG);
    public static final IntKeyDescriptor SEC_TYPE = new IntKeyDescriptor(10524, "SEC_TYPE", BASE_FLAG);
    public static final IntKeyDescriptor SEC_TYPE_ENTRY = new IntKeyDescriptor(10525, "SEC_TYPE_ENTRY", 0);
    public static final IntKeyDescriptor SEC_TYPES = new IntKeyDescriptor(10526, "SEC_TYPES", 0);
    public static final AlertFieldType<Integer> SECOND = new AlertFieldType<>(10527, "SECOND", Integer.class, 0);
    public static final IntKeyDescriptor SECONDARY = new IntKeyDescriptor(10528, "SECONDARY", 0);
    public static final IntKeyDescriptor SECONDARY_CONTRACT = new IntKeyDescriptor(10529, "SECONDARY_CONTRACT", 0);
    public static final IntKeyDescriptor SECONDARY_DESCRIPTION = new IntKeyDescriptor(10530, "SECONDARY_DESCRIPTION", BASE_FLAG);
    public static final LongFieldDescriptor SECONDARY_ID = new LongFieldDescriptor(10531, "SECONDARY_ID", 0);
    public static final IntKeyDescriptor SECONDARY_IMPACT_EFFECTS = new IntKeyDescriptor(10532, "SECONDARY_IMPACT_EFFECTS", 0);
    public static final IntKeyDescriptor SECONDARY_IMPACT_FLAGS = new IntKeyDescriptor(10533, "SECONDARY_IMPACT_FLAGS", 0);
    public static final IntKeyDescriptor SECONDARY_LIST = new IntKeyDescriptor(10534, "SECONDARY_LIST", 0);
    public static final IntKeyDescriptor SECONDARY_LOGIN_TAG = new IntKeyDescriptor(10711, "SECONDARY_LOGIN_TAG", 0);
    public static final IntKeyDescriptor SECONDARY_NAME = new IntKeyDescriptor(10535, "SECONDARY_NAME", BASE_FLAG);
    public static final IntKeyDescriptor SECONDARY_TEXT = new IntKeyDescriptor(10536, "SECONDARY_TEXT", 0);
    public static final IntKeyDescriptor SECONDARY_VALUE = new IntKeyDescriptor(10537, "SECONDARY_VALUE", 0);
    public static final IntKeyDescriptor SECONDARY_VALUES = new IntKeyDescriptor(10538, "SECONDARY_VALUES", 0);
    public static final IntKeyDescriptor secondaryCode = new IntKeyDescriptor(10539, "secondaryCode", 0);
    public static final IntKeyDescriptor secondaryId = new IntKeyDescriptor(10540, "secondaryId", 0);
    public static final IntKeyDescriptor SECTOR_NAME = new IntKeyDescriptor(10541, "SECTOR_NAME", BASE_FLAG);
    public static final IntKeyDescriptor SECURITY_CATEGORY = new IntKeyDescriptor(10542, "SECURITY_CATEGORY", BASE_FLAG);
    public static final IntKeyDescriptor SECURITY_KEY = new IntKeyDescriptor(10543, "SECURITY_KEY", 0);
    public static final IntKeyDescriptor SECURITY_NAME = new IntKeyDescriptor(10544, "SECURITY_NAME", BASE_FLAG);
    public static final IntKeyDescriptor SECURITY_TYPE = new IntKeyDescriptor(10545, "SECURITY_TYPE", 0);
    public static final BooleanField SELECTED = new BooleanField(10546, "SELECTED", 0);
    public static final IntKeyDescriptor SEND_MESSAGE = new IntKeyDescriptor(10547, "SEND_MESSAGE", 0);
    public static final IntKeyDescriptor SEND_MESSAGE_ALT = new IntKeyDescriptor(10548, "SEND_MESSAGE_ALT", 0);
    public static final LongFieldDescriptor SEQUENCE = new LongFieldDescriptor(10549, "SEQUENCE", 0);
    public static final IntKeyDescriptor sequenceField = new IntKeyDescriptor(10550, "sequenceField", 0);
    public static final LongFieldDescriptor sequenceNumber = new LongFieldDescriptor(10551, "sequenceNumber", 0);
    public static final IntKeyDescriptor SERVER_TAG = new IntKeyDescriptor(10552, "SERVER_TAG", 0);
    public static final IntKeyDescriptor serverIdField = new IntKeyDescriptor(10553, "serverIdField", 0);
    public static final IntKeyDescriptor SERVICE_ID = new IntKeyDescriptor(10554, "SERVICE_ID", 0);
    public static final IntKeyDescriptor SERVICE_TAG = new IntKeyDescriptor(10712, "SERVICE_TAG", 0);
    public static final IntKeyDescriptor SESSION_TEXT = new IntKeyDescriptor(10555, "SESSION_TEXT", 0);
    public static final IntKeyDescriptor SESSION_TOKEN_TAG = new IntKeyDescriptor(10556, "SESSION_TOKEN_TAG", 0);
    public static final BooleanField SETTLEABLE = new BooleanField(184, "SETTLEABLE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor SETTLEMENT_CURRENCY = new IntKeyDescriptor(10557, "SETTLEMENT_CURRENCY", 0);
    public static final IntKeyDescriptor SETTLEMENT_DATE = new IntKeyDescriptor(10558, "SETTLEMENT_DATE", 0);
    public static final IntKeyDescriptor SETTLEMENT_METHOD = new IntKeyDescriptor(169, "SETTLEMENT_METHOD", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor SEVERITY = new IntKeyDescriptor(10559, "SEVERITY", 0);
    public static final IntKeyDescriptor SHADOW = new IntKeyDescriptor(10560, "SHADOW", 0);
    public static final BooleanField SHORTABLE = new BooleanField(10561, "SHORTABLE", 0);
    public static final IntKeyDescriptor SHOW_CARDS = new IntKeyDescriptor(10562, "SHOW_CARDS", 0);
    public static final IntKeyDescriptor SHOW_POPUP = new IntKeyDescriptor(10563, "SHOW_POPUP", 0);
    public static final BooleanField SHOW_PRICES = new BooleanField(10564, "SHOW_PRICES", 0);
    public static final IntKeyDescriptor SHOW_STATUS = new IntKeyDescriptor(10565, "SHOW_STATUS", 0);
    /**
     * Character field: "Buy" reads as 'B', and writing 'S' gives "S".
     */
    public static final AlertFieldType<Character> SIDE = new AlertFieldType<>(10566, "SIDE", Character.class, 0);
    public static final IntKeyDescriptor SIDE_OVERRIDE = new IntKeyDescriptor(10567, "SIDE_OVERRIDE", 0);
    public static final BooleanField sideField = new BooleanField(670, "sideField", TRACKED_FLAG);
    /**
     * Double field: "100" reads as 100.0, and writing 100.0 gives "100", because trailing zeros
     * are stripped.
     */
    public static final AlertFieldType<Double> SIZE = new AlertFieldType<>(10568, "SIZE", Double.class, 0);
    public static final IntKeyDescriptor SIZE_AND_FILLS = new IntKeyDescriptor(10569, "SIZE_AND_FILLS", 0);
    public static final AlertFieldType<Integer> SIZE_DECIMALS = new AlertFieldType<>(10570, "SIZE_DECIMALS", Integer.class, 0);
    public static final IntKeyDescriptor SIZE_FORMAT_KEY = new IntKeyDescriptor(10571, "SIZE_FORMAT_KEY", 0);
    public static final AlertFieldType<Integer> SIZE_INCREMENT = new AlertFieldType<>(10572, "SIZE_INCREMENT", Integer.class, 0);
    public static final BooleanField snapshotTag = new BooleanField(10573, "snapshotTag", 0);
    public static final IntKeyDescriptor SOCKETS = new IntKeyDescriptor(10574, "SOCKETS", 0);
    public static final BooleanField SORT_ABSOLUTE = new BooleanField(10575, "SORT_ABSOLUTE", 0);
    public static final IntKeyDescriptor SORT_BY = new IntKeyDescriptor(10576, "SORT_BY", 0);
    public static final AlertFieldType<Integer> SORT_INDEX = new AlertFieldType<>(10577, "SORT_INDEX", Integer.class, 0);
    public static final BooleanField SORT_REVERSE = new BooleanField(10578, "SORT_REVERSE", 0);
    public static final IntKeyDescriptor SOURCE = new IntKeyDescriptor(10579, "SOURCE", 0);
    public static final IntKeyDescriptor SOURCE_ACCOUNT = new IntKeyDescriptor(10580, "SOURCE_ACCOUNT", 0);
    public static final IntKeyDescriptor SOURCE_ID = new IntKeyDescriptor(467, "SOURCE_ID", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor SOURCE_ROUTE = new IntKeyDescriptor(10581, "SOURCE_ROUTE", 0);
    public static final IntKeyDescriptor SOURCE_TAG = new IntKeyDescriptor(10582, "SOURCE_TAG", 0);
    public static final IntKeyDescriptor sourceSystemCode = new IntKeyDescriptor(10583, "sourceSystemCode", 0);
    public static final BooleanField SPARKLINE_FLAG = new BooleanField(10584, "SPARKLINE_FLAG", 0);
    public static final IntKeyDescriptor SPLIT_VALUES = new IntKeyDescriptor(10585, "SPLIT_VALUES", 0);
    public static final IntKeyDescriptor START_TIME = new IntKeyDescriptor(10586, "START_TIME", 0);
    public static final IntKeyDescriptor STATUS = new IntKeyDescriptor(10587, "STATUS", 0);
    public static final AlertFieldType<Integer> STATUS_CODE = new AlertFieldType<>(10588, "STATUS_CODE", Integer.class, 0);
    public static final IntKeyDescriptor STATUS_TAG = new IntKeyDescriptor(10589, "STATUS_TAG", 0);
    public static final IntKeyDescriptor STATUS_TEXT = new IntKeyDescriptor(10590, "STATUS_TEXT", 0);
    public static final IntKeyDescriptor statusCode = new IntKeyDescriptor(10591, "statusCode", 0);
    public static final IntKeyDescriptor STOP_PRICE = new IntKeyDescriptor(10592, "STOP_PRICE", 0);
    public static final IntKeyDescriptor STRATEGY = new IntKeyDescriptor(10593, "STRATEGY", 0);
    public static final IntKeyDescriptor STRIKE = new IntKeyDescriptor(10594, "STRIKE", BASE_FLAG);
    public static final IntKeyDescriptor STUDIES = new IntKeyDescriptor(10595, "STUDIES", 0);
    public static final IntKeyDescriptor STUDY_CONFIG = new IntKeyDescriptor(10596, "STUDY_CONFIG", 0);
    public static final IntKeyDescriptor STUDY_ERROR = new IntKeyDescriptor(10597, "STUDY_ERROR", 0);
    public static final IntKeyDescriptor STUDY_NAME = new IntKeyDescriptor(10598, "STUDY_NAME", 0);
    public static final IntKeyDescriptor submitter = new IntKeyDescriptor(10874, "submitter", 0);
    public static final IntKeyDescriptor SUB_CATEGORY = new IntKeyDescriptor(10599, "SUB_CATEGORY", 0);
    public static final IntKeyDescriptor SUB_TYPE = new IntKeyDescriptor(10600, "SUB_TYPE", 0);
    public static final IntKeyDescriptor SUB_TYPE_TAG = new IntKeyDescriptor(90, "SUB_TYPE_TAG", TRACKED_FLAG);
    public static final AlertFieldType<Integer> SUBSCRIPTION_ID_TAG = new AlertFieldType<>(10601, "SUBSCRIPTION_ID_TAG", Integer.class, 0);
    public static final IntKeyDescriptor SUBSCRIPTION_KEY = new IntKeyDescriptor(10602, "SUBSCRIPTION_KEY", 0);
    public static final IntKeyDescriptor SUBTITLE = new IntKeyDescriptor(10603, "SUBTITLE", 0);
    public static final BooleanField SUCCESS = new BooleanField(10604, "SUCCESS", 0);
    public static final IntKeyDescriptor successFlag = new IntKeyDescriptor(10605, "successFlag", 0);
    public static final IntKeyDescriptor SUFFIX = new IntKeyDescriptor(10606, "SUFFIX", 0);
    public static final IntKeyDescriptor SWAP_CONIDEX = new IntKeyDescriptor(10607, "SWAP_CONIDEX", 0);
    /**
     * Flags 7. The lower-case symbol (10608) and symbolField, symbolTag and SYMBOL_CODE are all
     * separate tags.
     */
    public static final IntKeyDescriptor SYMBOL = new IntKeyDescriptor(18, "SYMBOL", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor symbol = new IntKeyDescriptor(10608, "symbol", 0);
    public static final IntKeyDescriptor SYMBOL_CODE = new IntKeyDescriptor(10609, "SYMBOL_CODE", BASE_FLAG);
    public static final IntKeyDescriptor SYMBOL_FILTER = new IntKeyDescriptor(10610, "SYMBOL_FILTER", 0);
    public static final IntKeyDescriptor SYMBOL_KEY = new IntKeyDescriptor(10611, "SYMBOL_KEY", BASE_FLAG);
    public static final IntKeyDescriptor SYMBOL_LABEL = new IntKeyDescriptor(10612, "SYMBOL_LABEL", BASE_FLAG);
    public static final IntKeyDescriptor SYMBOL_SUFFIX = new IntKeyDescriptor(10613, "SYMBOL_SUFFIX", 0);
    public static final IntKeyDescriptor symbolField = new IntKeyDescriptor(10614, "symbolField", 0);
    public static final IntKeyDescriptor SYMBOLS = new IntKeyDescriptor(10615, "SYMBOLS", 0);
    public static final IntKeyDescriptor symbolTag = new IntKeyDescriptor(10616, "symbolTag", 0);
    public static final IntKeyDescriptor TAGS = new IntKeyDescriptor(472, "TAGS", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor TAX_OPTIMIZER_ID = new IntKeyDescriptor(10617, "TAX_OPTIMIZER_ID", 0);
    public static final IntKeyDescriptor TELEMETRY_RESULT = new IntKeyDescriptor(10618, "TELEMETRY_RESULT", 0);
    public static final IntKeyDescriptor TERTIARY_VALUES = new IntKeyDescriptor(10619, "TERTIARY_VALUES", 0);
    public static final IntKeyDescriptor TEXT = new IntKeyDescriptor(10620, "TEXT", 0);
    /**
     * TEXT_TAG (58) is tracked, while TEXT (10620) is a separate, untracked tag.
     */
    public static final IntKeyDescriptor TEXT_TAG = new IntKeyDescriptor(58, "TEXT_TAG", TRACKED_FLAG);
    /**
     * Integer field on a low number with flags 5: "0.01" fails Integer.valueOf and reads as null.
     */
    public static final AlertFieldType<Integer> TICK_SIZE = new AlertFieldType<>(469, "TICK_SIZE", Integer.class, TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor TICKER = new IntKeyDescriptor(479, "TICKER", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor TIER = new IntKeyDescriptor(475, "TIER", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor TIF = new IntKeyDescriptor(10621, "TIF", 0);
    public static final IntKeyDescriptor TIF_DURATION = new IntKeyDescriptor(10622, "TIF_DURATION", 0);
    public static final IntKeyDescriptor TIFS = new IntKeyDescriptor(10623, "TIFS", 0);
    public static final IntKeyDescriptor TIME = new IntKeyDescriptor(10624, "TIME", 0);
    public static final IntKeyDescriptor TIME_IN_FORCE = new IntKeyDescriptor(10625, "TIME_IN_FORCE", 0);
    public static final IntKeyDescriptor TIME_ZONE = new IntKeyDescriptor(10626, "TIME_ZONE", 0);
    public static final IntKeyDescriptor TIME_ZONE_ID = new IntKeyDescriptor(10627, "TIME_ZONE_ID", 0);
    /**
     * Long field: TIMEOUT (10628) reads as a number, while TIMEOUT_TAG (10713) is text.
     */
    public static final LongFieldDescriptor TIMEOUT = new LongFieldDescriptor(10628, "TIMEOUT", 0);
    public static final IntKeyDescriptor TIMEOUT_TAG = new IntKeyDescriptor(10713, "TIMEOUT_TAG", 0);
    public static final IntKeyDescriptor TIMESTAMP = new IntKeyDescriptor(10629, "TIMESTAMP", 0);
    public static final IntKeyDescriptor TIMESTAMP_TAG = new IntKeyDescriptor(10630, "TIMESTAMP_TAG", 0);
    public static final IntKeyDescriptor TITLE = new IntKeyDescriptor(10631, "TITLE", 0);
    public static final IntKeyDescriptor TITLE_VALUE = new IntKeyDescriptor(10632, "TITLE_VALUE", 0);
    public static final IntKeyDescriptor titleField = new IntKeyDescriptor(660, "titleField", TRACKED_FLAG);
    public static final IntKeyDescriptor tmTagBitmaskData = new IntKeyDescriptor(10633, "tmTagBitmaskData", 0);
    public static final IntKeyDescriptor TOKEN_DATA_TAG = new IntKeyDescriptor(10634, "TOKEN_DATA_TAG", 0);
    public static final IntKeyDescriptor TOKEN_HASHES_TAG = new IntKeyDescriptor(10714, "TOKEN_HASHES_TAG", 0);
    public static final IntKeyDescriptor TOKEN_NAMES_TAG = new IntKeyDescriptor(10635, "TOKEN_NAMES_TAG", 0);
    public static final IntKeyDescriptor TOLL_ID = new IntKeyDescriptor(10636, "TOLL_ID", 0);
    public static final IntKeyDescriptor TOOL_ID = new IntKeyDescriptor(10637, "TOOL_ID", 0);
    public static final IntKeyDescriptor TOOL_NAME = new IntKeyDescriptor(10638, "TOOL_NAME", 0);
    public static final IntKeyDescriptor TOTAL_BENEFITS = new IntKeyDescriptor(10856, "TOTAL_BENEFITS", 0);
    public static final AlertFieldType<Double> TOTAL_CASH_SIZE = new AlertFieldType<>(10639, "TOTAL_CASH_SIZE", Double.class, 0);
    public static final AlertFieldType<Double> TOTAL_SIZE = new AlertFieldType<>(10640, "TOTAL_SIZE", Double.class, 0);
    public static final BooleanField TRADABLE = new BooleanField(578, "TRADABLE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor TRADE_DATE = new IntKeyDescriptor(10641, "TRADE_DATE", 0);
    public static final IntKeyDescriptor TRADE_ID = new IntKeyDescriptor(10642, "TRADE_ID", 0);
    public static final IntKeyDescriptor TRADE_TYPE = new IntKeyDescriptor(10643, "TRADE_TYPE", 0);
    public static final BooleanField TRADEABLE = new BooleanField(10644, "TRADEABLE", 0);
    public static final IntKeyDescriptor tradeCode = new IntKeyDescriptor(10645, "tradeCode", 0);
    public static final IntKeyDescriptor tradeType = new IntKeyDescriptor(10646, "tradeType", 0);
    public static final IntKeyDescriptor TRADING_CLASS = new IntKeyDescriptor(10647, "TRADING_CLASS", BASE_FLAG);
    public static final IntKeyDescriptor TRADING_CURRENCY = new IntKeyDescriptor(10648, "TRADING_CURRENCY", BASE_FLAG);
    public static final IntKeyDescriptor TRADING_HOURS = new IntKeyDescriptor(10649, "TRADING_HOURS", 0);
    public static final IntKeyDescriptor TRADING_PERMISSIONS = new IntKeyDescriptor(10736, "TRADING_PERMISSIONS", 0);
    public static final IntKeyDescriptor TRADING_SESSIONS = new IntKeyDescriptor(10650, "TRADING_SESSIONS", 0);
    public static final IntKeyDescriptor tradingClass = new IntKeyDescriptor(10651, "tradingClass", 0);
    public static final IntKeyDescriptor tradingClassTag = new IntKeyDescriptor(10652, "tradingClassTag", 0);
    public static final IntKeyDescriptor TRAIL_STOP_PRICE = new IntKeyDescriptor(10653, "TRAIL_STOP_PRICE", 0);
    public static final AlertFieldType<Double> TRAILING_AMOUNT = new AlertFieldType<>(10654, "TRAILING_AMOUNT", Double.class, 0);
    public static final IntKeyDescriptor TRAILING_AMOUNT_UNIT = new IntKeyDescriptor(10655, "TRAILING_AMOUNT_UNIT", 0);
    public static final IntKeyDescriptor TRAILING_UNIT = new IntKeyDescriptor(10656, "TRAILING_UNIT", 0);
    public static final IntKeyDescriptor TRANSMIT = new IntKeyDescriptor(10657, "TRANSMIT", 0);
    public static final IntKeyDescriptor TRIGGER = new IntKeyDescriptor(10658, "TRIGGER", 0);
    public static final AlertFieldType<Integer> TRIGGER_METHOD = new AlertFieldType<>(10659, "TRIGGER_METHOD", Integer.class, 0);
    public static final IntKeyDescriptor TRIGGERED = new IntKeyDescriptor(10660, "TRIGGERED", 0);
    public static final IntKeyDescriptor TYPE = new IntKeyDescriptor(10661, "TYPE", 0);
    public static final IntKeyDescriptor TYPE_CODE = new IntKeyDescriptor(10662, "TYPE_CODE", 0);
    public static final IntKeyDescriptor TYPE_DESCRIPTION = new IntKeyDescriptor(10663, "TYPE_DESCRIPTION", 0);
    public static final IntKeyDescriptor TYPE_GROUP_ALT_ID = new IntKeyDescriptor(10664, "TYPE_GROUP_ALT_ID", 0);
    public static final IntKeyDescriptor TYPE_GROUP_ID = new IntKeyDescriptor(10665, "TYPE_GROUP_ID", 0);
    public static final AlertFieldType<Integer> TYPE_ID = new AlertFieldType<>(10666, "TYPE_ID", Integer.class, 0);
    public static final IntKeyDescriptor TYPE_KEY = new IntKeyDescriptor(10667, "TYPE_KEY", 0);
    public static final IntKeyDescriptor TYPE_LABEL = new IntKeyDescriptor(10668, "TYPE_LABEL", 0);
    public static final IntKeyDescriptor typeField = new IntKeyDescriptor(10669, "typeField", 0);
    public static final IntKeyDescriptor u3 = new IntKeyDescriptor(10670, "u3", 0);
    /**
     * Flags 7; UNDERLYING_SYMBOL (10671) and underlyingSymbol (10672) are separate tags.
     */
    public static final IntKeyDescriptor UNDERLYING = new IntKeyDescriptor(14, "UNDERLYING", TRACKED_FLAG | BASE_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor UNDERLYING_SEC_TYPE = new IntKeyDescriptor(10737, "UNDERLYING_SEC_TYPE", 0);
    public static final IntKeyDescriptor UNDERLYING_SYMBOL = new IntKeyDescriptor(10671, "UNDERLYING_SYMBOL", BASE_FLAG);
    public static final IntKeyDescriptor underlyingSymbol = new IntKeyDescriptor(10672, "underlyingSymbol", 0);
    public static final IntKeyDescriptor UNIT_NAME = new IntKeyDescriptor(10673, "UNIT_NAME", 0);
    public static final IntKeyDescriptor UNITS = new IntKeyDescriptor(10674, "UNITS", 0);
    public static final IntKeyDescriptor URL = new IntKeyDescriptor(10675, "URL", 0);
    public static final BooleanField USE_CPAPI = new BooleanField(10676, "USE_CPAPI", 0);
    public static final BooleanField USE_PRICE_MANAGEMENT_ALGO = new BooleanField(10677, "USE_PRICE_MANAGEMENT_ALGO", 0);
    public static final IntKeyDescriptor USER_ROLE_TAG = new IntKeyDescriptor(10715, "USER_ROLE_TAG", 0);
    public static final IntKeyDescriptor USERNAME_TAG = new IntKeyDescriptor(10678, "USERNAME_TAG", 0);
    public static final IntKeyDescriptor VALID_ORDER_TYPES = new IntKeyDescriptor(10679, "VALID_ORDER_TYPES", 0);
    public static final IntKeyDescriptor VALUE = new IntKeyDescriptor(10680, "VALUE", 0);
    public static final IntKeyDescriptor VENUE = new IntKeyDescriptor(476, "VENUE", TRACKED_FLAG | ASYNC_FLAG);
    public static final IntKeyDescriptor venueCode = new IntKeyDescriptor(10681, "venueCode", 0);
    /**
     * VERSION and versionField are Integer fields, while VERSION_TAG (10683) is text.
     */
    public static final AlertFieldType<Integer> VERSION = new AlertFieldType<>(10682, "VERSION", Integer.class, 0);
    public static final IntKeyDescriptor VERSION_TAG = new IntKeyDescriptor(10683, "VERSION_TAG", 0);
    public static final AlertFieldType<Integer> versionField = new AlertFieldType<>(10684, "versionField", Integer.class, 0);
    public static final IntKeyDescriptor volumeField = new IntKeyDescriptor(10728, "volumeField", 0);
    public static final IntKeyDescriptor WARNING = new IntKeyDescriptor(10685, "WARNING", 0);
    public static final IntKeyDescriptor WARNING_ID = new IntKeyDescriptor(10686, "WARNING_ID", 0);
    public static final IntKeyDescriptor WARNINGS = new IntKeyDescriptor(10687, "WARNINGS", 0);
    public static final IntKeyDescriptor WATCHLIST_NAME = new IntKeyDescriptor(10688, "WATCHLIST_NAME", 0);
    public static final IntKeyDescriptor WEB_APP_NAME = new IntKeyDescriptor(10689, "WEB_APP_NAME", 0);
    public static final LongFieldDescriptor WIDE_PRICE_ATTRIBUTES_MASK = new LongFieldDescriptor(10690, "WIDE_PRICE_ATTRIBUTES_MASK", 0);
    public static final BooleanField wipeMarketDataField = new BooleanField(10691, "wipeMarketDataField", 0);
    /**
     * Character field: an empty text reads as null rather than a blank character.
     */
    public static final AlertFieldType<Character> WORKING_INDICATOR = new AlertFieldType<>(10692, "WORKING_INDICATOR", Character.class, 0);
    public static final IntKeyDescriptor WS_NAME = new IntKeyDescriptor(10693, "WS_NAME", 0);
    /**
     * The yes/no market-data fields 662–683 are all tracked only (flags 1).
     */
    public static final IntKeyDescriptor yesAskField = new IntKeyDescriptor(664, "yesAskField", TRACKED_FLAG);
    public static final IntKeyDescriptor yesAskSizeField = new IntKeyDescriptor(665, "yesAskSizeField", TRACKED_FLAG);
    public static final IntKeyDescriptor yesBidField = new IntKeyDescriptor(662, "yesBidField", TRACKED_FLAG);
    public static final IntKeyDescriptor yesBidSizeField = new IntKeyDescriptor(663, "yesBidSizeField", TRACKED_FLAG);
    public static final IntKeyDescriptor yesDeltaField = new IntKeyDescriptor(682, "yesDeltaField", TRACKED_FLAG);
    public static final IntKeyDescriptor yesInstrumentField = new IntKeyDescriptor(671, "yesInstrumentField", TRACKED_FLAG);
    /**
     * Last of the alphabetical table. The constants below use numbers from 10900 up.
     */
    public static final IntKeyDescriptor yesProbabilityField = new IntKeyDescriptor(675, "yesProbabilityField", TRACKED_FLAG);
    // Position and order fields named later than the table above: numbers from 10900 up.
    public static final IntKeyDescriptor COMBO_LEGS_DESCRIPTION = new IntKeyDescriptor(10900, "COMBO_LEGS_DESCRIPTION", 0);
    public static final BooleanField RELATIVE_POSITION_FLAG = new BooleanField(10901, "RELATIVE_POSITION_FLAG", 0);
    /**
     * Boolean field, not a FlagField, so an absent tag reads as null.
     */
    public static final BooleanField LOGO_HIDDEN = new BooleanField(10902, "LOGO_HIDDEN", 0);
    public static final IntKeyDescriptor ACTION_TEXT = new IntKeyDescriptor(10903, "ACTION_TEXT", 0);
    public static final IntKeyDescriptor FLAG_TEXT = new IntKeyDescriptor(10904, "FLAG_TEXT", 0);
    public static final IntKeyDescriptor DOMINANT_PRICE = new IntKeyDescriptor(10905, "DOMINANT_PRICE", 0);
    public static final IntKeyDescriptor SWAP_SYMBOL = new IntKeyDescriptor(10906, "SWAP_SYMBOL", 0);
    public static final BooleanField SIDE_SHOWN = new BooleanField(10907, "SIDE_SHOWN", 0);
    public static final IntKeyDescriptor PRICE_CAP = new IntKeyDescriptor(10908, "PRICE_CAP", 0);
    /**
     * FEE_REPORTED_AMOUNT, TOTAL_TO_PAY and TRANSACTION_FEES are Double fields, formatted without
     * exponent: 1.5E-7 is written as "0.00000015".
     */
    public static final AlertFieldType<Double> FEE_REPORTED_AMOUNT = new AlertFieldType<>(10909, "FEE_REPORTED_AMOUNT", Double.class, 0);
    public static final AlertFieldType<Double> TOTAL_TO_PAY = new AlertFieldType<>(10910, "TOTAL_TO_PAY", Double.class, 0);
    /**
     * Double field: a value computed as 0.1 + 0.2 is written as "0.30000000000000004", because
     * format starts from the double's own text.
     */
    public static final AlertFieldType<Double> TRANSACTION_FEES = new AlertFieldType<>(10911, "TRANSACTION_FEES", Double.class, 0);
    // Portfolio frame fields (visibility, viewport start, list length): numbers picked next in this table.
    public static final BooleanField PORTFOLIO_VISIBILITY = new BooleanField(10912, "PORTFOLIO_VISIBILITY", 0);
    /**
     * Integer field: a negative start such as "-1" reads as -1, since Integer.valueOf accepts a
     * sign.
     */
    public static final AlertFieldType<Integer> VIEWPORT_POSITION = new AlertFieldType<>(10913, "VIEWPORT_POSITION", Integer.class, 0);
    /**
     * Integer field, so lengths above the int range read as null; getLong still returns them.
     */
    public static final AlertFieldType<Integer> LIST_SIZE = new AlertFieldType<>(10914, "LIST_SIZE", Integer.class, 0);
    /** The form (dialect) a reply's list is written in; number picked next in this table. */
    public static final IntKeyDescriptor DIALECT = new IntKeyDescriptor(10915, "DIALECT", 0);
    /** Realized P&L of an executed trade; number picked next in this table. */
    public static final AlertFieldType<Double> REALIZED_PNL = new AlertFieldType<>(10916, "REALIZED_PNL", Double.class, 0);
    // Order flags of an order request (hidden, all-or-none, sweep-to-fill, exit orders sent as their own
    // OCA group): numbers picked next in this table.
    public static final BooleanField HIDDEN = new BooleanField(10917, "HIDDEN", 0);
    /**
     * Boolean fields of an order request; an unset flag is absent from the message and reads as
     * null, not false.
     */
    public static final BooleanField ALL_OR_NONE = new BooleanField(10918, "ALL_OR_NONE", 0);
    /**
     * Same tag family as HIDDEN and ALL_OR_NONE: numbers rise by one in declaration order.
     */
    public static final BooleanField SWEEP_TO_FILL = new BooleanField(10919, "SWEEP_TO_FILL", 0);
    /**
     * Registered like every other constant, so findType(10920) returns it.
     */
    public static final BooleanField OCA_LINKED = new BooleanField(10920, "OCA_LINKED", 0);
    /** Dividend protection of a contract request; number picked next in this table. */
    public static final IntKeyDescriptor DIVIDEND_PROTECT = new IntKeyDescriptor(10921, "DIVIDEND_PROTECT", BASE_FLAG);
    // Tags of the order rules extras; values chosen here (nothing gives them), the stand-in server uses the same.
    public static final BooleanField COST_IMPACT = new BooleanField(10922, "COST_IMPACT", 0);
    /**
     * Last declared constant. The static block below runs after it, so every declared tag is in
     * BY_TAG before market-data tags are added.
     */
    public static final IntKeyDescriptor OVERNIGHT_AD_TEXT = new IntKeyDescriptor(10923, "OVERNIGHT_AD_TEXT", 0);

    static {
        // A group start carries the conid of the child position that it opens.
        FIELD_TYPE_OVERRIDES.put(GROUP_START, CONID);
        // Java runs static initializers in text order, so this block runs after every constant
        // above, and BY_TAG already holds all their tags. The containsKey test thus keeps each
        // declared constant with its own class and flags, and adds only tags that have none. Keys
        // are cast to Integer; a key of another type would throw ClassCastException and abort
        // initialization of the class.
        for (Object key : MarketDataField.namesByTag.keySet()) {
            Integer tag = (Integer) key;
            if (!BY_TAG.containsKey(tag)) {
                // The new descriptor is not stored in a variable; its constructor's BY_TAG.put is
                // what keeps it, so findType returns it by tag. It is always a text field, tracked
                // but not async.
                new IntKeyDescriptor(tag, MarketDataField.nameOf(tag), TRACKED_FLAG);
            }
        }
    }

    /**
     * No instances: every member is static.
     */
    private AlertFieldIds() {
    }

    /**
     * Returns null for a tag without a field. The one-line lookups below all end here, so a change
     * to lookup behaviour belongs in this method.
     */
    public static AlertFieldType findType(int tag) {
        return BY_TAG.get(tag);
    }

    /**
     * findFieldType, lookupFieldType, getFieldType, fromTag, forTag, byId and byTagId are this
     * same lookup under other names.
     */
    public static AlertFieldType findFieldType(int tag) {
        return findType(tag);
    }

    public static AlertFieldType lookupFieldType(int tag) {
        return findType(tag);
    }

    public static AlertFieldType getFieldType(int tag) {
        return findType(tag);
    }

    public static AlertFieldType fromTag(int tag) {
        return findType(tag);
    }

    /**
     * The boxed form returns null for a null tag instead of throwing NullPointerException on
     * unboxing; any other tag takes the same path as findType.
     */
    public static AlertFieldType fromBoxedTag(Integer tag) {
        return tag == null ? null : findType(tag);
    }

    public static AlertFieldType forTag(int tag) {
        return findType(tag);
    }

    public static AlertFieldType byId(int tag) {
        return findType(tag);
    }

    public static AlertFieldType byTagId(int tag) {
        return findType(tag);
    }

    /** The index of a column binding is its field's tag. */
    public static AlertFieldType forIndex(int index) {
        return findType(index);
    }

    /**
     * Although the parameter is called an index, tagOf returns the field type, not a tag; it is
     * the same lookup as forIndex.
     */
    public static AlertFieldType tagOf(int index) {
        return findType(index);
    }

    /** The field of the tag when it is a plain text field, else null. */
    public static IntKeyDescriptor findIntKeyDescriptor(int tag) {
        // Narrower than findType: Boolean, Long, Integer, Double and Character fields, and any
        // text field built directly as FieldId, give null here even though findType finds them.
        AlertFieldType type = findType(tag);
        return type instanceof IntKeyDescriptor ? (IntKeyDescriptor) type : null;
    }

    /**
     * One field of the dictionary: its tag, its name and the class of its value.
     * Reading takes any of the forms in which a message is held: a FixMessage (its fields), a tag map
     * (tag to text or to a list of texts), a list of fields or lines, the raw tag=value text, or an
     * AlertMessage (its fields).
     */
    public static class AlertFieldType<T> {
        /**
         * The number written before '=' and the key in BY_TAG. It is final, so a field never moves
         * to another tag.
         */
        private final int tag;
        /**
         * Returned by getName and getLabel, and used in toString and in the errors logged by
         * parseText, findLong and find.
         */
        private final String name;
        /**
         * Decides how parseText reads text. String and Object pass the text through; Integer,
         * Long, Double, Boolean and Character are parsed; any other class reads every text as
         * null.
         */
        private final Class<T> valueClass;
        /**
         * A bit set of TRACKED_FLAG (1), BASE_FLAG (2) and ASYNC_FLAG (4).
         */
        private final int flags;
        /**
         * 0 unless the five-argument constructor is used; only GROUP_START passes GROUP_TYPE.
         */
        private final int tagType;

        public AlertFieldType(int tag, String name, Class<T> valueClass, int flags) {
            // Short form with tag type 0.
            this(tag, name, valueClass, flags, 0);
        }

        public AlertFieldType(int tag, String name, Class<T> valueClass, int flags, int tagType) {
            this.tag = tag;
            this.name = name;
            this.valueClass = valueClass;
            this.flags = flags;
            this.tagType = tagType;
            // Registration happens inside the constructor, so creating a field type anywhere, at
            // any time, makes it the answer of findType for its tag and replaces whatever held
            // that tag before. The map is a plain HashMap.
            BY_TAG.put(tag, this);
        }

        // ---- the tag

        public int getTag() {
            // getTag, getId, id, tag, tagId, key, getFixId, getIndex and getCode all return this
            // same number.
            return tag;
        }

        public int getId() {
            return tag;
        }

        public int id() {
            return tag;
        }

        public int tag() {
            return tag;
        }

        public int tagId() {
            return tag;
        }

        public int key() {
            return tag;
        }

        public int getFixId() {
            return tag;
        }

        public int getIndex() {
            return tag;
        }

        public int getCode() {
            return tag;
        }

        /** Without a message, the value of a field id is its tag. */
        public int getValue() {
            // Not to be confused with getValue(Object) further down, which reads the field's value
            // from a source; this overload without arguments returns the tag.
            return tag;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            // The same text as getName.
            return name;
        }

        public int getFlags() {
            // The raw bits; the only way to test BASE_FLAG.
            return flags;
        }

        public int getTagType() {
            // GROUP_TYPE (16) for GROUP_START, 0 for the other constants.
            return tagType;
        }

        public boolean isTracked() {
            // Tests the 1 bit: flags 5 (TRACKED | ASYNC) give true, flags 2 (BASE only) give
            // false.
            return (flags & TRACKED_FLAG) != 0;
        }

        public boolean isAsync() {
            // Tests the 4 bit: COMPANY_NAME with 7 gives true, askPriceField with 1 gives false.
            return (flags & ASYNC_FLAG) != 0;
        }

        // ---- text and value

        /** The wire text of a value: booleans as 1/0, decimals without exponent or trailing zeros. */
        public String format(Object value) {
            if (value == null) {
                // Null stays null, so append writes nothing for a missing value.
                return null;
            }
            if (value instanceof Boolean) {
                // Booleans go through PortfolioChild.formatBoolean, the same class whose
                // parseBoolean reads them back in parseText and getBoolean, so writing and reading
                // stay paired.
                return PortfolioChild.formatBoolean((Boolean) value);
            }
            if (value instanceof Double || value instanceof Float) {
                // A Float is widened to double first: 0.1f becomes 0.10000000149011612, which is
                // then written in full.
                double d = ((Number) value).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) {
                    // NaN and infinities have no decimal text. Returning null makes append drop
                    // the field, and create yields a field with no text.
                    return null;
                }
                // String.valueOf gives the shortest text of the double; BigDecimal then removes
                // trailing zeros and the exponent. So 12.50 gives "12.5", 100.0 gives "100", 1.0E7
                // gives "10000000" and 1.5E-7 gives "0.00000015".
                return new java.math.BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
            }
            // Other values, including Integer, Long, Character and text, use String.valueOf: 42
            // gives "42" and 'B' gives "B".
            return String.valueOf(value);
        }

        /** The value of a wire text; null when the text is empty or does not read as this field's class. */
        public T parseText(String text) {
            if (text == null) {
                // A missing text reads as a missing value.
                return null;
            }
            if (valueClass == String.class || valueClass == Object.class) {
                // Text and Object fields return the text untouched, without trimming, so
                // surrounding spaces are kept and an empty text stays "" rather than null.
                return valueClass.cast(text);
            }
            // Typed fields are trimmed first, so " 42 " reads as 42.
            String s = text.trim();
            if (s.length() == 0) {
                // An empty or blank text is a missing value and is not logged.
                return null;
            }
            try {
                if (valueClass == Integer.class) {
                    // Integer.valueOf takes only whole numbers in the int range. "42" gives 42,
                    // while "42.0" and "3000000000" throw and are caught below.
                    return valueClass.cast(Integer.valueOf(s));
                }
                if (valueClass == Long.class) {
                    // Long.valueOf rejects decimals too: "12.0" throws and reads as null.
                    return valueClass.cast(Long.valueOf(s));
                }
                if (valueClass == Double.class) {
                    // Double.valueOf also accepts texts such as "1e3" (1000.0) and "NaN". A NaN
                    // read here writes no text, since format returns null for it.
                    return valueClass.cast(Double.valueOf(s));
                }
            } catch (NumberFormatException e) {
                // A text that does not parse is logged with the field's name and read as missing.
                // The exception is not passed on, so callers only see null.
                CommonUtils2.logError("AlertFieldIds: " + name + " can't read '" + text + "'");
                return null;
            }
            if (valueClass == Boolean.class) {
                // Boolean parsing sits outside the try block, so a NumberFormatException raised in
                // it would not be caught here.
                return valueClass.cast(PortfolioChild.parseBoolean(s));
            }
            if (valueClass == Character.class) {
                // Only the first character is kept: "BUY" reads as 'B'. The text is not empty
                // here, because the blank case returned above.
                return valueClass.cast(s.charAt(0));
            }
            // Any other value class, for example Float, reads every text as null.
            return null;
        }

        private T toValue(Object value) {
            if (value == null) {
                // A null value stays null, so create(null) gives a field with null value.
                return null;
            }
            if (valueClass.isInstance(value)) {
                // A value already of the field's class is kept as it is.
                return valueClass.cast(value);
            }
            // Otherwise the value is written as wire text and read back, so create behaves as if
            // the value had arrived in a message. Integer 5 for a Double field gives 5.0; Double
            // 2.5 for an Integer field gives "2.5", which fails and gives null.
            return parseText(format(value));
        }

        // ---- fields

        /** A field of this type. A text is read as the wire text of the value, any other value is converted. */
        public AlertField<T> create(Object value) {
            if (valueClass == String.class) {
                // Text fields are built as StringTag from the formatted value, so 12.50 handed to
                // a text field becomes "12.5" and a Boolean becomes its boolean wire text.
                return (AlertField<T>) new StringTag((AlertFieldType<String>) this, format(value));
            }
            // A String value is kept as the field's text even when it does not parse, so text and
            // raw value can disagree: "abc" for an Integer field gives text "abc" with raw value
            // null. Other values are formatted, so their text matches the value, except NaN or
            // infinity, which keep the value with null text.
            return new AlertField<>(this, toValue(value), value instanceof String ? (String) value : format(value));
        }

        /** null for a null value, so that the field stays out of the message. */
        public AlertField<T> createOptional(Object value) {
            // Without this check, create(null) would still return a field object, with null text
            // and value.
            return value == null ? null : create(value);
        }

        public AlertField<T> of(Object value) {
            // of, ofValue, ofNumber, withValue and the other create… names below are the same
            // call. The value is not checked against the method's name, so createBoolField on an
            // Integer field still converts to Integer.
            return create(value);
        }

        public AlertField<T> ofValue(Object value) {
            return create(value);
        }

        public AlertField<T> ofNumber(Object value) {
            return create(value);
        }

        public AlertField<T> withValue(Object value) {
            return create(value);
        }

        public AlertField<T> toField(Object value) {
            return create(value);
        }

        public AlertField<T> toFieldValue(Object value) {
            return create(value);
        }

        public AlertField<T> field(Object value) {
            return create(value);
        }

        public AlertField<T> asField(Object value) {
            return create(value);
        }

        public AlertField<T> wrap(Object value) {
            return create(value);
        }

        public AlertField<T> createField(Object value) {
            return create(value);
        }

        public AlertField<T> createValue(Object value) {
            return create(value);
        }

        public AlertField<T> createCodeField(Object value) {
            return create(value);
        }

        public AlertField<T> createStringField(Object value) {
            return create(value);
        }

        public AlertField<T> createBoolField(Object value) {
            return create(value);
        }

        public AlertField<T> createIntegerField(Object value) {
            return create(value);
        }

        public AlertField<T> intField(Object value) {
            return create(value);
        }

        public AlertField<T> createNumber(Object value) {
            return create(value);
        }

        public AlertField<T> createDecimal(Object value) {
            return create(value);
        }

        public AlertField<T> createLong(Object value) {
            return create(value);
        }

        public AlertField<T> longField(Object value) {
            return create(value);
        }

        public AlertField<T> toLongField(Object value) {
            return create(value);
        }

        /** A field from its wire text. */
        public AlertField<T> parse(String text) {
            // A text goes through create as a String, so it is kept as the field's text and parsed
            // for the value.
            return create(text);
        }

        public AlertField<T> createChild(String text) {
            // createChild, newField and findChild do the same as parse; findChild builds a new
            // field from the text and searches nothing.
            return create(text);
        }

        public AlertField<T> newField(String text) {
            return create(text);
        }

        public AlertField<T> findChild(String text) {
            return create(text);
        }

        /** This field copied from a message; a field without value when the message has none. */
        public AlertField<T> getHeader(Object source) {
            // The copy is rebuilt from the text, so for a typed field the raw value is parsed
            // again rather than taken from the source field.
            return create(getString(source));
        }

        // ---- writing

        /** Writes tag=text and the field separator; a null value writes nothing. */
        public void append(StringBuffer sb, Object value) {
            // Text values are written as given and are not checked against the field's class, so
            // "abc" can be written for an Integer field; other values are formatted first.
            String text = value instanceof String ? (String) value : format(value);
            if (text != null) {
                // For tag 10300 and 12.50 this writes 10300=12.5 followed by
                // FixUtils.FIELD_SEPARATOR. The separator follows every field, including the last.
                sb.append(tag).append('=').append(text).append(FixUtils.FIELD_SEPARATOR);
            }
        }

        public void appendTo(StringBuffer sb, Object value) {
            // appendTo, appendInt, appendInteger, appendLong and appendNumber are the same call,
            // and none of them checks the value's type.
            append(sb, value);
        }

        public void appendInt(StringBuffer sb, Object value) {
            append(sb, value);
        }

        public void appendInteger(StringBuffer sb, Object value) {
            append(sb, value);
        }

        public void appendLong(StringBuffer sb, Object value) {
            append(sb, value);
        }

        public void appendNumber(StringBuffer sb, Object value) {
            append(sb, value);
        }

        /** The field as wire text. */
        public String encode(String value) {
            // encode(null) returns an empty string, since append writes nothing for null.
            StringBuffer sb = new StringBuffer();
            append(sb, value);
            return sb.toString();
        }

        // ---- reading

        /** The field or text of this tag in the source, or null. */
        private Object find(Object source, int index) {
            if (source == null) {
                // A null source has no fields.
                return null;
            }
            if (source instanceof FixMessage) {
                // The message is asked for its fields of this type, in order; index picks one, and
                // an index past the end gives null.
                List fields = ((FixMessage) source).getFieldsByTag(this);
                return index < fields.size() ? fields.get(index) : null;
            }
            if (source instanceof Map) {
                // Tag maps are keyed by Integer, so a map keyed by strings such as "58" finds
                // nothing.
                Object value = ((Map) source).get(Integer.valueOf(tag));
                if (value instanceof List) {
                    List list = (List) value;
                    // A list value holds repeated occurrences, read by index.
                    return index < list.size() ? list.get(index) : null;
                }
                // A single value counts only as occurrence 0; index 1 gives null.
                return index == 0 ? value : null;
            }
            if (source instanceof String) {
                // Raw tag=value text is scanned by findInText.
                return findInText((String) source, index);
            }
            if (source instanceof Collection) {
                // Only matching items count toward the index. In [58=a, 90=x, 58=b], index 1 for
                // tag 58 is the 58=b item.
                int seen = 0;
                for (Object item : (Collection) source) {
                    Object match = null;
                    if (item instanceof PortfolioChild && ((PortfolioChild) item).getTag() == tag) {
                        // A PortfolioChild is returned itself, so textOf later asks it for its
                        // value.
                        match = item;
                    } else if (item instanceof LineEntry && ((LineEntry) item).getTag() == tag) {
                        // A LineEntry gives its value instead. A LineEntry with this tag but a
                        // null value is skipped and not counted.
                        match = ((LineEntry) item).getValue();
                    }
                    // seen is incremented only when match is not null, because && stops before
                    // seen++ otherwise.
                    if (match != null && seen++ == index) {
                        return match;
                    }
                }
                // Items of other classes in the collection are passed over without logging.
                return null;
            }
            if (source instanceof AlertMessage) {
                // An AlertMessage is read through getFields(). Since this check comes last, an
                // AlertMessage that is also a Map or Collection would be taken by the earlier
                // branch instead.
                return find(((AlertMessage) source).getFields(), index);
            }
            // A source of any other class is logged with the field name and the class, and read as
            // absent.
            CommonUtils2.logError("AlertFieldIds: " + name + " can't be read from " + source.getClass().getName());
            return null;
        }

        private String findInText(String text, int index) {
            // The prefix is the tag and '=', for tag 58 the text "58=".
            String prefix = tag + "=";
            String sep = FixUtils.FIELD_SEPARATOR;
            int seen = 0;
            int start = 0;
            // Walks the text one field at a time. start <= length lets a final empty segment after
            // the last separator be checked; no prefix matches it, and the loop then ends.
            while (start <= text.length()) {
                int end = text.indexOf(sep, start);
                if (end < 0) {
                    // The last field needs no separator: its value runs to the end of the text.
                    end = text.length();
                }
                // The prefix is tested only at the start of a field, so tag 58 does not match
                // "158=x" or "5858=x". With S as the separator, index 1 for tag 58 in
                // "10300=12.5S58=hiS58=yoS" skips "58=hi" and returns "yo".
                if (text.startsWith(prefix, start) && seen++ == index) {
                    // An empty value, as in "58=" just before a separator, is returned as "" and
                    // not as null, so isPresent is true for it.
                    return text.substring(start + prefix.length(), end);
                }
                // Steps past the whole separator, so a separator longer than one character is also
                // handled.
                start = end + sep.length();
            }
            return null;
        }

        private static String textOf(Object found) {
            if (found == null) {
                // Nothing found gives no text.
                return null;
            }
            if (found instanceof PortfolioChild) {
                // A PortfolioChild gives its own value text, not its toString.
                return ((PortfolioChild) found).getValue();
            }
            // Anything else, including map values and text from findInText, is turned into text
            // with String.valueOf; a String comes back unchanged.
            return String.valueOf(found);
        }

        private T valueOf(Object found) {
            if (found instanceof AlertField) {
                // A found AlertField carries an already read value. It is returned without parsing
                // when it is null or of this field's class.
                Object raw = ((AlertField) found).getRawValue();
                if (raw == null || valueClass.isInstance(raw)) {
                    // A null raw value is returned as null even when the field's text is set, so a
                    // field created from unparseable text reads as missing.
                    return (T) raw;
                }
            }
            // Other found objects, and AlertFields holding a value of another class, are read from
            // their text.
            return parseText(textOf(found));
        }

        /** The value of this field in the source, or null. */
        public T get(Object source) {
            // Only the first occurrence is read; later repeats of the tag need getStringAt.
            return valueOf(find(source, 0));
        }

        public T getValue(Object source) {
            // getValue(Object), read, readFrom, getFrom, find(Object), findValue, value, optValue,
            // extractValue, getFieldValue, resolve and extract all call get. A subclass that
            // overrides get, as FlagField does, therefore changes all of them.
            return get(source);
        }

        public T read(Object source) {
            return get(source);
        }

        public T readFrom(Object source) {
            return get(source);
        }

        public T getFrom(Object source) {
            return get(source);
        }

        public T find(Object source) {
            // This public one-argument find returns the value, while the private two-argument find
            // returns the raw field or text; the number of arguments picks which.
            return get(source);
        }

        public T findValue(Object source) {
            return get(source);
        }

        public T value(Object source) {
            return get(source);
        }

        public T optValue(Object source) {
            return get(source);
        }

        public T extractValue(Object source) {
            return get(source);
        }

        public T getFieldValue(Object source) {
            return get(source);
        }

        public T resolve(Object source) {
            return get(source);
        }

        public T extract(Object source) {
            return get(source);
        }

        /** The wire text of this field in the source, or null. */
        public String getString(Object source) {
            // Returns text, not the parsed value: for a Double field holding "12.50" in a map this
            // gives "12.50", while get gives 12.5.
            return textOf(find(source, 0));
        }

        public String decode(Object source) {
            return getString(source);
        }

        /** The text of the index-th occurrence of this field in the source, or null. */
        public String getStringAt(Object source, int index) {
            // Index 0 is the first occurrence; an index past the last occurrence gives null.
            return textOf(find(source, index));
        }

        public String getAt(Object source, int index) {
            return getStringAt(source, index);
        }

        public boolean isPresent(Object source) {
            // Presence only: a field with an empty text such as "58=" counts as present, and so
            // does a text that would not parse.
            return find(source, 0) != null;
        }

        public boolean has(Object source) {
            return isPresent(source);
        }

        public boolean matches(Object source) {
            return isPresent(source);
        }

        public Boolean getBoolean(Object source) {
            // Reads the text, not the typed value, so it works on text fields too; a missing field
            // passes null to parseBoolean.
            return PortfolioChild.parseBoolean(getString(source));
        }

        public Boolean parseFlag(Object source) {
            return getBoolean(source);
        }

        public boolean isTrue(Object source) {
            // Only Boolean.TRUE counts; null and false both give false.
            return Boolean.TRUE.equals(getBoolean(source));
        }

        public Long findLong(Object source) {
            String text = getString(source);
            // Works on any field type, because it parses the text itself: a text or Integer field
            // holding "3000000000" still yields 3000000000L.
            if (text == null || text.trim().length() == 0) {
                return null;
            }
            try {
                return Long.valueOf(text.trim());
            } catch (NumberFormatException e) {
                // Non-numbers such as "12.5" are logged and read as null; no decimal is cut to a
                // whole number.
                CommonUtils2.logError("AlertFieldIds: " + name + " is not a number: '" + text + "'");
                return null;
            }
        }

        /** 0 when the field is missing or not a number. */
        public long getLong(Object source) {
            Long value = findLong(source);
            // Missing and unreadable both give 0, so callers that must tell 0 from absent use
            // findLong.
            return value != null ? value : 0L;
        }

        public int getInt(Object source) {
            // The cast keeps the low 32 bits: 4294967297 becomes 1, and 2147483648 becomes
            // -2147483648.
            return (int) getLong(source);
        }

        public int readInt(Object source) {
            return getInt(source);
        }

        @Override
        public String toString() {
            // For example "SYMBOL(18)".
            return name + "(" + tag + ")";
        }
    }

    /** A field whose value is text. */
    public static class FieldId extends AlertFieldType<String> {
        public FieldId(int tag, String name, int flags) {
            // Text value class: parseText returns the text untrimmed, and create builds a
            // StringTag.
            super(tag, name, String.class, flags);
        }

        public FieldId(int tag, String name, int flags, int tagType) {
            super(tag, name, String.class, flags, tagType);
        }
    }

    /** A text field looked up by its int tag. */
    public static class IntKeyDescriptor extends FieldId {
        public IntKeyDescriptor(int tag, String name, int flags) {
            // Adds nothing to FieldId; belonging to this class is what findIntKeyDescriptor tests
            // for.
            super(tag, name, flags);
        }

        public IntKeyDescriptor(int tag, String name, int flags, int tagType) {
            super(tag, name, flags, tagType);
        }
    }

    /**
     * Reads trimmed text with Long.valueOf, so "12.0" reads as null.
     */
    public static class LongFieldDescriptor extends AlertFieldType<Long> {
        public LongFieldDescriptor(int tag, String name, int flags) {
            super(tag, name, Long.class, flags);
        }
    }

    /**
     * Reads and writes through PortfolioChild's boolean helpers.
     */
    public static class BooleanField extends AlertFieldType<Boolean> {
        public BooleanField(int tag, String name, int flags) {
            super(tag, name, Boolean.class, flags);
        }
    }

    /** A flag read as a plain boolean (OrderRulesResponse.priceTickRounded): an absent flag is false. */
    public static class FlagField extends BooleanField {
        /**
         * Registers its tag and writes text exactly as a BooleanField does; only reading differs.
         */
        public FlagField(int tag, String name, int flags) {
            super(tag, name, flags);
        }

        @Override
        public Boolean get(Object source) {
            // super.get returns null when the tag is missing or its text reads as nothing. Both
            // cases become false here; only Boolean.TRUE gives true.
            return Boolean.TRUE.equals(super.get(source));
        }
    }

    /** A field with its value: the wire text and the value read from it. */
    public static class AlertField<T> extends BaseTagWriter {
        /**
         * The value read when the field was built. It is null when the text did not parse, and
         * valueOf returns it directly instead of reading the text again.
         */
        private final T rawValue;

        public AlertField(AlertFieldType<T> type, T rawValue, String text) {
            // The type and the wire text are passed to BaseTagWriter.
            super(type, text);
            this.rawValue = rawValue;
        }

        public T getRawValue() {
            return rawValue;
        }
    }
}
