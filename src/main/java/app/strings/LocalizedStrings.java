/*
 * Registers every UI string key as a constant and resolves keys to display text. Each constant
 * holds the key itself, not its translation, and class loading adds it to resourceBundle through
 * registerKey. A lookup asks platformStrings once setPlatformStrings has installed one, and
 * otherwise asks fallbackTranslations, which is filled at class load. Installing platform strings
 * sets the fallback to null, so from then on a missing key yields only a logged error. Placeholder
 * tokens in messages are filled from the placeholders map. verifyPlatformKeys only checks anything
 * after setPlatformStrings has run.
 */
package app.strings;

import resources.StringResources;
import app.resources.StringIds;

import app.logging.StringUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import utils.CommonUtils2;
import utils.StringVector;

import storage.AvailabilityRecord;

/**
 * Every member is static and the class is abstract, so it is used through the class name and never
 * instantiated.
 */
public abstract class LocalizedStrings {

    // Every key registered through registerKey, checked by verifyPlatformKeys
    public static final StringVector resourceBundle = new StringVector();
    /**
     * Java runs static initializers in the order they are written, so resourceBundle must be
     * declared above the first registerKey call; declared below, it would still be null here and
     * class loading would fail with a NullPointerException.
     */
    public static final String balances = registerKey("BALANCES");
    public static final String funds = registerKey("FUNDS");
    public static final String bonds = registerKey("BONDS");
    public static final String crypto = registerKey("CRYPTO");
    public static final String loading = registerKey("LOADING");
    public static final String loadingDotted = registerKey("LOADING_DOTTED");
    public static final String margins = registerKey("MARGINS");
    public static final String mktValue = registerKey("MKT_VALUE");

    /**
     * Each field's value equals its key, so get(unknown) looks up "UNKNOWN"; comparing these
     * fields only compares keys, not the translated text.
     */
    public static final String unknown = registerKey("UNKNOWN");
    public static final String unknownError = registerKey("UNKNOWN_ERROR");
    public static final String noData = registerKey("NO_DATA");

    public static final String anyWatermark = registerKey("ANY_WATERMARK");

    public static final String thePriceOf = registerKey("THE_PRICE_OF");
    public static final String priceAlert = registerKey("PRICE_ALERT");

    public static final String anInstrumentIsTraded = registerKey("AN_INSTRUMENT_IS_TRADED");
    public static final String instrumentTraded = registerKey("INSTRUMENT_TRADED");

    public static final String myMarginCushionIs = registerKey("MY_MARGIN_CUSHION_IS");
    public static final String marginCushionMta = registerKey("MARGIN_CUSHION_MTA");
    public static final String margin = registerKey("MARGIN");

    public static final String unknownCondition = registerKey("UNKNOWN_CONDITION");

    public static final String atDateTime = registerKey("AT_DATE_TIME");
    public static final String dateAndTime = registerKey("DATE_AND_TIME");

    public static final String volumeCondition = registerKey("VOLUME_CONDITION");

    public static final String percentChange = registerKey("PERCENT_CHANGE");

    public static final String instrument = registerKey("INSTRUMENT");

    /**
     * Keys are matched as exact strings, so the mixed case of "PnL" must appear the same way in
     * the platform bundle and in the fallback translations.
     */
    public static final String pnl = registerKey("PnL");
    public static final String assetClass = registerKey("ASSET_CLASS");
    public static final String dataProcessingError = registerKey("DATA_PROCESSING_ERROR");
    public static final String sortBy = registerKey("SORT_BY");
    public static final String searchForSymbol = registerKey("SEARCH_FOR_SYMBOL");
    public static final String halted = registerKey("HALTED");
    public static final String cost = registerKey("COST");
    public static final String mv = registerKey("MV");
    public static final String unrlPnl = registerKey("UNRL_PNL");

    public static final String connecting = registerKey("CONNECTING");
    public static final String server = registerKey("SERVER");
    public static final String attempt = registerKey("ATTEMPT");
    public static final String connectingSeconds = registerKey("CONNECTING_SECONDS");
    public static final String nextReconnectIn = registerKey("NEXT_RECONNECT_IN");
    public static final String initialReconnect = registerKey("INITIAL_RECONNECT");

