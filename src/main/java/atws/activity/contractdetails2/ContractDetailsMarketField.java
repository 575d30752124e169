package atws.activity.contractdetails2;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import atws.app.R;

import control.Record;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * The market data values of the contract details market data and margin sections: each field has
 * its label, the market data flag that brings it and the record value it shows. Margin fields read
 * the record's margins document and are shown by the margin rows, not as regular rows.
 */
public enum ContractDetailsMarketField {
    OPEN(FieldType.REGULAR, R.string.OPEN, MarketDataField.tag43, true, Record::getOpen),
    HIGH(FieldType.REGULAR, R.string.high, MarketDataField.tag8, true, Record::getHigh),
    LOW(FieldType.REGULAR, R.string.low, MarketDataField.tag9, true, Record::getLow),
    CLOSE(FieldType.REGULAR, R.string.CLOSE, null, true, Record::getClosePrice),
    VOLUME(FieldType.REGULAR, R.string.volume_title, MarketDataField.tag7, false, Record::getVolume),
    AVG_VOLUME(FieldType.REGULAR, R.string.avg_volume, MarketDataField.tag30, false, Record::getAvgVolume),
    DELTA(FieldType.REGULAR, R.string.DELTA, MarketDataField.tag65, false, Record::getDelta),
    GAMMA(FieldType.REGULAR, R.string.gamma, MarketDataField.tag66, false, Record::getGamma),
    VEGA(FieldType.REGULAR, R.string.VEGA, MarketDataField.tag67, false, Record::getVega),
    THETA(FieldType.REGULAR, R.string.THETA, MarketDataField.tag68, false, Record::getTheta),
    /** An empty row that evens out the two columns of a two-column layout. */
    GAP_FILLER(FieldType.REGULAR, 0, null, false, r -> ""),
    MARGIN_INITIAL(FieldType.MARGIN, 0, AlertFieldIds.MARGINS.getTag(), false, r -> margin(r, "initial")),
    MARGIN_INITIAL_LONG(FieldType.MARGIN, 0, AlertFieldIds.MARGINS.getTag(), false, r -> margin(r, "initialLong")),
    MARGIN_INITIAL_SHORT(FieldType.MARGIN, 0, AlertFieldIds.MARGINS.getTag(), false, r -> margin(r, "initialShort")),
    MARGIN_MAINTENANCE(FieldType.MARGIN, R.string.MAINTENANCE_MARGIN, AlertFieldIds.MARGINS.getTag(), false, r -> margin(r, "maintenance")),
    MARGIN_MAINTENANCE_LONG(FieldType.MARGIN, R.string.MAINTENANCE_MARGIN, AlertFieldIds.MARGINS.getTag(), false, r -> margin(r, "maintenanceLong")),
    MARGIN_MAINTENANCE_SHORT(FieldType.MARGIN, R.string.MAINTENANCE_MARGIN, AlertFieldIds.MARGINS.getTag(), false, r -> margin(r, "maintenanceShort"));

    public enum FieldType {
        REGULAR,
        MARGIN
    }

    public static final List<ContractDetailsMarketField> STK_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE, VOLUME, AVG_VOLUME);
    public static final List<ContractDetailsMarketField> CFD_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE);
    public static final List<ContractDetailsMarketField> STK_CFD_TOP_FLAG = Arrays.asList(VOLUME);
    public static final List<ContractDetailsMarketField> FUT_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE, VOLUME, GAP_FILLER);
    public static final List<ContractDetailsMarketField> FUT_TOP_FLAG = Arrays.asList(VOLUME);
    public static final List<ContractDetailsMarketField> FOP_BAG_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE, VOLUME, DELTA, GAMMA, VEGA, THETA, GAP_FILLER);
    public static final List<ContractDetailsMarketField> OPT = Arrays.asList(OPEN, HIGH, LOW, CLOSE, VOLUME, AVG_VOLUME, DELTA, GAMMA, VEGA, THETA);
    public static final List<ContractDetailsMarketField> OPT_FOP_BAG_TOP_FLAG = Arrays.asList(DELTA);
    public static final List<ContractDetailsMarketField> IND_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE);
    public static final List<ContractDetailsMarketField> IND_TOP_FLAG = Arrays.asList(CLOSE);
    public static final List<ContractDetailsMarketField> WAR_IOPT_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE, VOLUME, DELTA);
    public static final List<ContractDetailsMarketField> WAR_IOPT_TOP_FLAG = Arrays.asList(VOLUME);
    public static final List<ContractDetailsMarketField> CASH_CMDY_FLAGS = Arrays.asList(OPEN, HIGH, LOW, CLOSE);
    public static final List<ContractDetailsMarketField> CASH_CMDY_TOP_FLAG = Arrays.asList(CLOSE);
    public static final List<ContractDetailsMarketField> MARGIN_FLAGS = Arrays.asList(MARGIN_INITIAL, MARGIN_INITIAL_LONG, MARGIN_INITIAL_SHORT,
            MARGIN_MAINTENANCE, MARGIN_MAINTENANCE_LONG, MARGIN_MAINTENANCE_SHORT);

    private final FieldType m_fieldType;
    private final int m_labelResourceId;
    private final Integer m_flag;
    private final boolean m_price;
    private final Function<Record, String> m_value;

    ContractDetailsMarketField(FieldType fieldType, int labelResourceId, Integer flag, boolean price, Function<Record, String> value) {
        m_fieldType = fieldType;
        m_labelResourceId = labelResourceId;
        m_flag = flag;
        m_price = price;
        m_value = value;
    }

    /** The flags that bring the fields; fields that come with every quote add none. */
    public static FlagSet createFlagsList(List fields) {
        FlagSet flags = new FlagSet();
        for (Object field : fields) {
            Integer flag = ((ContractDetailsMarketField) field).m_flag;
            if (flag != null) {
                flags.addFlag(flag);
            }
        }
        return flags;
    }

    /** The currency of the margin values, as "(USD)"; empty without margins. */
    public static String getMarginHeader(Record record) {
        JSONObject margins = record.marginsJson();
        String currency = margins != null ? margins.optString("currency", null) : null;
        return StringUtils.isEmpty(currency) ? "" : "(" + currency + ")";
    }

    private static String margin(Record record, String key) {
        JSONObject margins = record.marginsJson();
        return margins != null ? margins.optString(key, "") : "";
    }

    public FieldType fieldType() {
        return m_fieldType;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    /** The text of the field for the record; never null. */
    public String recordValue(Record record) {
        String value = m_value.apply(record);
        return value == null ? "" : value;
    }

    public boolean visibleInUI(Record record) {
        return StringUtils.isNotEmpty(recordValue(record));
    }

    /** Market data values get the delayed and halted backgrounds; the filler and margins do not. */
    public boolean supportBackgroundColoring() {
        return m_fieldType == FieldType.REGULAR && this != GAP_FILLER;
    }

    /** Prices get the frozen text color. */
    public boolean supportColoring() {
        return m_price;
    }

    /** Prices are aligned on the decimal point of the contract's price scale. */
    public boolean supportPriceRendering() {
        return m_price;
    }
}
