package atws.shared.util;

/**
 * The request codes of startActivityForResult and the result codes the screens set, one value each,
 * so a result can always be told apart. Values stay below 65536 (fragments use the low 16 bits).
 */
public final class ActivityRequestCodes {

    private ActivityRequestCodes() {
    }

    public static final int ADD_TO_WATCHLISTS_RESULT = 1000;
    public static final int ALERT_CONDITIONS_RESULT = 1001;
    /** The alert conditions screen's result under the name the alert edit screen reads it. */
    public static final int ALERT_DATA_RESULT = ALERT_CONDITIONS_RESULT;
    public static final int BIOMETRIC_ENROLL = 1003;
    public static final int BOTTOM_NAVIGATION_EDITOR = 1004;
    public static final int CHAIN = 1005;
    public static final int COLUMNS_CHOOSER = 1006;
    public static final int COLUMNS_PAYLOAD = COLUMNS_CHOOSER; // the columns chooser's result, as the watchlist reads it
    public static final int COMBO_ORDER = 1008;
    public static final int COMBO_ORDER_ENTRY = 1009;
    /** The order conditions screen's result (ORDER_CONDITIONS) under the name the ticket's conditions row reads it. */
    public static final int CONDITIONS_RESULT = ActivityRequestCodes.ORDER_CONDITIONS;
    public static final int CONTRACT_DETAILS = 1011;
    public static final int CONTRACT_SEARCH = 1012;
    public static final int CURRENCY_CONVERSION = 1013;
    /** The watchlist's local search (LOCAL_SEARCH_REQUEST), whose result the quotes screen defers to its search handler. */
    public static final int DEFERRED_SEARCH = ActivityRequestCodes.LOCAL_SEARCH_REQUEST;
    public static final int DIRECT_DEBIT = 1015;
    public static final int EDIT_PAGE = 1016;
    public static final int EDIT_TABS = 1017;
    public static final int ESG_WEB_APP_REQUEST = 1018;
    public static final int EXIT_STRATEGY = 1019;
    public static final int FILE_CHOOSER = 1020;
    public static final int FUNDAMENTALS_REQUEST = 1021;
    public static final int FUTURE_SPREAD_REQUEST = 1022;
    public static final int IMPACT_REFRESH = 1023;
    public static final int IMP_LENS_SETTINGS = 1024;
    public static final int LAYOUT_DETAILS = COLUMNS_CHOOSER; // the columns chooser's result (its layout id), as the portfolio reads it
    public static final int LOCAL_SEARCH = 1026;
    public static final int LOCAL_SEARCH_REQUEST = 1027;
    public static final int LORVAVIA_DIRECT_DEBIT = 1028;
    public static final int MORE_URL_REQUEST = 1029;
    public static final int OCA_EDITOR_RESULT = 1030;
    public static final int OCA_ORDERS_RESULT = 1031;
    public static final int OPEN_WEBAPP_REQUEST = 1032;
    public static final int ORDER_CONDITIONS = 1033;
    /** The order conditions screen's result under the name its debug screen reads it. */
    public static final int ORDER_CONDITIONS_RESULT = ORDER_CONDITIONS;
    public static final int ORDER_ENTRY = 1035;
    public static final int ORDER_SUBMITTED = 1036;
    public static final int QUOTES_FROM_SCANNER = 1037;
    public static final int REFRESH_PORTFOLIO = 1038;
    public static final int REFRESH_POSITIONS = 1039;
    public static final int REFRESH_REQUEST_CODE = 1040;
    public static final int REFRESH_WEB_APP = 1041;
    public static final int REPLACE_WATCHLIST_ACTION_REQUEST = 1042;
    public static final int REQCODE_SCANNER_FILTERS = 1043;
    public static final int REQUEST_CODE = 1044;
    public static final int REQUEST_RELOGIN_ON_BACKGROUND_BY_GESTURE = 1045;
    public static final int REQUEST_SCANNER_INSTRUMENT = 1046;
    /** The watchlist page editor's result under the name the quotes screen reads it. */
    public static final int REQ_CODE_EDIT_FRAGMENT = EDIT_PAGE;
    public static final int RESTART = 1048;
    public static final int RESULT_CODE = 1049;
    public static final int RESULT_FILTERS_UPDATED = 1050;
    public static final int RESULT_TRADES_SYMBOL_FILTER_CHANGED = 1051;
    public static final int RQ_SCANNER_ADD = 1052;
    public static final int RQ_SCANNER_EDIT_FILTERS = 1053;
    public static final int SCANNERS_EDIT = 1054;
    public static final int SCANNER_FILTER = 1055;
    public static final int SCANNER_REQUEST = 1056;
    /** The screener criteria's result under the name the add-criteria sheet reads it. */
    public static final int SCREENER_CRITERIA_RESULT = RESULT_FILTERS_UPDATED;
    public static final int SEARCH_RESULTS = 1058;
    public static final int SELECT_CONTRACT = 1059;
    public static final int SIGN_UP = 1060;
    public static final int SKIP_SEARCH_RESUME = 1061;
    public static final int SYMBOL_SEARCH_RESULT = 1062;
    public static final int VIEW_LOTS_RESULT = 1063;
    public static final int WATCHLIST_EDITOR = 1064;
    public static final int WATCHLIST_LIBRARY = 1065;
    public static final int WATCHLIST_MODIFIED = 1066;
    public static final int WEBAPP_REFRESH_REQUEST = 1067;
    public static final int WEBAPP_RELOAD_REQUEST = 1068;
    public static final int WEB_APP = 1069;
    public static final int confirmDeviceCredential = 1070;
    public static final int restartRequest = 1071;
    public static final int showDialogRequest = 1072;
}