    public static final String tradingAccount = registerKey("TRADING_ACCOUNT");
    public static final String twsAccount = registerKey("TWS_ACCOUNT");
    /**
     * These keys keep their mixed case and underscores as written; a platform bundle that stores
     * them in upper case will not match.
     */
    public static final String combo = registerKey("Combo");
    public static final String optionChainComboBuilder = registerKey("Option_Chain_Combo_Builder");
    public static final String optionChainStrategy = registerKey("Option_Chain_Strategy");
    public static final String futuresOptionChainSpreads = registerKey("Futures_Option_Chain_Spreads");
    public static final String structuredProduct = registerKey("Structured_Product");
    public static final String comboLegs = registerKey("COMBO_LEGS");
    public static final String stk = registerKey("STK");
    public static final String buy = registerKey("BUY");
    public static final String sell = registerKey("SELL");
    public static final String bought = registerKey("BOUGHT");
    public static final String bot = registerKey("BOT");
    public static final String sold = registerKey("SOLD");
    public static final String sld = registerKey("SLD");
    public static final String exercise = registerKey("EXERCISE");
    public static final String exercised = registerKey("EXERCISED");
    public static final String invest = registerKey("INVEST");
    public static final String divest = registerKey("DIVEST");
    public static final String rebalanceShort = registerKey("REBALANCE_SHORT");
    public static final String intentToDeliver = registerKey("INTENT_TO_DELIVER");
    public static final String intentToReceive = registerKey("INTENT_TO_RECEIVE");
    public static final String requestToDeliver = registerKey("REQUEST_TO_DELIVER");
    public static final String exchangePosition = registerKey("EXCHANGE_POSITION");
    public static final String exchanged = registerKey("EXCHANGED");
    public static final String selectAccount = registerKey("SELECT_ACCOUNT");
    public static final String tooManyContracts = registerKey("TOO_MANY_CONTRACTS");
    public static final String maximumNumberOfPagesExceeded = registerKey("MAXIMUM_NUMBER_OF_PAGES_EXCEEDED");

    public static final String bar = registerKey("BAR");
    public static final String line = registerKey("LINE");
    public static final String candle = registerKey("CANDLE");

    public static final String activate = registerKey("ACTIVATE");
    public static final String expressLoginTitleActive = registerKey("EXPRESS_LOGIN_TITLE_ACTIVE");
    public static final String expressLoginTitleNotActive = registerKey("EXPRESS_LOGIN_TITLE_NOT_ACTIVE");
    public static final String expressLoginBodyActive = registerKey("EXPRESS_LOGIN_BODY_ACTIVE");
    public static final String expressLoginBodyNotActive = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE");
    public static final String expressLoginBodyNotActiveAd = registerKey("EXPRESS_LOGIN_BODY_NOT_ACTIVE_AD");
    public static final String noThanks = registerKey("NO_THANKS");
    public static final String launchAccountManagement = registerKey("LAUNCH_ACCOUNT_MANAGEMENT");
    public static final String tradingLogin = registerKey("TRADING_LOGIN");
    public static final String expressLoginActive = registerKey("EXPRESS_LOGIN_ACTIVE");
    public static final String activatingExpressLogin = registerKey("ACTIVATING_EXPRESS_LOGIN");
    public static final String expressLoginFailed = registerKey("EXPRESS_LOGIN_FAILED");
    public static final String tstLoginFailed = registerKey("TST_LOGIN_FAILED");
    public static final String loginFailed = registerKey("LOGIN_FAILED");
    public static final String connectionLost = registerKey("CONNECTION_LOST");
    public static final String unableToEstablishSecureConnect = registerKey("UNABLE_TO_ESTABLISH_SECURE_CONNECT");
    public static final String certificateNotYetValidSystemTimePossiblyOff = registerKey("CERTIFICATE_NOT_YET_VALID_SYSTEM_TIME_POSSIBLY_OFF");
    public static final String certificateExpiredSystemTimePossiblyOff = registerKey("CERTIFICATE_EXPIRED_SYSTEM_TIME_POSSIBLY_OFF");

    public static final String invalidQuantity = registerKey("INVALID_QUANTITY");
    public static final String and = registerKey("AND");
    public static final String or = registerKey("OR");
    public static final String any = registerKey("ANY");
    public static final String defaultValue = registerKey("DEFAULT");
    public static final String noneMethod = registerKey("NONE_METHOD");
    public static final String defaultMethod = registerKey("DEFAULT_METHOD");
    public static final String doubleBidAsk = registerKey("DOUBLE_BID_ASK");
    public static final String lastPrice = registerKey("LAST_PRICE");
    public static final String doubleLastPrice = registerKey("DOUBLE_LAST_PRICE");
    public static final String bidAsk = registerKey("BID_ASK");
    public static final String lastPriceOrBidask = registerKey("LAST_PRICE_OR_BIDASK");
    public static final String midPoint = registerKey("MID_POINT");

    public static final String incorrectSecurityCode = registerKey("INCORRECT_SECURITY_CODE");
    public static final String incorrectMobileAuthAppCode = registerKey("INCORRECT_MOBILE_AUTH_APP_CODE");
    public static final String secureCodeCardHasExpired = registerKey("SECURE_CODE_CARD_HAS_EXPIRED");

    public static final String connectionErrorMsg = registerKey("CONNECTION_ERROR_MSG");
    public static final String noCoverageMsg = registerKey("NO_COVERAGE_MSG");
    public static final String call = registerKey("CALL");
    public static final String put = registerKey("PUT");
    public static final String realtime = registerKey("REALTIME");
    public static final String delayed = registerKey("DELAYED");
    public static final String fauxData = registerKey("FAUX_DATA");
    public static final String frozen = registerKey("FROZEN");
    public static final String failedByTimeout = registerKey("FAILED_BY_TIMEOUT");
    /**
     * The trailing underscore makes these keys separate entries from BUY and SELL above, each
     * needing its own translation.
     */
    public static final String buyUnderscore = registerKey("BUY_");
    public static final String sellUnderscore = registerKey("SELL_");
    public static final String cancelOrderAtPrice = registerKey("CANCEL_ORDER_AT_PRICE");
    public static final String invalidUsrOrPwd = registerKey("INVALID_USR_OR_PWD");
    public static final String invalidUsrOrPwdResetPwd = registerKey("INVALID_USR_OR_PWD_RESET_PWD");
    public static final String authError = registerKey("AUTH_ERROR");
    public static final String disconnectedByConcurrent = registerKey("DISCONNECTED_BY_CONCURRENT");
    public static final String nseUserRequiresSsl = registerKey("NSE_USER_REQUIRES_SSL");
    public static final String unrlealizedPL = registerKey("UNRLEALIZED_P_L");
    public static final String prodPaperInvalidChoice = registerKey("PROD_PAPER_INVALID_CHOICE");
    public static final String noPaperMapping = registerKey("NO_PAPER_MAPPING");
    public static final String multiplePaperError = registerKey("MULTIPLE_PAPER_ERROR");
    public static final String paperTradingNotAllowed = registerKey("PAPER_TRADING_NOT_ALLOWED");
    public static final String prodInvalidForPreview = registerKey("PROD_INVALID_FOR_PREVIEW");

    public static final String unconfirmedEmail = registerKey("UNCONFIRMED_EMAIL");
    public static final String nonBrokerageLogin = registerKey("NON_BROKERAGE_LOGIN");

    public static final String futuresSpread = registerKey("FUTURES_SPREAD");
    public static final String futuresOptionChain = registerKey("FUTURES_OPTION_CHAIN");

    public static final String snapshot = registerKey("SNAPSHOT");
    public static final String details = registerKey("DETAILS");
    public static final String alraFen = registerKey("BOOK_TRADER");
    public static final String exitStrategyTool = registerKey("EXIT_STRATEGY_TOOL");

    public static final String lapse = registerKey("LAPSE");
    public static final String assigned = registerKey("ASSIGNED");
    public static final String expired = registerKey("EXPIRED");
    public static final String autoexercise = registerKey("AUTOEXERCISE");
    public static final String netting = registerKey("NETTING");
    public static final String transfer = registerKey("TRANSFER");
    public static final String swap = registerKey("SWAP");

    public static final String daysTillExpiration = registerKey("DAYS_TILL_EXPIRATION");
    public static final String unrealizedPL = registerKey("UNREALIZED_PL");

    public static final String optionAccountBrokerDealer = registerKey("OPTION_ACCOUNT_BROKER_DEALER");
    public static final String optionAccountCustomer = registerKey("OPTION_ACCOUNT_CUSTOMER");
    public static final String optionAccountFirm = registerKey("OPTION_ACCOUNT_FIRM");
    public static final String optionAccountFarMm = registerKey("OPTION_ACCOUNT_FAR_MM");
    public static final String optionAccountMarketMaker = registerKey("OPTION_ACCOUNT_MARKET_MAKER");
    public static final String optionAccountSpecialist = registerKey("OPTION_ACCOUNT_SPECIALIST");
    public static final String optionAccountProfessional = registerKey("OPTION_ACCOUNT_PROFESSIONAL");
    public static final String optionAccountPerAccount = registerKey("OPTION_ACCOUNT_PER_ACCOUNT");

    public static final String stock = registerKey("STOCK");
    public static final String stocks = registerKey("STOCKS");
    public static final String futures = registerKey("FUTURES");
    public static final String options = registerKey("OPTIONS");
    public static final String index = registerKey("INDEX");
    public static final String indexes = registerKey("INDEXES");
    public static final String futuresOptions = registerKey("FUTURES_OPTIONS");
    public static final String warrant = registerKey("WARRANT");
    public static final String warrants = registerKey("WARRANTS");
    public static final String forex = registerKey("FOREX");
    public static final String commodity = registerKey("COMMODITY");
    public static final String commodities = registerKey("COMMODITIES");
    public static final String forexContracts = registerKey("FOREX_CONTRACTS");
    public static final String cfds = registerKey("CFDS");
    public static final String eventAndForecastContracts = registerKey("EVENT_AND_FORECAST_CONTRACTS");
    public static final String eventContracts = registerKey("EVENT_CONTRACTS");

    public static final String orderType = registerKey("ORDER_TYPE");
    public static final String tif = registerKey("TIF");
    public static final String outsideRth = registerKey("OUTSIDE_RTH");
    public static final String limitPrice = registerKey("LIMIT_PRICE");
    public static final String stopPrice = registerKey("STOP_PRICE");
    public static final String trailingAmount = registerKey("TRAILING_AMOUNT");
    public static final String trailingUnit = registerKey("TRAILING_UNIT");
    public static final String relativeOffsetAmount = registerKey("RELATIVE_OFFSET_AMOUNT");

    // Order type names, and the short names of the limit and market types
    public static final String orderTypeLimit = registerKey("ORDER_TYPE_LIMIT");
    public static final String orderTypeMarket = registerKey("ORDER_TYPE_MARKET");
    public static final String orderTypeRelative = registerKey("ORDER_TYPE_RELATIVE");
    public static final String orderTypeStop = registerKey("ORDER_TYPE_STOP");
    public static final String orderTypeStopLimit = registerKey("ORDER_TYPE_STOP_LIMIT");
    public static final String orderTypeTrailingStop = registerKey("ORDER_TYPE_TRAILING_STOP");
    public static final String orderTypeTrailingStopLimit = registerKey("ORDER_TYPE_TRAILING_STOP_LIMIT");
    public static final String orderTypeMidprice = registerKey("ORDER_TYPE_MIDPRICE");
    public static final String orderTypeMarketToLimit = registerKey("ORDER_TYPE_MARKET_TO_LIMIT");
    public static final String orderTypeMarketOnClose = registerKey("ORDER_TYPE_MARKET_ON_CLOSE");
    public static final String orderTypeLimitOnClose = registerKey("ORDER_TYPE_LIMIT_ON_CLOSE");
    public static final String orderTypeMit = registerKey("ORDER_TYPE_MIT");
    public static final String orderTypeLit = registerKey("ORDER_TYPE_LIT");
    public static final String orderTypeTrailingMit = registerKey("ORDER_TYPE_TRAILING_MIT");
    public static final String orderTypeTrailingLit = registerKey("ORDER_TYPE_TRAILING_LIT");
    public static final String orderTypeStopProtect = registerKey("ORDER_TYPE_STOP_PROTECT");
    public static final String orderTypeMarketProtect = registerKey("ORDER_TYPE_MARKET_PROTECT");
    public static final String Lmt = registerKey("LMT");
    public static final String Mkt = registerKey("MKT");
    public static final String touchTriggerPrice = registerKey("TOUCH_TRIGGER_PRICE");
    public static final String profitTaker = registerKey("PROFIT_TAKER");
    public static final String stopLoss = registerKey("STOP_LOSS");
    public static final String size = registerKey("SIZE");
    public static final String displaySize = registerKey("DISPLAY_SIZE");
    public static final String invalid = registerKey("INVALID");
    public static final String none = registerKey("NONE");
    public static final String day = registerKey("DAY");
    public static final String gtc = registerKey("GTC");
    public static final String gtd = registerKey("GTD");
    public static final String opg = registerKey("OPG");
    public static final String ioc = registerKey("IOC");
    public static final String dtc = registerKey("DTC");
    public static final String gtx = registerKey("GTX");

    public static final String fok = registerKey("FOK");

    public static final String auc = registerKey("AUC");
    public static final String pax = registerKey("PAX");
    public static final String overnightTif = registerKey("OVERNIGHT_TIF");
    public static final String overnightPlusDayTif = registerKey("OVERNIGHT_PLUS_DAY_TIF");
    public static final String trailing = registerKey("TRAILING");
    public static final String stopLimit = registerKey("STOP_LIMIT");
    public static final String stop = registerKey("STOP");
    public static final String relative = registerKey("RELATIVE");
    public static final String market = registerKey("MARKET");
    public static final String limit = registerKey("LIMIT");
    public static final String marketOnClose = registerKey("MARKET_ON_CLOSE");
    public static final String limitOnClose = registerKey("LIMIT_ON_CLOSE");
    public static final String marketIfTouched = registerKey("MARKET_IF_TOUCHED");
    public static final String limitIfTouched = registerKey("LIMIT_IF_TOUCHED");
    public static final String marketProtect = registerKey("MARKET_PROTECT");
    public static final String stopProtection = registerKey("STOP_PROTECTION");
    public static final String trailLimit = registerKey("TRAIL_LIMIT");
    public static final String trail = registerKey("TRAIL");
    public static final String streaming = registerKey("STREAMING");
    public static final String midprice = registerKey("MIDPRICE");
    public static final String incomplete = registerKey("INCOMPLETE");
    public static final String noVdr = registerKey("NO_VDR");
    public static final String marketToLimit = registerKey("MARKET_TO_LIMIT");

    public static final String trailingMit = registerKey("TRAILING_MIT");
    public static final String trailingLit = registerKey("TRAILING_LIT");

    public static final String delta = registerKey("DELTA");
    public static final String gamma = registerKey("GAMMA");

    public static final String vega = registerKey("VEGA");

    public static final String theta = registerKey("THETA");
    public static final String rho = registerKey("RHO");

    /**
     * Keys in this group are written as plain words, some with spaces, such as "Accept and
     * Continue"; lookup uses the whole string, spaces included.
     */
    public static final String okLabel = registerKey("Ok");
    public static final String yesLabel = registerKey("Yes");
    public static final String noLabel = registerKey("No");
    public static final String accept = registerKey("Accept");
    public static final String decline = registerKey("Decline");
    public static final String confirm = registerKey("Confirm");
    public static final String cancel = registerKey("Cancel");
    public static final String acceptAndContinue = registerKey("Accept and Continue");

    public static final String equalQuantity = registerKey("EQUAL_QUANTITY");
    public static final String availableEquity = registerKey("AVAILABLE_EQUITY");
    public static final String allocationPctChange = registerKey("ALLOCATION_PCT_CHANGE");
    public static final String netLiq = registerKey("NET_LIQ");

    public static final String allAccounts = registerKey("ALL_ACCOUNTS");
    public static final String demoSystem = registerKey("Demo System");
    public static final String simulatedTrading = registerKey("Simulated Trading");

    /**
     * These keys put underscores between version digits, as in IB_TOKEN_PROTOCOL_NAME_4_1, while
     * the ib-prefixed group further down uses forms such as IB_TOKEN_PROTOCOL_NAME_41; a caller
     * gets text only for the exact form the bundle holds.
     */
    public static final String tokenProtocolName3 = registerKey("IB_TOKEN_PROTOCOL_NAME_3");
    public static final String tokenProtocolName4 = registerKey("IB_TOKEN_PROTOCOL_NAME_4");
    public static final String tokenProtocolName41 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_1");
    public static final String tokenProtocolName42 = registerKey("IB_TOKEN_PROTOCOL_NAME_4_2");
    public static final String tokenProtocolName5 = registerKey("IB_TOKEN_PROTOCOL_NAME_5");
    public static final String tokenProtocolName51 = registerKey("IB_TOKEN_PROTOCOL_NAME_5_1");
    public static final String tokenProtocolName52a = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a");
    public static final String tokenProtocolName52i = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i");
    public static final String tokenProtocolName54 = registerKey("IB_TOKEN_PROTOCOL_NAME_5_4");
    public static final String passkeyAuthNoCredential = registerKey("PASSKEY_AUTH_NO_CREDENTIAL");
    public static final String passkeyAuthFailed = registerKey("PASSKEY_AUTH_FAILED");
    public static final String tokenProtocolName6 = registerKey("IB_TOKEN_PROTOCOL_NAME_6");
    public static final String tokenProtocolName52iWhiteLabel = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2i_WHITE_LABEL");
    public static final String tokenProtocolName52aWhiteLabel = registerKey("IB_TOKEN_PROTOCOL_NAME_5_2a_WHITE_LABEL");

    public static final String performanceDetails = registerKey("PERFORMANCE_DETAILS");

    public static final String account = registerKey("ACCOUNT");
    public static final String model = registerKey("MODEL");
    public static final String group = registerKey("GROUP");
    public static final String profile = registerKey("PROFILE");

    public static final String marketOpen = registerKey("MARKET_OPEN");
    public static final String marketClosed = registerKey("MARKET_CLOSED");
    public static final String overnightTrading = registerKey("OVERNIGHT_TRADING");
    public static final String recurringInvestments = registerKey("RECURRING_INVESTMENTS");

    public static final String cqeSwitchToRwDlgTitle = registerKey("CQE_SWITCH_TO_RW_DLG_TITLE");
    public static final String cqeSwitchToRwDlgMessage = registerKey("CQE_SWITCH_TO_RW_DLG_MESSAGE");
    public static final String cqeSwitchToRwPositiveBtn = registerKey("CQE_SWITCH_TO_RW_POSITIVE_BTN");
    public static final String cqeSwitchToRwNegativeBtn = registerKey("CQE_SWITCH_TO_RW_NEGATIVE_BTN");
    public static final String limitOrder = registerKey("LIMIT_ORDER");

    public static final String marketOrder = registerKey("MARKET_ORDER");

    public static final String failedToSaveScreener = registerKey("FAILED_TO_SAVE_SCREENER");
    public static final String continuedFutureAlertDescription = registerKey("CONTINUED_FUTURE_ALERT_DESCRIPTION");
    public static final String MARKET_VALUE = registerKey("MARKET_VALUE");
    // Display names of the security-device protocol versions (LoginProcessor.getVersionParams)
    public static final String ibTokenProtocolName3 = registerKey("IB_TOKEN_PROTOCOL_NAME_3");
    public static final String ibTokenProtocolName4 = registerKey("IB_TOKEN_PROTOCOL_NAME_4");
    public static final String ibTokenProtocolName41 = registerKey("IB_TOKEN_PROTOCOL_NAME_41");
    public static final String ibTokenProtocolName42 = registerKey("IB_TOKEN_PROTOCOL_NAME_42");
    public static final String ibTokenProtocolName5 = registerKey("IB_TOKEN_PROTOCOL_NAME_5");
    public static final String ibTokenProtocolName51 = registerKey("IB_TOKEN_PROTOCOL_NAME_51");
    public static final String ibTokenProtocolName52a = registerKey("IB_TOKEN_PROTOCOL_NAME_52A");
    public static final String ibTokenProtocolName52aWhiteLabel = registerKey("IB_TOKEN_PROTOCOL_NAME_52A_WHITE_LABEL");
    public static final String ibTokenProtocolName52i = registerKey("IB_TOKEN_PROTOCOL_NAME_52I");
    public static final String ibTokenProtocolName52iWhiteLabel = registerKey("IB_TOKEN_PROTOCOL_NAME_52I_WHITE_LABEL");
    public static final String ibTokenProtocolName54 = registerKey("IB_TOKEN_PROTOCOL_NAME_54");
    public static final String ibTokenProtocolName6 = registerKey("IB_TOKEN_PROTOCOL_NAME_6");
    /** What a subscribed entry without a label of its own shows. */
    public static final String FALLBACK_LABEL = registerKey("UNKNOWN");

    /**
     * Loaded once during class initialization, after all keys above are registered. It is public
     * and not final: setPlatformStrings sets it to null, and lookupString consults it only while
     * it is non-null.
     */
    public static AvailabilityRecord fallbackTranslations = Strings.getStrings();

    /**
     * Raw map of token to replacement text, read by applyTokenReplacements and
     * getTokenReplacement; its entries are cast to String when read, so a non-String key or value
     * fails with ClassCastException there.
     */
    public static final HashMap placeholders = PlaceholderValues.getPlaceholders();

    /**
     * Stays null until setPlatformStrings is called; lookupString, formatPlatformString and
     * verifyPlatformKeys all check for null before using it.
     */
    public static StringLookup platformStrings;

    /**
     * Returns its argument unchanged, so a field initializer can register a key and keep it in one
     * expression.
     */
    public static String registerKey(String key) {
        // Every call appends to the shared resourceBundle, which verifyPlatformKeys later walks to
        // check coverage.
        resourceBundle.addString(key);
        return key;
    }

    /**
     * Replaces every placeholder token found in the message with its mapped value, using all
     * entries of the placeholders map rather than a chosen subset.
     */
    public static String applyTokenReplacements(String inputMsg) {
        // A null inputMsg makes the StringBuilder constructor throw NullPointerException, so
        // callers must pass a non-null message.
        StringBuilder out = new StringBuilder(inputMsg);
        // HashMap iteration order is unspecified, so if one entry's value contains another entry's
        // token, whether that token is replaced too depends on the order the entries happen to be
        // visited.
        for (Map.Entry entry : (Set<Map.Entry>) placeholders.entrySet()) {
            // Edits the builder in place, so each later entry works on text that earlier
            // replacements have already changed.
            StringUtils.replaceAll(out, (String) entry.getKey(), (String) entry.getValue());
        }

        return out.toString();
    }

    /**
     * Replaces only the tokens the caller lists, each with getTokenReplacement's value; with no
     * tokens given it returns an unchanged copy of inputMsg.
     */
    public static String replaceTokens(String inputMsg, String... platformTokens) {
        StringBuilder out = new StringBuilder(inputMsg);

        // Tokens are applied in argument order, so replacement text produced for an earlier token
        // can itself be matched by a later one.
        for (String platformToken: platformTokens) {
            // A token missing from placeholders is replaced with whatever StringUtils.notNull
            // returns for null, not left in the text.
            StringUtils.replaceAll(out, platformToken, getTokenReplacement(platformToken));
        }

        return out.toString();
    }

    /**
     * Uses the plain platform lookup (useDefaultIfAbsent false), so a key the platform lacks goes
     * on to the fallback, if that still exists.
     */
    public static String getString(String key) {
        return lookupString(key, false);
    }

    /**
     * Short alias of getString with the same result.
     */
    public static String get(String key) {
        return getString(key);
    }

    // Platform strings first, then the fallback translations
    public static String lookupString(String key, boolean useDefaultIfAbsent) {
        String lookup = null;
        // A null or empty key skips both lookups and logs nothing, so the result is
        // StringUtils.notNull(null).
        boolean hasKey = StringUtils.isNotEmpty(key);
        // While platformStrings is null this whole step is skipped without logging, which is the
        // normal state before setPlatformStrings.
        if (hasKey && platformStrings != null) {
            // getOrDefault is the variant that may give the platform's default text for an absent
            // key; get gives null for it, which lets the fallback step below run.
            if (useDefaultIfAbsent) {
                lookup = platformStrings.getOrDefault(key);
            } else {
                lookup = platformStrings.get(key);
            }

            // Logs each miss; with no fallback left the caller sees only the empty result, so this
            // log is where a missing translation shows up.
            if (lookup == null) {
                CommonUtils2.logError("no platform string translation for key='" + key + "'");
            }
        }

        // Runs on a platform miss or when no platform strings are installed, but only while
        // fallbackTranslations is non-null. For example, get("BUY") before setPlatformStrings is
        // answered here; after it, a platform miss logs twice at most and returns the notNull
        // result.
        if (hasKey && lookup == null && fallbackTranslations != null) {
            // The fallback's value is cast to String, so a non-String entry would throw
            // ClassCastException.
            lookup = (String) fallbackTranslations.get(key);
            if (lookup == null) {
                CommonUtils2.logError("no string translation for key='" + key + "'");
            }
        }

        // Callers never receive null from this path; a key missed everywhere turns into
        // StringUtils.notNull(null).
        return StringUtils.notNull(lookup);
    }

    /**
     * Formats the platform string for key with args. It does not check the key for emptiness and
     * never consults fallbackTranslations.
     */
    public static String formatPlatformString(String key, boolean useDefaultIfAbsent, Object... args) {
        String lookup = null;
        // With no platform strings installed the method returns null without logging, unlike
        // lookupString, which returns the notNull result.
        if (platformStrings != null) {
            if (useDefaultIfAbsent) {
                lookup = platformStrings.formatOrDefault(key, args);
            } else {
                lookup = platformStrings.format(key, args);
            }

            // A format miss is logged but still returns null, so callers of formatString must
            // handle a null result.
            if (lookup == null) {
                CommonUtils2.logError("no platform string translation for key='" + key + "'");
            }
        }
        return lookup;
    }

    /**
     * Always uses the strict format call, so a key the platform lacks gives null rather than
     * default text.
     */
    public static String formatString(String key, Object... args) {
        return formatPlatformString(key, false, args);
    }

    /**
     * Reads a single placeholder value; replaceTokens calls it once for each token passed in.
     */
    public static String getTokenReplacement(String key) {
        // The raw map's value is cast to String before the null guard, so an absent token turns
        // into StringUtils.notNull(null).
        String value = StringUtils.notNull((String) placeholders.get(key));
        return value;
    }

    /**
     * The order here matters: the new lookup is stored first, then the fallback is dropped so that
     * lookupString relies on the platform alone, then the support contacts placeholder is
     * registered.
     */
    public static void setPlatformStrings(StringLookup platformStrings) {
        LocalizedStrings.platformStrings = platformStrings;
        // After this, a key the platform lacks has no second source, and lookupString returns the
        // notNull result for it.
        fallbackTranslations = null;
        // The value gets a leading space, so text that puts ${support_contacts} right after a word
        // still has a space once the token is replaced.
        PlaceholderValues.putPlaceholder("${support_contacts}", " " + StringResources.getString(StringIds.supportContacts));
    }

    /**
     * Substitutes a single replacement for every literal "%s", since String.replace is not a regex
     * or printf call. For example, ("Price %s", "10") gives "Price 10" and ("%s/%s", "a") gives
     * "a/a".
     */
    public static String replacePlaceholder(String format, String replacement) {
        // Returns "" when StringUtils.isEmpty reports format as empty or when replacement is null,
        // so a missing value blanks the whole text instead of leaving "%s".
        return !StringUtils.isEmpty(format) && replacement != null ? format.replace("%s", replacement) : "";
    }

    /**
     * Reports each registered key the platform cannot resolve; it has an effect only when called
     * after setPlatformStrings.
     */
    public static void verifyPlatformKeys() {
        // Before platform strings are installed this does nothing and logs nothing.
        if (platformStrings != null) {
            // Walks resourceBundle in registration order, which is the order the fields above are
            // declared.
            Enumeration<String> keys = resourceBundle.elements();

            while(keys.hasMoreElements()) {
                String key = keys.nextElement();
                // Uses the strict get, so a key the platform resolves only through getOrDefault is
                // still reported as missing.
                if (platformStrings.get(key) == null) {
                    CommonUtils2.logError("no resource for key '" + key + "' found in platform lang");
                }
            }
        }
    }

}
